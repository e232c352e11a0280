/*
 * Serializable record of four string lists and two flags; defaults let decoded input omit any
 * field.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class NetCarries(
    val known: Boolean = true,
    val network: List<String> = emptyList(),
    val own: List<String> = emptyList(),
    val suffixes: List<String> = emptyList(),
    val names: List<String> = emptyList(),
    val all: Boolean = false,
)
