/*
 * Sends one HTTP request per call over HttpURLConnection and returns the status code with the body
 * decoded as UTF-8. A missing body becomes an empty string.
 */
package org.zalvotix.vault.core

import java.net.HttpURLConnection
import java.net.URL

// A minimal HTTP transport over java.net.HttpURLConnection. Non-positive timeouts fall
// back to the defaults, and every connection is disconnected afterwards, also when the
// request throws.
class UrlHttp(connectMs: Int = CONNECT_MS, readMs: Int = READ_MS) : Http {

    private val connectMs = if (connectMs > 0) connectMs else CONNECT_MS
    private val readMs = if (readMs > 0) readMs else READ_MS

    override fun request(
        method: String,
        url: String,
        body: String?,
        headers: Map<String, String>,
        form: Boolean
    ): Reply {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = connectMs
            conn.readTimeout = readMs
            // Set before the caller's headers, so a caller-supplied Accept replaces it.
            conn.setRequestProperty("Accept", "application/json")
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            // Content-Type is set only when there is a body, so a form or JSON Content-Type in
            // headers is overridden.
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty(
                    "Content-Type",
                    if (form) "application/x-www-form-urlencoded" else "application/json; charset=utf-8"
                )
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Statuses outside 200..399 read the error stream, which can be null and then yields
            // an empty body.
            val stream = if (code in 200..399) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            return Reply(code, text.orEmpty())
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        const val CONNECT_MS = 5000
        const val READ_MS = 30000

        // Shorter timeouts for probing hosts.
        const val PROBE_CONNECT_MS = 3000
        const val PROBE_READ_MS = 4000
    }
}
