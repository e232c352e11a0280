package org.zalvotix.admin.vpn

object WgConfig {
    /** The device's wg-quick config: one interface, one [Peer] per server peer, plus Mullvad's when present.
     *  home: servers whose LAN is reachable here, so their LAN endpoint is preferred. */
    fun build(
        d: VpnDevice, privateKey: String, servers: Map<String, String>,
        home: Set<String> = emptySet(), dns: String? = null
    ): String {
        // each peer's device address as a /32, without duplicates
        val addrs = d.peers.map { "${it.address}/32" }.distinct()
        // Mullvad's addresses join the interface's
        val addressLine = (addrs + (d.mullvad?.let { listOfNotNull(it.address4, it.address6) }.orEmpty())).joinToString(", ")
        // one wg-quick file = one interface, so one MTU: the smallest carried
        val mtu = d.peers.mapNotNull { it.mtu }.minOrNull()
        val b = StringBuilder()
        val name = PeerChecks.oneLine(d.name)  // free-typed → ONE line, or it corrupts the [Interface] block
        val tag = d.deviceId?.let { "# lp-device: ${it}\n" } ?: ""
        b.appendLine("[Interface]"); b.appendLine("# ZalvoTix device $name"); b.append(tag)
        b.appendLine("PrivateKey = $privateKey"); b.appendLine("Address = $addressLine")
        (dns ?: d.mullvad?.dns)?.let { b.appendLine("DNS = $it") }
        mtu?.let { b.appendLine("MTU = $it") }
        d.peers.forEach { p ->
            val ep = if (p.serverId in home) (p.lanEndpoint ?: p.endpoint) else (p.endpoint ?: p.lanEndpoint)
            b.appendLine()
            b.appendLine("[Peer]")
            b.appendLine("# ${PeerChecks.oneLine(servers[p.serverId] ?: p.serverId)}")  // the display name, as provided
            b.appendLine("PublicKey = ${p.serverPublicKey}")
            ep?.let { b.appendLine("Endpoint = $it") }
            b.appendLine("AllowedIPs = ${p.allowedIps}")
            b.appendLine("PersistentKeepalive = ${p.keepalive}")
        }
        d.mullvad?.let {
            b.appendLine()
            b.appendLine("[Peer]")
            b.appendLine("# Mullvad ${it.relay}")
            b.appendLine("PublicKey = ${it.publicKey}")
            b.appendLine("Endpoint = ${it.endpoint}")
            b.appendLine("AllowedIPs = 0.0.0.0/0, ::/0")
            b.appendLine("PersistentKeepalive = 25")
        }
        return b.toString()
    }

    /** Pairs of peers whose prefixes overlap, each named for the user. */
    fun overlaps(d: VpnDevice, names: Map<String, String>): List<String> {
        val out = mutableListOf<String>()
        // a peer's allowed-ips, or its address when those don't parse
        val parts = d.peers.map { it to (Cidr.parse(it.allowedIps) ?: Cidr.parse(it.address)) }
        for (i in parts.indices) for (j in i + 1 until parts.size) {
            val (a, prefA) = parts[i]; val (b, prefB) = parts[j]
            if (prefA == null || prefB == null) continue
            if (prefA.overlaps(prefB)) {
                val na = names[a.serverId] ?: a.serverId; val nb = names[b.serverId] ?: b.serverId
                out += "$na and $nb use the same private addresses ($prefA), so the device can't tell them apart. " +
                    "Move one with \"security vpn renumber\" on that server."
            }
        }
        return out
    }
}
