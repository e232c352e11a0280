package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * A logged resize of server [serverId] from plan [from] to plan [target],
 * recorded at [at] together with its current [state].
 */
@Serializable
data class ResizeOrder(
    val serverId: String,
    val target: String,
    val from: String,
    val at: Long,
    val state: String,
)
