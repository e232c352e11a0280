package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * A login kept in the vault. [hasCode] flags whether this entry has a code.
 */
@Serializable
data class VaultWebLogin(
    val id: String,
    val name: String = "",
    val username: String = "",
    val password: String = "",
    val hasCode: Boolean = false,
)
