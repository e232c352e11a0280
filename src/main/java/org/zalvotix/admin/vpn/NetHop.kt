/*
 * Pairs a public key with an endpoint string, serializable through kotlinx.serialization.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class NetHop(
    val publicKey: String,
    val endpoint: String
)
