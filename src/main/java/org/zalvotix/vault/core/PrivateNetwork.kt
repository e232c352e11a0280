@file:JvmName("ItemTextKt")

package org.zalvotix.vault.core

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Whether the address and this machine share the CGNAT range 100.64.0.0/10.
 *
 * `null` when the address itself is outside that range; otherwise whether
 * any of the local addresses is inside it.
 *
 * @param locals addresses from the OS; injected, so this runs without a network.
 */
fun onSamePrivateNetwork(address: String, locals: List<String> = localAddresses()): Boolean? {
    fun inVpn(ip: String): Boolean {
        // Non-numeric parts are dropped, so "100.x.1.2" has three octets and is not in range.
        val o = ip.split('.').mapNotNull { it.toIntOrNull() }
        if (o.size != 4) return false
        // In /10 the second octet spans 64 to 127.
        return o[0] == 100 && o[1] in 64..127
    }

    return if (!inVpn(address)) null else locals.any { inVpn(it) }
}

/** The IPv4 addresses of the interfaces that are up; empty when they cannot be read. */
fun localAddresses(): List<String> = try {
    NetworkInterface.getNetworkInterfaces().toList()
        .filter { runCatching { it.isUp }.getOrDefault(false) }
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .mapNotNull { it.hostAddress }
} catch (e: Exception) {
    emptyList()
}
