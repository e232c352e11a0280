package org.zalvotix.vault.core

import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Locks traffic to one certificate: only a server presenting the certificate whose
 * SHA-256 matches [certSha256] is accepted.
 *
 * With [strict] set, a presented certificate that does not match raises
 * [CertificateMismatch]; any other TLS failure, or a mismatch when not strict,
 * raises an [IOException].
 */
class PinnedHttp(
    certSha256: String,
    private val inner: UrlHttp = UrlHttp(),
    private val strict: Boolean = false,
    connectMs: Int = 5_000,
    readMs: Int = 30_000,
) : Http {

    /**
     * Colons, whitespace and case are dropped so that "AB:CD" and "abcd" both compare equal to the
     * lowercase hex digest built below.
     */
    private val pin: String = certSha256.replace(":", "").trim().lowercase()

    // Non-positive timeouts fall back to the defaults; 0 would mean no timeout at all.
    private val connectMs = if (connectMs > 0) connectMs else 5_000
    private val readMs = if (readMs > 0) readMs else 30_000

    /** Same pin, tighter deadlines, for quick probes. */
    fun forProbe() = PinnedHttp(pin, inner, strict, connectMs = 3_000, readMs = 4_000)

    @Throws(IOException::class)
    override fun request(method: String, url: String, body: String?, headers: Map<String, String>, form: Boolean): Reply {
        // Set by the trust manager when it sees a certificate and rejects it. Tells
        // us afterwards whether an SSLException was a mismatch or just a problem
        // reaching the server.
        var presented = false

        val trust = object : X509TrustManager {
            // Only the leaf certificate chain[0] is hashed, and the rest of the chain is not
            // consulted. Its SHA-256 is 32 bytes, which gives 64 hex characters.
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                val d = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
                    .joinToString("") { "%02x".format(it) }
                if (d != pin) {
                    presented = true
                    throw CertificateException("not the pinned certificate")
                }
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {}
        }

        // A new context for each call binds the trust manager to this call's own presented flag.
        val ssl = SSLContext.getInstance("TLS").also { it.init(null, arrayOf<TrustManager>(trust), SecureRandom()) }
        val conn = (URL(url).openConnection() as HttpsURLConnection)
        try {
            conn.sslSocketFactory = ssl.socketFactory
            conn.hostnameVerifier = HostnameVerifier { _, _ -> true } // the cert IS the identity
            conn.requestMethod = method
            conn.connectTimeout = connectMs
            conn.readTimeout = readMs
            conn.setRequestProperty("Accept", "application/json")
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty(
                    "Content-Type",
                    if (form) "application/x-www-form-urlencoded" else "application/json; charset=utf-8",
                )
                // The handshake runs here, or at responseCode when there is no body, so a pin
                // rejection surfaces inside this try.
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Codes of 400 and above return a Reply instead of throwing. A null error stream gives
            // an empty body.
            val stream = if (code in 200..399) conn.inputStream else conn.errorStream
            return Reply(code, stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty())
        } catch (e: SSLException) {
            // The certificate did not check out. If one was presented and it was
            // wrong, a strict client reports it as a mismatch.
            if (strict && presented) throw CertificateMismatch("the certificate is not the one that was pinned")
            throw IOException("the certificate is not the one LibreBackup's link carried", e)
        } finally {
            conn.disconnect()
        }
    }
}
