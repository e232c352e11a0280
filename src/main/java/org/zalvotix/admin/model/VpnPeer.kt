/*
 * Serializable VPN peer record; platform defaults to empty and admin to false.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class VpnPeer(
    val name: String,
    val address: String,
    val publicKey: String,
    val platform: String = "",
    val admin: Boolean = false,
)
