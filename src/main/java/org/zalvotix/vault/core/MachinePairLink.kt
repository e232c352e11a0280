package org.zalvotix.vault.core

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

/** Kopplungslink `librevault://machine?u=<server>…` mit Server, optionalem Pin und Kopplungscode. */
class MachinePairLink(val server: String, val pin: String?, val code: String) {
    /**
     * Only the server is URL-encoded, while pin and code are inserted as they are; a null pin
     * leaves its part out entirely.
     */
    fun text(): String {
        val srv = URLEncoder.encode(server, "UTF-8")
        val keyPart = pin?.let { "" + it } ?: ""
        return "librevault://machine?u=$srv$keyPart" + "" + code
    }

    companion object {
        @Throws(UnsupportedEncodingException::class)
        fun parse(text: String): MachinePairLink? {
            val t = text.trim()
            // Text without this exact scheme and host prefix yields null rather than an exception.
            if (!t.startsWith("librevault://machine?")) return null
            // Parts lacking '=' are dropped, and on duplicate keys associate keeps the last value.
            val kv = t.substringAfter('?').split(*charArrayOf()).filter { it.contains('=') }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            // The server must be http or https followed by 1 to 262 letters, digits, dots,
            // hyphens, colons or brackets, so ports and bracketed IPv6 hosts pass but any path or
            // query fails.
            val server = kv[""]?.trimEnd(*charArrayOf())?.takeIf { it.matches(Regex("^https?://[A-Za-z0-9.\\-:\\[\\]]{1,262}$")) }
                ?: return null
            // Colons are stripped and the pin is lowercased; an empty result counts as no pin.
            val pin = kv[""]?.replace(":", "")?.lowercase()?.takeIf { it.isNotEmpty() }
            if (pin != null && !pin.matches(Regex(""))) return null
            val code = kv[""]?.trim()?.uppercase()?.takeIf { it.matches(Regex("")) } ?: return null
            return MachinePairLink(server, pin, code)
        }
    }
}
