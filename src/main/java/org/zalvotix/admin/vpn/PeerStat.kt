/*
 * One peer's reported statistics; every field has a default, so absent values decode as empty,
 * null or zero.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class PeerStat(
    val publicKey: String = "",
    val endpoint: String? = null,
    val handshake: Long = 0L,
    val rx: Long = 0L,
    val tx: Long = 0L,
    val allowed: List<String> = emptyList(),
)
