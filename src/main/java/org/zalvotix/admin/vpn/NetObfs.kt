package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/** An obfuscation transport; both fields are required. */
@Serializable
data class NetObfs(
    val kind: String,
    val addr: String,
)
