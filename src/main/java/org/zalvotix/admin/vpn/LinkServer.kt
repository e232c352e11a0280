package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Um servidor listado para ligar o aparelho.
 */
@Serializable
data class LinkServer(
    val id: String,
    val name: String,
    val icon: String = "server",
    /** Já está nessa rede. */
    val onVpn: Boolean = false,
    val canAdd: Boolean = false,
    val serverId: String? = null,
)
