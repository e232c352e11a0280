package org.zalvotix.vault.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BwClientTest {
    /** Answers each request from [answers] in turn and keeps what was asked. */
    private class Fed(vararg answers: Reply) : Http {
        val left = ArrayDeque(answers.toList())
        val asked = ArrayList<Triple<String, String, String?>>()
        val headers = ArrayList<Map<String, String>>()
        override fun request(method: String, url: String, body: String?, headers: Map<String, String>, form: Boolean): Reply {
            asked += Triple(method, url, body)
            this.headers += headers
            return left.removeFirst()
        }
    }

    private val master = BwCrypto.masterKey("pw", "me@home.example", 1000)

    @Test fun loginSendsOnlyTheHashAndRenewsAnExpiredToken() {
        val http = Fed(
            Reply(200, """{"access_token":"t1","refresh_token":"r1","Key":"2.k","KdfIterations":1000}"""),
            Reply(401, ""),
            Reply(200, """{"access_token":"t2"}"""),
            Reply(200, "1700000000000"),
        )
        val c = BwClient(http, "https://vault.example")
        val a = c.login("me@home.example", master, "pw")
        assertEquals("2.k", a.wrappedKey)
        assertEquals(1000, a.kdf.iterations)
        val form = http.asked[0].third!!
        assertTrue(form.contains("password=" + java.net.URLEncoder.encode(BwCrypto.loginHash(master, "pw"), "UTF-8")))
        assertFalse(form.contains("password=pw"))
        assertEquals(1_700_000_000_000L, c.revisionDate())
        assertEquals("https://vault.example/identity/connect/token", http.asked[2].second)
        assertEquals("Bearer t2", http.headers[3]["Authorization"])
    }

    @Test fun aSecondFactorAndADownGatewayAreTold() {
        val c = BwClient(Fed(Reply(400, """{"TwoFactorProviders":[0,1]}"""), Reply(502, "")), "https://vault.example")
        try { c.login("me@home.example", master, "pw"); fail() } catch (e: TwoFactorRequired) {
            assertEquals(listOf(0, 1), e.providers)
            assertTrue(e.totp)
        }
        try { c.prelogin("me@home.example"); fail() } catch (e: GatewayDown) { assertEquals(502, e.code) }
    }
}
