package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/** One DAITA measurement snapshot. */
@Serializable
data class DaitaStat(
    val machines: Int = 0,
    val decoyPackets: Long = 0,
    val decoyBytes: Long = 0,
    val decoyReceived: Long = 0,
    val delayed: Long = 0,
)
