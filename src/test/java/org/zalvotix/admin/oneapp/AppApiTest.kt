/*
 * Checks the requests AppApi sends to the app endpoint and how it reads replies. FedHttp answers
 * every call with a fixed result and keeps each request, in order, in asked.
 */
package org.zalvotix.admin.oneapp

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.platform.HttpResult
import org.zalvotix.admin.services.FedHttp

class AppApiTest {
    /**
     * Casts the result, so a call that succeeded makes the test fail with a ClassCastException.
     */
    private fun err(r: AppResult<*>) = r as AppResult.Err

    @Test fun callsCarryTheDeviceKeyAndOnlyChangesCarryTheMarker() {
        val http = FedHttp { _, _ -> HttpResult(200, """{"ok":true,"invites":[]}""") }
        val api = AppApi(http)
        assertTrue(api.revokeDevice("https://box.example/", "k1", "phone-2") is AppResult.Ok)
        assertTrue(api.inviteList("https://box.example", "k1") is AppResult.Ok)
        // asked is in call order, so the DELETE comes first and the GET second.
        val (del, get) = http.asked
        // The base URL's trailing slash is not doubled when the path is appended.
        assertEquals("DELETE https://box.example/lp/app/v1/devices/phone-2", "${del.method} ${del.url}")
        assertEquals("Bearer k1", del.headers["Authorization"])
        // Only the DELETE, which changes something, carries the marker header; the GET list does
        // not.
        assertEquals("1", del.headers["X-ZalvoTix-Request"])
        assertEquals("GET https://box.example/lp/app/v1/invites", "${get.method} ${get.url}")
        assertEquals("Bearer k1", get.headers["Authorization"])
        assertEquals(null, get.headers["X-ZalvoTix-Request"])
    }

    @Test fun anIdThatWouldBendThePathSendsNothing() {
        val http = FedHttp { _, _ -> HttpResult(200, """{"ok":true}""") }
        // An id holding path segments is rejected with a generic error before any request is made.
        assertEquals("error", err(AppApi(http).revokeDevice("https://box.example", "k1", "../people/1")).code)
        assertTrue(http.asked.isEmpty())
    }

    @Test fun answersReadAsWhatTheServerMeant() {
        fun answer(code: Int, body: String) =
            err(AppApi(FedHttp { _, _ -> HttpResult(code, body) }).revokeDevice("https://box.example", "k1", "d1"))
        // A 2xx that says ok:false is a refusal, with the server's own code.
        val refused = answer(200, """{"ok":false,"code":"vpn_off"}""")
        // The refusal also carries a readable message for that code.
        assertEquals("vpn_off" to "The private network is switched off on this server.", refused.code to refused.message)
        // A 401 reads as device_revoked, and an HTML page served with 200 reads as not_panel.
        assertEquals("device_revoked", answer(401, "{}").code)
        assertEquals("not_panel", answer(200, "<html>Sign in</html>").code)
        // A 5xx keeps its status and is flagged offline.
        val down = answer(503, "Bad gateway")
        assertEquals(Triple("error", 503, true), Triple(down.code, down.status, down.offline))
        // A thrown IOException becomes code offline with status 0.
        val gone = err(AppApi(FedHttp { _, _ -> throw IOException("no route") }).inviteList("https://box.example", "k1"))
        assertEquals(Triple("offline", 0, true), Triple(gone.code, gone.status, gone.offline))
    }
}
