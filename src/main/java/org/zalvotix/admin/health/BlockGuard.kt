package org.zalvotix.admin.health

import org.zalvotix.admin.vpn.Cidr

/**
 * Saying no to an address stops a device from connecting, and a wrong guess is
 * worst when the device it stops is the one the person is holding. So the
 * button is hidden rather than offered.
 */
internal object BlockGuard {
    /** Address ranges that are very unlikely to be a person's public network. */
    private val PRIVATE: List<Cidr> =
        listOf(
            "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16",
            "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16",
        ).mapNotNull { Cidr.parse(it) }

    /**
     * Why this might be one of the person's own devices or the server's own
     * network, or null when it is safe to offer the button.
     * @param thisDevice the public address behind this one.
     * @param known      every public address the profiles have named for a device.
     * @param ranges     the CIDRs this server serves.
     */
    fun looksLikeYou(
        address: String,
        thisDevice: String?,
        known: Collection<String>,
        ranges: Collection<String>,
    ): String? {
        // Only the address is trimmed; entries in known and ranges are compared exactly as given.
        val a = address.trim()
        // This device is checked first so its more specific reason wins. A match in either
        // direction counts, so a range holding this device is caught too.
        if (thisDevice != null && covers(a, thisDevice)) {
            return "It is the address this device connects from."
        }
        if (known.any { covers(a, it) }) return "It is one of your devices."
        // Text that Cidr.parse cannot read skips both range checks and returns null.
        Cidr.parse(a)?.let { net ->
            if (ranges.any { (Cidr.parse(it)?.overlaps(net)) == true }) {
                return "It is inside this server's own network."
            }
            // Server ranges come first because they are often private as well, and the narrower
            // reason should win.
            if (PRIVATE.any { it.overlaps(net) }) {
                return "It is on a home, office or VPN network."
            }
        }
        return null
    }

    /**
     * Either side may contain the other, or both may be the same text with case ignored, so
     * "FE80::1" still matches "fe80::1".
     */
    private fun covers(block: String, guarded: String): Boolean =
        Blocks.covers(block, guarded) || Blocks.covers(guarded, block) ||
            block.equals(guarded, ignoreCase = true)
}
