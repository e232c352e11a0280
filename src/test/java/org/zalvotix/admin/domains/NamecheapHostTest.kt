/*
 * Tests that NamecheapHost.write sends the zone's whole host list. The Http object here records
 * each posted form and answers getHosts with three records, so changing the A record must send it
 * along with the untouched MX and CNAME records.
 */
package org.zalvotix.admin.domains

import java.net.URLDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult

class NamecheapHostTest {
    private val sent = ArrayList<Map<String, String>>()
    private val http = object : Http {
        override fun get(url: String, insecure: Boolean, timeoutMs: Int) = HttpResult(404, "")
        override fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Int): HttpResult {
            // Decodes the URL-encoded body into a map, so the test can read each field by name.
            val form = body.split('&').associate { p -> p.substringBefore('=') to URLDecoder.decode(p.substringAfter('='), "UTF-8") }
            sent += form
            // getHosts gets three records, and any other command gets a bare OK.
            return HttpResult(200, when (form["Command"]) {
                "namecheap.domains.dns.getHosts" -> """<ApiResponse Status="OK"><CommandResponse>
                    <host Name="@" Type="A" Address="1.2.3.4" TTL="1800" />
                    <host Name="@" Type="MX" Address="mail.ex.org." MXPref="10" TTL="1800" />
                    <host Name="www" Type="CNAME" Address="ex.org." TTL="1800" /></CommandResponse></ApiResponse>"""
                else -> """<ApiResponse Status="OK"></ApiResponse>"""
            })
        }
    }

    @Test fun writeSendsTheWholeListWithTheChangeInIt() {
        val nc = NamecheapHost(http, "me", "key", "9.9.9.9")
        val zone = nc.read("ex.org")
        val a = zone.rrsets.first { it.type == "A" }
        nc.write("ex.org", listOf(Change(a, a.copy(values = listOf("5.6.7.8")))))
        val set = sent.last()
        assertEquals("namecheap.domains.dns.setHosts", set["Command"])
        // The domain is sent split into SLD and TLD.
        assertEquals("ex" to "org", set["SLD"] to set["TLD"])
        // Records are numbered from 1, and comparing them as a set ignores their order.
        val hosts = (1..3).map { set["RecordType$it"] to set["Address$it"] }.toSet()
        assertEquals(setOf("A" to "5.6.7.8", "MX" to "mail.ex.org.", "CNAME" to "ex.org."), hosts)
        // The MX preference of 10 must be sent in some field.
        assertTrue(set.values.contains("10"))
        // Exactly three records are sent, with no fourth.
        assertEquals(null, set["Address4"])
    }
}
