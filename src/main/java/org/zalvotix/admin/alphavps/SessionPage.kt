package org.zalvotix.admin.alphavps

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The page of an open session. Everything goes through eval(): run an
 * expression in the page and get its result back.
 */
class SessionPage(
    private val s: AlphaVpsView,
    private val evalTimeoutMs: Long = 30_000,
) : AvPage {

    // Once closed, the page no longer evaluates or navigates.
    @Volatile var closed = false

    override val address get() = s.address
    override val loading get() = s.loading
    override val alive get() = !closed

    /**
     * Runs expr inside the page; returns null if the session is closed,
     * the expression could not be posted or no result came within [evalTimeoutMs].
     */
    override fun eval(expr: String): String? {
        if (closed) return null
        // Written on the callback's thread; countDown before await returning makes this write
        // visible to the waiting thread.
        var out: String? = null
        val latch = CountDownLatch(1)
        val posted = s.runForResult(expr) { raw ->
            out = unwrap(raw)
            latch.countDown()
        }
        // The callback never fires when posting fails, so return now instead of waiting out the
        // full timeout.
        if (!posted) return null
        // On timeout, a late callback still sets out, but nothing reads it.
        return if (latch.await(evalTimeoutMs, TimeUnit.MILLISECONDS)) out else null
    }

    override fun go(url: String) {
        if (!closed && url.startsWith("https://")) s.load(url)
    }

    companion object {
        /**
         * Turns a raw eval result into a plain string:
         *  - "null", "undefined" or blank give null
         *  - a JSON-quoted string gives its content
         *  - anything else is returned trimmed, as is
         */
        fun unwrap(raw: String?): String? {
            val t = raw?.trim()
            if (t.isNullOrEmpty() || t == "null" || t == "undefined") return null
            // Numbers, booleans and objects have no leading quote and come back as their raw text.
            if (!t.startsWith("\"")) return t
            return try {
                (Json.parseToJsonElement(t) as? JsonPrimitive)?.contentOrNull
            } catch (_: Exception) { t }
        }
    }
}
