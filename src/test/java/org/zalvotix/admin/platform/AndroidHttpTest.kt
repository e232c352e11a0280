/*
 * Checks AndroidHttp over an OkHttp client whose interceptor answers or fails every call, so no
 * network is touched. The tests cover what a request carries, the size cap on get, and how
 * pinned() turns a pin mismatch into a SecurityException while other failures pass through.
 */
package org.zalvotix.admin.platform

import java.io.IOException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

class AndroidHttpTest {
    /** A client whose every call is answered (or failed) by [answer], never by the network. */
    private fun http(answer: (Interceptor.Chain) -> Response) =
        AndroidHttp(OkHttpClient.Builder().addInterceptor(Interceptor { answer(it) }).build())

    /**
     * Builds a minimal response for the intercepted request; OkHttp's Response.Builder needs the
     * request, protocol, code and message set before build.
     */
    private fun reply(chain: Interceptor.Chain, code: Int, body: String) = Response.Builder()
        .request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("x")
        .body(body.toResponseBody()).build()

    @Test fun requestCarriesMethodTypeAndBodyAndHandsBackCodeAndText() {
        var seen = ""
        val r = http { c ->
            val b = Buffer().also { c.request().body!!.writeTo(it) }.readUtf8()
            seen = "${c.request().method} ${c.request().body!!.contentType()} $b"
            reply(c, 404, "{\"error\":\"no such zone\"}")
        }.request("PATCH", "https://api.example.org/zones/1", mapOf("content-type" to "application/json"), "{\"ttl\":60}")
        // The given content-type becomes the body's media type, arriving with charset=utf-8
        // appended.
        assertEquals("PATCH application/json; charset=utf-8 {\"ttl\":60}", seen)
        // A 404 comes back as code and body rather than being thrown.
        assertEquals(404, r.code)
        assertEquals("{\"error\":\"no such zone\"}", r.body)
    }

    @Test fun getKeepsOnlyTheFirst64KiB() {
        // 70,000 characters come back cut to 65,536, which is 64 KiB.
        val r = http { reply(it, 200, "a".repeat(70_000)) }.get("https://example.org/big")
        assertEquals(65536, r.body.length)
    }

    @Test fun aPinMismatchBecomesASecurityErrorAndOtherFailuresPassThrough() {
        // A handshake failure caused by a CertificateException is turned into a SecurityException
        // with a fixed message.
        val mismatch = http { throw SSLHandshakeException("handshake").apply { initCause(CertificateException("pin mismatch")) } }
        try {
            mismatch.pinned("GET", "https://10.0.0.5:8443/", emptyMap(), "", "AB".repeat(32))
            fail()
        } catch (e: SecurityException) {
            assertEquals("the certificate is not the pinned one", e.message)
        }
        // Any other IOException is rethrown as the very same object, so callers can tell a network
        // failure from a pin mismatch.
        val down = IOException("connection reset")
        try {
            http { throw down }.pinned("GET", "https://10.0.0.5:8443/", emptyMap(), "", "ab".repeat(32))
            fail()
        } catch (e: IOException) {
            assertSame(down, e)
        }
    }
}
