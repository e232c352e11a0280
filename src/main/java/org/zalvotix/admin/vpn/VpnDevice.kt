/*
 * Serializable record of one VPN device: its public key, peers, an optional Mullvad peer, pending
 * revocations and refresh-request markers.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Only id, name and publicKey lack defaults, so decoding input that omits the other fields gives
 * zero, empty, null or "other".
 */
@Serializable
data class VpnDevice(
    val id: String,
    val name: String,
    val platform: String = "other",
    val publicKey: String,
    val createdAt: Long = 0,
    val peers: List<DevicePeer> = emptyList(),
    val mullvad: MullvadPeer? = null,
    val revokePending: List<String> = emptyList(),
    val keyChangedAt: Long = 0,
    val refreshRequestedAt: Long = 0,
    val refreshRequestedBy: String = "",
    val deviceId: String? = null,
)
