package org.zalvotix.admin.vpn

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Public-edge addressing of the rig: its public v4/v6 addresses, the tunnel's v6 and VPN addresses, and the
 * mesh route domains. Absent keys decode as empty lists or null.
 */
@Serializable
data class PublicAddresses(
    val v4: List<String> = emptyList(),
    val v6: List<String> = emptyList(),
    val tunnelV6: String? = null,
    val vpnAddress: String? = null,
    val domains: List<String> = emptyList(),
)
