package org.zalvotix.admin.vpn

/**
 * A standard wg-quick `wg0.conf`, read into the device's own key and addresses (the interface), DNS, MTU, and the
 * peers (each with its own public key and allowed-ips).
 */
class WgConfFile(
    val privateKey: String?,           // [Interface].PrivateKey, validated; null when missing or invalid
    val addresses: List<String>,       // [Interface].Address — the device's OWN addresses
    val dns: List<String>,             // [Interface].DNS, comma-split
    val mtu: Int?,                     // [Interface].MTU
    val peers: List<NetPeerSpec>,      // each [Peer]: its OWN public key + allowed-ips, optional Endpoint
) {
    /** Does any peer route everything (0.0.0.0/0 or ::/0)? */
    val fullTunnel: Boolean
        get() = peers.any { p -> p.allowedIps.any { it.trim() == "0.0.0.0/0" || it.trim() == "::/0" } }

    companion object {
        /** Parse a wg-quick conf; null if there's no usable [Peer] or no address. */
        fun parse(text: String): WgConfFile? {
            var priv: String? = null
            val addrs = mutableListOf<String>(); val dns = mutableListOf<String>()
            var mtu: Int? = null
            val peers = mutableListOf<NetPeerSpec>()
            var section = ""; var cur: MutableMap<String, String>? = null
            // a peer without a public key is not added and stays current
            fun flush() { val p = cur ?: return
                val pub = p["publickey"] ?: return
                peers += NetPeerSpec(
                    publicKey = pub, presharedKey = p["presharedkey"], endpoint = p["endpoint"],
                    allowedIps = (p["allowedips"] ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() },
                    keepalive = p["persistentkeepalive"]?.toIntOrNull() ?: 0,
                )
                cur = null
            }
            text.lines().forEach { line ->
                val t = line.substringBefore('#').trim(); if (t.isEmpty()) return@forEach
                if (t.startsWith("[")) { flush(); section = t.lowercase(); if (section == "[peer]") cur = HashMap(); return@forEach }
                val key = t.substringBefore('=').trim().lowercase(); val v = t.substringAfter('=', "").trim()
                when (section) {
                    "[interface]" -> when (key) {
                        "privatekey" -> priv = v
                        "address" -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { addrs += it }
                        "dns" -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { dns += it }
                        "mtu" -> mtu = v.toIntOrNull()
                    }
                    "[peer]" -> cur?.let { it[key] = if (key == "allowedips" && it[key] != null) "${it[key]}," + v else v }
                }
            }
            flush()
            if (peers.isEmpty() || addrs.isEmpty()) return null
            val key = priv?.takeIf { Wg.validKey(it) }   // a wrong/missing device key yields null
            return WgConfFile(key, addrs, dns, mtu, peers)
        }
    }
}
