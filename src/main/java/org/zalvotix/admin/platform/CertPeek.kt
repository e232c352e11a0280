package org.zalvotix.admin.platform

import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.io.use

/**
 * Asks an https host what certificate it serves, so it can be pinned.
 * We trust whatever it shows, then fingerprint the leaf certificate.
 * Returns the SHA-256 fingerprint in hex, or null if none was seen.
 */
object CertPeek {
    fun pin(url: String, timeoutMs: Int = 8000): String? {
        // A malformed URL gives null rather than throwing.
        val uri = try { URI(url) } catch (e: Throwable) { return null }
        // Only https is peeked. A null scheme also fails this test and returns null.
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        val host = uri.host ?: return null
        if (host.isBlank()) return null
        var leaf: X509Certificate? = null
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, t: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, t: String?) {
                // Keeps the first certificate of the chain. Throwing nothing lets the handshake go
                // on.
                leaf = chain?.firstOrNull()
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(tm), SecureRandom()) }
        try {
            (ctx.socketFactory.createSocket() as SSLSocket).use { s ->
                s.soTimeout = timeoutMs
                // A URL without a port has port -1, so it falls back to 443.
                s.connect(InetSocketAddress(host, if (uri.port > 0) uri.port else 443), timeoutMs)
                s.startHandshake()
            }
        } catch (e: Exception) {
            // A failed connect or handshake still leaves any certificate already seen.
        }
        val cert = leaf ?: return null
        val d = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
        // SHA-256 gives 32 bytes, so the result is 64 lowercase hex characters.
        return d.joinToString("") { "%02x".format(it) }
    }
}
