package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/** One vault record. */
@Serializable
data class VaultRecord(
    val kind: String,
    val value: String,
    val label: String = "",
)
