package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/** Draft setup answers. */
@Serializable
data class SetupDraft(
    val path: String?,
    val stack: List<String>,
    val provider: String,
    val domain: String,
    val dns: String?,
    val move: Boolean,
    val at: Long,
)
