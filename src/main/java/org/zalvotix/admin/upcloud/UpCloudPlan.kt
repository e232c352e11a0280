package org.zalvotix.admin.upcloud

/**
 * A server plan UpCloud offers.
 */
data class UpCloudPlan(
    val name: String,
    val cores: Int,
    val memoryMb: Int,
    val storageGb: Int,
    val tier: String,
)
