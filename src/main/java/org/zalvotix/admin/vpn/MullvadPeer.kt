/*
 * Carries one Mullvad peer's key, endpoint and tunnel addresses as a serializable value.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Decoding fills absent optional fields from their defaults.
 */
@Serializable
data class MullvadPeer(
    val publicKey: String,
    val endpoint: String,
    val address4: String,
    val address6: String? = null,
    val relay: String = "",
    val dns: String = "10.64.0.1",  // Mullvad in-tunnel DNS
)
