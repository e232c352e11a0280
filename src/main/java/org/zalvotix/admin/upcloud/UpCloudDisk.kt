package org.zalvotix.admin.upcloud

/**
 * One disk of a server.
 */
data class UpCloudDisk(
    val address: String,
    val storage: String,
    val sizeGb: Int,
    val type: String,
    val boot: Boolean,
)
