package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Serializable. A missing `who` decodes as an empty string.
 */
@Serializable
data class VaultChange(
    val kind: String,
    val at:   String,
    val by:   String,   // one of the VaultControl.BY_* tokens
    val who:  String = "",
)
