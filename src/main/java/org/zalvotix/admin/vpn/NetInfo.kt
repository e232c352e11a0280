/*
 * Serializable record with a title; mode and kind take their defaults when missing from decoded
 * input.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class NetInfo(
    val title: String,
    val mode: String = "AUTO",
    val kind: String = "config",
)
