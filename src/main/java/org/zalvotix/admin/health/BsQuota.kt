package org.zalvotix.admin.health

/** The backup quota. */
data class BsQuota(
    val limitBytes: Long?,
    val usedBytes: Long?,
    val state: String,
    val held: Boolean,
)
