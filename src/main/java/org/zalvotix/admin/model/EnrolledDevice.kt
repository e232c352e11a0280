package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * A client device that enrolled with this admin.
 *
 * [id], [name] and [platform] are required; every other field falls back to
 * an empty value when absent and is left out of the encoded form while it
 * still holds that default.
 */
@Serializable
data class EnrolledDevice(
    val id: String,
    val name: String,
    val platform: String,
    val sshPublic: String = "",
    val sshFp: String = "",
    val at: Long = 0,
    val servers: List<String> = emptyList(),
    val sshChangedAt: Long = 0,
    val refreshRequestedAt: Long = 0,
    val refreshRequestedBy: String = ""
)
