package org.zalvotix.admin.vpn

/**
 * Turns the tunnel networks, the rig's public addresses and the peer's own networks into the allowed
 * routes and search domains for a peer. Works on string prefixes only.
 */
internal object SplitTunnel {

    // Upper bound on the search domains returned by [domains].
    internal const val MAX_DOMAINS = 16

    private val DEFAULTS = setOf("0.0.0.0/0", "::/0")

    private val DOMAIN = Regex("")

    /** True for a route that covers the whole internet (the "route everything through the VPN" case). */
    internal fun isDefaultRoute(r: String): Boolean = r.trim() in DEFAULTS

    /**
     * The allowed routes for a peer: the tunnel CIDRs without default routes, plus a /32 for each public v4
     * address and a /128 for each public v6 address when the tunnel carries v6. Without public addresses,
     * the valid v4 networks of [own] are added instead. Order preserved, deduped.
     */
    fun routes(tunnel: List<String>, pub: PublicAddresses?, own: List<String> = emptyList()): List<String> = rawRoutes(tunnel, pub, own)

    /** The host of a `host:port` (or bracketed-v6 `[host]:port`) string, lowercased; null when empty. */
    fun endpointHost(e: String?): String? {
        var s = e?.trim().orEmpty()
        if (s.isEmpty()) return null
        s = if (s.startsWith("[")) {
            s.substringAfter('[').substringBefore(']')
        } else {
            if (s.count { it == ':' } <= 1) s.substringBeforeLast(':', s) else s
        }
        return s.lowercase().ifEmpty { null }
    }

    private fun rawRoutes(tunnel: List<String>, pub: PublicAddresses?, own: List<String>): List<String> {
        val base = tunnel.map { it.trim() }.filter { it.isNotEmpty() && !isDefaultRoute(it) }
        if (pub == null) {
            // Without public addresses, fall back to the peer's own valid v4 networks.
            val fb = own.map { it.trim() }
                .filter { valid(it) && !isDefaultRoute(it) && !it.contains(':') }
            return (base + fb).distinct()
        }
        // Public v4 addresses as /32s; v6 as /128s only when the tunnel carries v6.
        val pub4 = pub.v4.mapNotNull { host(it, v6 = false) }.map { "$it/32" }
        val pub6 = if (pub.tunnelV6 != null) pub.v6.mapNotNull { host(it, v6 = true) }.map { "$it/128" } else emptyList()
        return (base + pub4 + pub6).distinct()
    }

    /** Full-internet routes (both families). */
    fun allInternet(): List<String> = listOf("0.0.0.0/0", "::/0")

    // True when the route parses as a prefix.
    private fun valid(route: String): Boolean =
        org.zalvotix.admin.vpn.Prefix.parse(route) != null

    private fun host(a: String, v6: Boolean): String? {
        val addr = a.trim().substringBefore('/')
        // Must parse as the requested family, then comes back unchanged rather than canonicalized.
        val parsed = org.zalvotix.admin.vpn.Prefix.parse(addr + if (v6) "/128" else "/32") ?: return null
        return if (parsed.v6 == v6) addr else null
    }

    /**
     * The tunnel's DNS suffixes and names as search domains: lowercased, validated ([DOMAIN]), deduped and
     * bounded to [MAX_DOMAINS]. Empty when there is no scope.
     */
    fun domains(scope: DnsScope?): List<String> {
        if (scope == null) return emptyList()
        val own = scope.suffixes + scope.names
        return own
            .map { it.trim().lowercase() }
            .filter { it.length <= 253 && DOMAIN.matches(it) }
            .distinct()
            .take(MAX_DOMAINS)
    }

    /** True when [name] is one of [domains] or a subdomain of one (`a.rp` under `rp`). */
    fun matches(name: String, domains: List<String>): Boolean {
        val n = name.trim().lowercase()
        return domains.any { n == it || n.endsWith(".$it") }
    }
}
