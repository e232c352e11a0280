/*
 * Sends HTTP requests through OkHttp: every public method ends up in run, which builds the
 * request, bounds the call and each read by a timeout and reads a capped slice of the body.
 * Ordinary requests use the shared base client. Pinned requests use a client from pinClients,
 * built once per lowercase pin by pinnedClient, which accepts only a server whose leaf certificate
 * hashes to that pin. A pin mismatch anywhere in the exception's cause chain reaches the caller as
 * a SecurityException. The read caps are 64 KiB for get, 4 MiB for post, request and pinned, and
 * 32 MiB for getLarge.
 */
package org.zalvotix.admin.platform

import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedTrustManager

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Android [Http] over OkHttp. It caches one OkHttp client per certificate pin.
 */
class AndroidHttp(
    private val base: OkHttpClient =
        OkHttpClient
            .Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build(),
) : Http {
    // One pinned client per lowercase pin.
    private val pinClients = ConcurrentHashMap<String, OkHttpClient>()

    private fun run(
        client: OkHttpClient,
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String,
        timeoutMs: Int,
        max: Int,
    ): HttpResult {
        val req = Request.Builder().url(url)
        headers.forEach { (k, v) -> req.header(k, v) }
        // The Content-Type header is matched case-insensitively, and its value also becomes the
        // body's media type.
        val ct = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value
        // GET and HEAD never carry a body. POST and PUT always get one, even if it is empty,
        // because OkHttp rejects those methods without a body. Other methods, such as DELETE, get
        // one only when body is non-empty, so DELETE with "" sends none.
        val needsBody = method != "GET" && method != "HEAD"
        req.method(
            method,
            if (needsBody && (body.isNotEmpty() || method == "POST" || method == "PUT")) {
                // With no Content-Type header, the body is sent as UTF-8 plain text.
                body.toRequestBody((ct ?: "text/plain; charset=utf-8").toMediaTypeOrNull())
            } else {
                null
            },
        )
        // Both the whole call and each read are bounded by timeoutMs.
        val call =
            client
                .newBuilder()
                .callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .build()
                .newCall(req.build())
        // use closes the response. Non-2xx codes come back as an ordinary HttpResult rather than
        // an exception.
        call.execute().use { resp ->
            // Read at most `max`, so an oversized response never fills memory.
            val text = resp.peekBody(max.toLong()).string()
            return HttpResult(resp.code, text)
        }
    }

    /**
     * Cap of 65536 bytes, that is 64 KiB.
     */
    override fun get(url: String, insecure: Boolean, timeoutMs: Int): HttpResult =
        run(base, "GET", url, emptyMap(), "", timeoutMs, 65536)

    override fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Int): HttpResult =
        request("POST", url, headers, body, timeoutMs)

    override fun request(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String,
        timeoutMs: Int,
    ): HttpResult = run(base, method, url, headers, body, timeoutMs, MAX_REPLY)

    /**
     * Cap of 33554432 bytes, that is 32 MiB, for large JSON or text downloads.
     */
    override fun getLarge(url: String, timeoutMs: Int): HttpResult =
        run(base, "GET", url, mapOf("Accept" to "application/json, text/plain"), "", timeoutMs, 33554432)

    override fun certificatePin(url: String, timeoutMs: Int): String? = CertPeek.pin(url, timeoutMs)

    override fun pinned(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String,
        pinHex: String,
        timeoutMs: Int,
    ): HttpResult {
        // Lowercasing matches pinOf's lowercase hex, and it lets "AB…" and "ab…" share one cached
        // client.
        val key = pinHex.lowercase()
        val c = pinClients.getOrPut(key) { pinnedClient(base, key) }
        // Only IOExceptions are inspected. Any other failure propagates unchanged.
        try {
            return run(c, method, url, headers, body, timeoutMs, MAX_REPLY)
        } catch (e: IOException) {
            // OkHttp wraps the trust manager's failure; turn a pin mismatch
            // into "the certificate is not the pinned one" for the caller.
            generateSequence<Throwable>(e) { it.cause }.forEach {
                // The whole cause chain is searched because the trust manager's
                // CertificateException arrives wrapped inside OkHttp's IOException.
                if (it.message?.contains("pin mismatch") == true) {
                    throw SecurityException("the certificate is not the pinned one")
                }
            }
            // Any other I/O failure, such as a timeout or refused connection, is rethrown as it
            // is.
            throw e
        }
    }

    companion object {
        /** Upper bound for an ordinary response. */
        private const val MAX_REPLY = 4 shl 20 // 4 MB

        /**
         * The pin is the SHA-256 of the certificate's DER encoding, written as 64 lowercase hex
         * characters.
         */
        fun pinOf(cert: X509Certificate): String =
            MessageDigest
                .getInstance("SHA-256")
                .digest(cert.encoded)
                .joinToString("") { "%02x".format(it) }

        /**
         * A client whose only trust criterion is the certificate's SHA-256
         * fingerprint: no CA chain (self signed panel certs), no hostname
         * check (the pin is the identity). Anything else fails the TLS
         * handshake.
         */
        internal fun pinnedClient(
            base: OkHttpClient,
            pin: String,
        ): OkHttpClient {
            val tm =
                object : X509ExtendedTrustManager() {
                    private fun check(c: Array<X509Certificate>?) {
                        // Only the leaf (first) certificate is compared. A null or empty chain
                        // fails the handshake.
                        val leaf = c?.firstOrNull() ?: throw CertificateException("no certificate")
                        if (pinOf(leaf) != pin) throw CertificateException("pin mismatch")
                    }

                    override fun checkServerTrusted(
                        c: Array<X509Certificate>?,
                        a: String?,
                    ) = check(c)

                    override fun checkServerTrusted(
                        c: Array<X509Certificate>?,
                        a: String?,
                        s: java.net.Socket?,
                    ) = check(c)

                    override fun checkServerTrusted(
                        c: Array<X509Certificate>?,
                        a: String?,
                        e: javax.net.ssl.SSLEngine?,
                    ) = check(c)

                    override fun checkClientTrusted(
                        c: Array<X509Certificate>?,
                        a: String?,
                    ) {}

                    override fun checkClientTrusted(
                        c: Array<X509Certificate>?,
                        a: String?,
                        s: java.net.Socket?,
                    ) {}

                    override fun checkClientTrusted(
                        c: Array<X509Certificate>?,
                        a: String?,
                        e: javax.net.ssl.SSLEngine?,
                    ) {}

                    // An empty issuer list means no client certificate is requested by CA.
                    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
                }
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, arrayOf<TrustManager>(tm), SecureRandom())
            // Deriving from base keeps its connect timeout and redirect settings.
            return base
                .newBuilder()
                .sslSocketFactory(ctx.socketFactory, tm)
                .hostnameVerifier { _, _ -> true }
                .build()
        }
    }
}
