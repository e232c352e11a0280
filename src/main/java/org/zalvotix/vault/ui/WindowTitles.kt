package org.zalvotix.vault.ui

/**
 * Recognises browser windows by their title and pulls out the page part.
 */
object WindowTitles {
    /**
     * Longer names come before names they start with, such as "Firefox Nightly" before "Firefox",
     * so the alternation tries the full name first.
     */
    private val BROWSERS = listOf(
        "Mozilla Firefox", "Firefox Developer Edition", "Firefox Nightly", "Firefox",
        "Google Chrome", "Chromium", "Brave", "Vivaldi", "Opera", "Microsoft Edge",
        "Edge", "LibreWolf", "Zen Browser", "Zen", "Tor Browser", "Falkon", "Epiphany")
    // "PageTitle - Mozilla Firefox", optionally followed by one more segment,
    // a parenthesised part or the private-window form. Separators need
    // whitespace on both sides, so hyphens inside words like "nginx-web"
    // don't split.
    private val SEP = """[-–—·|]"""
    /**
     * Escaped so every name is matched literally.
     */
    private val NAMES = BROWSERS.joinToString("|") { Regex.escape(it) }
    // At most one trailing segment after the browser name.
    private val SUFFIX = Regex(
        """\s+$SEP\s+(?:$NAMES)(?:\s+$SEP\s+[^-–—·|]{1,40}|\s*\([^)]*\)|\s+Private Browsing)?\s*$""",
        RegexOption.IGNORE_CASE)

    // Edge's form with one segment between the page and "Microsoft Edge".
    private val PROFILE_THEN_EDGE = Regex(
        """\s+$SEP\s+[^-–—·|]{1,40}\s+$SEP\s+Microsoft Edge\s*$""",
        RegexOption.IGNORE_CASE)

    /** Whether the window title ends the way a browser's does. */
    fun isBrowser(title: String): Boolean =
        SUFFIX.containsMatchIn(title) || PROFILE_THEN_EDGE.containsMatchIn(title)

    /** The page part of the title, with the browser suffix stripped. The
     * Edge form is tried first; otherwise the LAST browser suffix wins. */
    fun page(title: String): String {
        val t = title.trim()
        // "Report - Google Chrome" gives "Report", and "Inbox - Work - Microsoft Edge" gives
        // "Inbox" through the Edge form.
        val m = PROFILE_THEN_EDGE.find(t) ?: SUFFIX.findAll(t).lastOrNull()
        // With no browser suffix, the whole trimmed title is returned.
        return (if (m == null) t else t.substring(0, m.range.first)).trim()
    }

    /** The runs of letters and digits in the lowercased text. */
    fun words(text: String): List<String> =
        Regex("[\\p{L}\\p{N}]+").findAll(text.lowercase()).map { it.value }.toList()
}
