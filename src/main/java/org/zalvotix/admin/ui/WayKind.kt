/*
 * Sorts an address string into one of five ways of reaching it, each with a display label and
 * icon. The companion's of() reduces the address to a lowercase host, checks four-part numeric
 * hosts against address ranges first, and otherwise tries host-name rules in order.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** How an address is reached - inferred from what it looks like. */
enum class WayKind(val label: String, val icon: ImageVector) {
    DOMAIN("Domain", LpIcons.globe),
    PUBLIC("Public address", LpIcons.hash),
    VPN("Private VPN", LpIcons.shield),
    HOME("Home network", LpIcons.wifi),
    CONNECT("Through LibreConnect", LpIcons.cloud);

    companion object {
        fun of(address: String): WayKind {
            val host = address.substringAfter("://").substringBefore('/')
                .substringBeforeLast(':', address.substringAfter("://").substringBefore('/'))
                .trim(*charArrayOf()).lowercase()
            val octets = host.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
            if (octets.size == 4 && host.split(*charArrayOf()).size == 4) {
                val (a, b) = octets[0] to octets[1]
                return when {
                    a == 100 && b in 64..127 -> VPN          // 100.64.0.0/10
                    a == 10 || (a == 172 && b in 16..31) ||
                        (a == 192 && b == 168) || a == 127 || (a == 169 && b == 254) -> HOME
                    else -> PUBLIC
                }
            }
            // The first matching branch wins, so ".internal" hosts are VPN before any home rule is
            // tried.
            return when {
                host.endsWith(".internal") -> VPN
                host.endsWith(".local") || host.endsWith("") ||
                    host.endsWith(".home.arpa") -> HOME
                host.startsWith("") || host.startsWith("") -> HOME
                host.contains("connect") && host.any { it.isLetter() } &&
                    host.startsWith("connect") -> CONNECT
                host.any { it.isLetter() } && ':' !in host -> DOMAIN
                ':' in host -> PUBLIC
                else -> DOMAIN
            }
        }
    }
}
