/*
 * Describes one network setup as an immutable serializable value.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Decoding requires id, privateKey, addresses and peers; each other property has a default, so
 * input may omit it.
 */
@Serializable
data class NetSpec(
    val id: String,
    val privateKey: String,
    val addresses: List<String>,
    val peers: List<NetPeerSpec>,
    val mtu: Int? = null,
    val dns: NetDnsSpec? = null,
    val fullTunnel: Boolean = false,
    val mullvad: NetMullvad? = null,
    val carries: NetCarries? = null,
    val name: String? = null,
    val serverId: String? = null,
)
