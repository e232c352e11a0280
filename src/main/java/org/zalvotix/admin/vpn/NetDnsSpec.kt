/*
 * Serializable record of two string lists and one flag; absent fields decode to defaults.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class NetDnsSpec(
    val servers: List<String> = emptyList(),
    val domains: List<String> = emptyList(),
    val all: Boolean = false,
)
