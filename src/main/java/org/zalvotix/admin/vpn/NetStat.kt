/*
 * Serializable status of one network whose handshake and traffic totals are computed from its
 * peers rather than stored.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class NetStat(
    val id: String,
    val up: Boolean = false,
    val error: String? = null,
    val found: String? = null,
    val since: Long = 0,
    val peers: List<PeerStat> = listOf(),
    val addresses: List<String> = listOf(),
    val connecting: Boolean = false,
    val features: List<String> = listOf(),
    val daita: DaitaStat? = null
) {
    /**
     * Latest peer handshake, for example peers at 5 and 9 give 9, or 0 with no peers.
     */
    val handshake: Long
        get() = peers.maxOfOrNull { peer -> peer.handshake } ?: 0

    /**
     * Sum of each peer's rx, which is 0 when peers is empty.
     */
    val rx: Long
        get() = peers.sumOf { peer -> peer.rx }

    val tx: Long
        get() = peers.sumOf { peer -> peer.tx }
}
