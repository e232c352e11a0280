package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/** Plattform-neutrale Peer-Spezifikation. */
@Serializable
data class NetPeerSpec(
    val publicKey: String,
    val presharedKey: String? = null,
    val endpoint: String? = null,
    val allowedIps: List<String>,
    val keepalive: Int = 0,
)
