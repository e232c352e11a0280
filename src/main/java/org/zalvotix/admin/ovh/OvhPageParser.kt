package org.zalvotix.admin.ovh

import kotlin.math.min

import org.zalvotix.admin.app.OvhCodes

/**
 * Reads OVH pages from their HTML.
 *
 * Input values are kept as their own tokens, marked as values, so the text
 * around them and the values themselves can be told apart.
 */
internal object OvhPageParser {

    private class Tok(val text: String, val isValue: Boolean)

    private fun tokens(html: String): List<Tok> {
        val clean = html.replace(Regex("(?is)<(script|style)\\b.*?</\\1>"), " ")
        val out = ArrayList<Tok>()
        // Splits the page into comments, tags, text runs and whitespace.
        for (m in Regex("(?s)<!--.*?-->|<\\s*/?\\s*[a-zA-Z][^>]*+>|[^<\\s][^<]*+|\\s++").findAll(clean)) {
            val raw = m.value
            if (!raw.startsWith("<")) {
                val t = unescape(raw).replace(Regex(" +"), " ").trim()
                if (t.isNotEmpty()) out.add(Tok(t, false))
                continue
            }
            if (raw.startsWith("<input", ignoreCase = true)) {
                val v = Regex("(?i)\\bvalue\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))")
                    .find(raw)
                if (v != null) {
                    // Double-quoted, single-quoted or bare attribute value.
                    val value = (v.groups[2] ?: v.groups[3] ?: v.groups[4])?.value ?: ""
                    if (value.isNotBlank()) out.add(Tok(unescape(value).trim(), true))
                }
            }
            // Other tags are dropped.
        }
        return out
    }

    private fun unescape(s: String): String = s
        .replace(" ", " ")
        .replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")

    fun text(html: String): String =
        tokens(html).filterNot { it.isValue }.joinToString(" ") { it.text }

    fun kind(html: String): String {
        val text = text(html).lowercase()
        return when {
            "api keys created" in text -> "result"
            "create api keys" in text &&
                Regex("""(?i)<(input|textarea)\b""").containsMatchIn(html) -> "form"
            else -> "other"
        }
    }

    private val labels = listOf("application key", "application secret", "consumer key")

    fun keysFromHtml(html: String): OvhCodes.OvhKeyTriple {
        val toks = tokens(html)
        fun after(label: String, check: (String) -> Boolean): String? {
            val at = toks.indexOfFirst { !it.isValue && it.text.trimEnd('!').equals(label, true) }
            if (at < 0) return null
            // Only the next few tokens are looked at; another label ends the search.
            val end = min(at + 4, toks.size - 1)
            for (i in at + 1..end) {
                val t = toks[i]
                if (!t.isValue && t.text.trimEnd('!').lowercase() in labels) return null
                if (check(t.text)) return OvhCodes.clean(t.text)
            }
            return null
        }

        return OvhCodes.OvhKeyTriple(
            after("Application key", OvhCodes::keyOk),
            after("Application secret", OvhCodes::secretOk),
            after("Consumer key", OvhCodes::consumerOk),
        )
    }
}
