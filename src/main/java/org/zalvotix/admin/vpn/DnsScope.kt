/*
 * Serializable DNS settings: an optional resolver plus suffix and name lists, defaulting empty.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class DnsScope(
    val resolver: String? = null,
    val suffixes: List<String> = emptyList(),
    val names: List<String> = emptyList()
)
