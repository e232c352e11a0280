package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * A server entry kept in the vault, reachable at [address] on [port].
 */
@Serializable
data class VaultServer(
    val id: String,
    val name: String = "",
    val address: String = "",
    val port: Int = 22,
    /** Known host keys for this server. */
    val hostKeys: List<String> = emptyList(),
    val onConnector: Boolean = false,
)
