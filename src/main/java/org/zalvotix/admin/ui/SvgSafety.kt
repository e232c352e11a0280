package org.zalvotix.admin.ui

/**
 * Vets an SVG icon a server sent before it is drawn: small, plain UTF-8, and drawing only, with no
 * scripts, event handlers, embedded documents, entity declarations or links to anything outside
 * the file itself.
 */
object SvgSafety {
    /** Larger files are no icon. */
    private const val MAX_BYTES = 256 * 1024

    private val banned = listOf(
        Regex("<\\s*script", RegexOption.IGNORE_CASE),
        Regex("<\\s*foreignObject", RegexOption.IGNORE_CASE),
        Regex("<\\s*(iframe|object|embed)\\b", RegexOption.IGNORE_CASE),
        Regex("<!\\s*(DOCTYPE|ENTITY)", RegexOption.IGNORE_CASE),
        Regex("\\son[a-z]+\\s*=", RegexOption.IGNORE_CASE),
        Regex("javascript:", RegexOption.IGNORE_CASE),
    )

    /** href/xlink:href values; only in-file references ("#id") pass. */
    private val href = Regex("href\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)

    /** url(...) in styles and attributes; only in-file references pass. */
    private val url = Regex("url\\(\\s*[\"']?([^)\"']*)", RegexOption.IGNORE_CASE)

    /** The bytes, when safe to draw; null otherwise. */
    fun check(bytes: ByteArray): ByteArray? {
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) return null
        val text = runCatching { bytes.decodeToString(throwOnInvalidSequence = true) }.getOrNull() ?: return null
        if (!text.contains("<svg", ignoreCase = true)) return null
        if (banned.any { it.containsMatchIn(text) }) return null
        if (href.findAll(text).any { ref -> !ref.groupValues[1].trim().startsWith("#") }) return null
        if (url.findAll(text).any { !it.groupValues[1].trim().startsWith("#") }) return null
        return bytes
    }
}
