package org.zalvotix.admin.vpn

object PeerChecks {
    /** A `host:port` endpoint (hostname, IPv4 address or bracketed IPv6 literal). */
    private val ENDPOINT = Regex("(?:[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?|\\[[0-9A-Fa-f:]{2,39}\\]):[0-9]{1,5}")

    /**
     * A null endpoint is allowed. The regex caps the port at five digits, so toInt cannot
     * overflow, and the range check then rejects 0 and 65536 to 99999. The last colon is always
     * the port separator, even after a bracketed IPv6 literal.
     */
    fun endpoint(e: String?) = e == null || (
        ENDPOINT.matches(e) && e.substringAfterLast(':').toInt().let { it in 1..65535 }
    )

    /**
     * AllowedIPs must be one to four comma-separated IPv4 CIDRs, each /16 or
     * narrower. A single rejected entry makes the whole list invalid.
     */
    fun allowed(list: String): Boolean {
        // split never returns an empty list. An empty input becomes one blank entry, which must
        // still pass Cidr.parse.
        val parts = list.split(',').map { it.trim() }
        return parts.isNotEmpty() && parts.size <= 4 && parts.all {
            // A higher prefix length is narrower: bits 24 passes, bits 8 fails.
            Cidr.parse(it)?.let { c -> IpAddr4.looksV4(it) && c.bits >= 16 } == true
        }
    }

    /**
     * Syntax-checks this one device, returning a copy safe to import or null.
     *
     * Fail-closed rather than fix-up: a bad device is refused outright rather than
     * imported with silently-cleaned-up fields.
     */
    fun checked(p: DevicePeer): DevicePeer? {
        // Control characters in any field, or whitespace in the address, refuse the device.
        if (
            listOf(p.address, p.allowedIps, p.remoteName,
                p.serverPublicKey, p.endpoint ?: "", p.lanEndpoint ?: "")
                .any { s -> s.any { it.isISOControl() } } ||
            p.address.any { it.isWhitespace() }
        ) return null
        // A keepalive of 0 is accepted. A null mtu is accepted; any other mtu must be 576 to 9000.
        if (
            !Wg.validName(p.remoteName) ||
            !Wg.validKey(p.serverPublicKey) ||
            !endpoint(p.endpoint) || !endpoint(p.lanEndpoint) ||
            Cidr.parse(p.address).let { it == null || !IpAddr4.looksV4(p.address) } ||
            !allowed(p.allowedIps) ||
            p.keepalive !in 0..600 ||
            (p.mtu != null && p.mtu !in 576..9000)
        ) return null
        // A malformed activation card is nulled, not refused.
        return p.copy(
            card = p.card?.takeIf { it.matches(Regex("LPDEV1\\.[A-Za-z0-9_-]{10,600}")) },
        )
    }

    /** Drops control characters and keeps at most 80 characters. */
    fun oneLine(s: String) = s.filterNot(Char::isISOControl).take(80)
}
