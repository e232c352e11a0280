package org.zalvotix.admin.services

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.zalvotix.admin.hetzner.HetznerApi
import org.zalvotix.admin.hetzner.HetznerCatalogue
import org.zalvotix.admin.hetzner.HetznerFailure
import org.zalvotix.admin.ovh.OvhApi
import org.zalvotix.admin.platform.HttpResult

class ProvidersTest {
    private val types = """{"server_types":[
        {"name":"cx22","description":"CX22","cores":2,"memory":4.0,"disk":40,
         "prices":[{"location":"fsn1","price_monthly":{"net":"4.00","gross":"4.76"}},
                   {"location":"nbg1","price_monthly":{"net":"4.50","gross":"5.36"}}]},
        {"name":"cx11","description":"CX11","cores":1,"memory":2.0,"disk":20,"deprecated":true,
         "prices":[{"location":"fsn1","price_monthly":{"net":"3.00","gross":"3.57"}}]}],
        "meta":{"pagination":{"next_page":null}}}"""
    private val locations = """{"locations":[{"name":"fsn1","city":"Falkenstein","country":"DE","description":"Falkenstein DC Park 1"}],
        "meta":{"pagination":{"next_page":null}}}"""

    @Test fun hetznerListsTypesWithTheTokenAndPricesThemAsPlans() {
        val http = FedHttp { _, url ->
            HttpResult(200, if ("/server_types" in url) types else locations)
        }
        val api = HetznerApi(http, "tok", sleep = {})
        val ts = api.serverTypes()
        val asked = http.asked.first()
        assertEquals("GET", asked.method)
        assertTrue(asked.url, asked.url.startsWith("https://api.hetzner.cloud/v1/server_types?page=1&per_page=50"))
        assertEquals("Bearer tok", asked.headers["Authorization"])
        // The deprecated type is left out.
        assertEquals(listOf("cx22"), ts.map { it.name })

        val cat = HetznerCatalogue.catalogue(ts, api.locations(), now = 7)
        val plan = cat.plans.single()
        assertEquals("cx22", plan.code)
        assertEquals(2, plan.cpu)
        assertEquals(4, plan.ramGb)
        assertEquals(40, plan.diskGb)
        assertEquals(4.0, plan.baseMonthly, 0.0)
        assertEquals(19.0, plan.vatPct, 0.0)
        // Two places at two prices: the price shown is a "from" price.
        assertTrue(plan.fromPrice)
        assertEquals(7L, cat.fetchedAt)
    }

    @Test fun hetznerRefusalKeepsTheTokenOutOfTheMessage() {
        val http = FedHttp { _, _ -> HttpResult(403, """{"error":{"code":"forbidden","message":"no"}}""") }
        try {
            HetznerApi(http, "secret-token", sleep = {}).check()
            fail("a refused token must fail")
        } catch (e: HetznerFailure) {
            assertEquals(403, e.code)
            assertTrue(e.message!!, e.message!!.contains("Read & Write"))
            assertTrue(!e.message!!.contains("secret-token"))
        }
    }

    @Test fun ovhBasketPreviewReadsPricesAndContracts() {
        val http = FedHttp { _, url ->
            when {
                url.endsWith("/auth/time") -> HttpResult(200, "1700000000")
                else -> HttpResult(200, """{"prices":{"withoutTax":{"value":5.0,"currencyCode":"EUR"},
                    "withTax":{"value":6.0,"currencyCode":"EUR","text":"6.00 €"},"tax":{"value":1.0}},
                    "contracts":[{"name":"General terms","url":"https://example.org/terms"}]}""")
            }
        }
        val api = OvhApi(org.zalvotix.admin.platform.JvmCrypto, http, "ovh-eu", org.zalvotix.admin.model.OvhKeys("ak", "as", "ck"), { 1_700_000_000_000 })
        val p = api.previewCheckout("cart1")
        assertTrue(http.asked.last().url.endsWith("/order/cart/cart1/checkout"))
        assertEquals(5.0, p.withoutTax!!, 0.0)
        assertEquals(6.0, p.withTax!!, 0.0)
        assertEquals("6.00 €", p.withTaxText)
        assertEquals(listOf("General terms" to "https://example.org/terms"), p.contracts)
    }
}
