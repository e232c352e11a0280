package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/*
 * The desired state of the connections.
 */
@Serializable
data class ApplyRequest(
    val v: Int = 1,
    val nets: List<NetSpec> = emptyList(),
    val upstream: List<String> = emptyList(),
    // What each connection carries, keyed by name.
    val info: Map<String, NetInfo> = emptyMap(),
    // The switches that are on.
    val on: List<String> = emptyList(),
    val edition: EditionInfo? = null
)
