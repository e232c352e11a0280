/*
 * Serializable request holding a serverId string, empty by default, and a version v defaulting to
 * 1.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class LinkRequest(
    val serverId: String = "",
    val v: Int = 1,
)
