package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * Where a backup can be put back later: the kind of connection, its position
 * in that list, and the connection details.
 */
@Serializable
data class RestorePlace(
    val kind: String,
    val index: Int = -1,
    val name: String = "",
    val host: String = "",
    val port: String = "",
    val user: String = "",
    val path: String = "",
    /** 0 = none. */
    val boxId: Long = 0,
    /** 0 = none. */
    val subId: Long = 0
)
