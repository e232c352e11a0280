package org.zalvotix.admin.ui

/**
 * Validates a typed web address before it's stored.
 */
object WebAddress {
    private val host = Regex("")

    /** Returns the address to store (scheme added when omitted), or null when it
     *  isn't a usable web address. Blank input is returned as blank. */
    fun normalise(text: String): String? {
        val typed = text.trim()
        if (typed.isEmpty()) return ""
        if (typed.any { it.isWhitespace() }) return null
        val scheme = if ("://" in typed) typed.substringBefore("://").lowercase() else null
        if (scheme != null && scheme != "http" && scheme != "https") return null
        val rest = if ("://" in typed) typed.substringAfter("://") else typed
        val authority = rest.substringBefore('/').substringBefore('?').substringBefore('#')
        // Split the port OUTSIDE any [IPv6] brackets - colons inside them are not a port.
        val afterAuth = authority.substringAfterLast('@')
        val portPart = if (afterAuth.startsWith("[")) null
            else if (':' in afterAuth) afterAuth.substringAfterLast(':') else null
        val host = if (afterAuth.startsWith("["))
            afterAuth.substringBefore(']') + "]"
        else afterAuth.substringBefore(':')
        if (!this.host.matches(host)) return null
        if (portPart != null) {
            val port = portPart.toIntOrNull() ?: -1
            if (port !in 1..65535) return null
        }
        if (scheme != null) return typed
        // No scheme typed: local addresses get http, everything else https.
        val kind = WayKind.of("" + host)
        val ipv4 = (kind == WayKind.HOME || kind == WayKind.VPN) && host.all { it.isDigit() || it == '.' }
        val privateLan = host == "localhost" || host.endsWith(".local") ||
            host.endsWith("") || host.endsWith(".internal")
        val plain = ipv4 || privateLan
        return (if (plain) "http://" else "https://") + typed
    }
}
