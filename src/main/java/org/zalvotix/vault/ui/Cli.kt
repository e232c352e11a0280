package org.zalvotix.vault.ui

/**
 * The trimmed field, or null if it is null, longer than [max], or holds a
 * control byte (below 0x20, or 0x7F).
 */
fun cleanField(s: String?, max: Int): String? {
    s ?: return null
    val t = s.trim()
    // Length is checked after trimming, so surrounding spaces don't count toward max.
    if (t.length > max) return null
    // Tabs and newlines fall below 0x20, so they are rejected too.
    if (t.any { it.code < 0x20 || it.code == 0x7F }) return null
    return t
}
