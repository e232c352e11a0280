/*
 * Checks IPv4 and IPv6 addresses, each with an optional prefix length, and normalises them. Each
 * check first matches a loose regex and then verifies numeric ranges and group structure.
 */
package org.zalvotix.admin.caps

import kotlin.text.Regex

object IpAddr {
    private val V4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})(?:/(\d{1,2}))?""")
    private val V6 = Regex("""[0-9a-fA-F:]{2,39}(?:/(\d{1,3}))?""")

    fun isV4(a: String): Boolean {
        val m = V4.matchEntire(a.trim()) ?: return false
        val octets = m.groupValues.subList(1, 5).all { it.toInt() in 0..255 }
        val pfx = m.groupValues[5].ifEmpty { "32" }.toInt()
        return octets && pfx in 0..32
    }

    fun isV6(a: String): Boolean {
        val s = a.trim()
        if (!V6.matches(s)) return false
        val addr = s.substringBefore('/')
        if (':' !in addr || ":::" in addr || addr.split("::").size > 2) return false
        // A leading or trailing colon must belong to a "::".
        if (addr.startsWith(':') && !addr.startsWith("::")) return false
        if (addr.endsWith(':') && !addr.endsWith("::")) return false
        // Empty pieces around "::" are dropped, so "fe80::1" counts as two written groups.
        val groups = addr.split(':').filter { it.isNotEmpty() }
        if (groups.size > 8 || groups.any { it.length > 4 }) return false
        if ("::" !in addr && groups.size != 8) return false
        // "::" stands for at least one group, so at most seven may be written out.
        if ("::" in addr && groups.size > 7) return false
        val pfx = s.substringAfter('/', "").ifEmpty { "128" }.toInt()
        return pfx in 0..128
    }

    fun valid(a: String) = isV4(a) || isV6(a)

    fun clean(a: String): String {
        var s = a.trim()
        if (isV6(s)) s = s.lowercase()
        return s
    }
}
