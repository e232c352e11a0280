package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/** Connection settings for the unlock SSH entry. */
@Serializable
data class Unlock(
    val alias: String? = null,
    val host: String? = null,
    val port: Int = 2222,
    val user: String = "root",
)
