package org.zalvotix.admin.services

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.domains.NamecheapDomainShop
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.platform.HttpResult

class NamecheapTest {
    private fun ok(inner: String) = HttpResult(200,
        """<?xml version="1.0"?><ApiResponse Status="OK"><Errors/><CommandResponse>$inner</CommandResponse></ApiResponse>""")

    private fun price(p: String) =
        """<ProductCategory Name="x"><Product Name="org"><Price Duration="1" DurationType="YEAR" Price="$p" YourPrice="$p" Currency="USD"/></Product></ProductCategory>"""

    @Test fun searchAsksAvailabilityThenBothPrices() {
        val answers = ArrayDeque(listOf(
            ok("""<DomainCheckResult Domain="example.org" Available="true" IsPremiumName="false"/>"""),
            ok(price("9.98")), ok(price("14.98")),
        ))
        val fed = FedHttp { _, _ -> answers.removeFirst() }
        val host = NamecheapHost(fed, "me", "key", "198.51.100.7")
        val offer = NamecheapDomainShop { host }.search("GB", "Example.org")
        assertTrue(offer.orderable)
        assertEquals(9.98, offer.firstYear!!, 0.0)
        assertEquals(14.98, offer.renewal!!, 0.0)
        assertEquals("USD", offer.currency)
        val first = fed.asked.first()
        assertEquals("POST", first.method)
        assertEquals("https://api.namecheap.com/xml.response", first.url)
        assertTrue(first.body, first.body.contains("Command=namecheap.domains.check"))
        assertTrue(first.body.contains("ClientIp=198.51.100.7"))
        assertTrue(first.body.contains("DomainList=example.org"))
        assertTrue(fed.asked[2].body.contains("ActionName=RENEW"))
    }

    @Test fun aRefusalCarriesNamecheapsWords() {
        val fed = FedHttp { _, _ -> HttpResult(200,
            """<ApiResponse Status="ERROR"><Errors><Error Number="1011150">Invalid request IP</Error></Errors></ApiResponse>""") }
        val offer = runCatching { NamecheapHost(fed, "me", "key", "198.51.100.7").checkDomain("example.org") }
        val e = offer.exceptionOrNull() as org.zalvotix.admin.domains.DnsException
        assertEquals("Invalid request IP", e.said)
        assertFalse(offer.isSuccess)
    }
}
