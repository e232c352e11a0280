package org.zalvotix.admin.alphavps

/**
 * One purchasable plan.
 */
data class StorePlan(
    val group: String,
    val path: String,
    val pid: String,
    val name: String,
    val monthly: Double,
    val annually: Double?,
    val currency: String,
    val cpu: Int,
    val ramGb: Int,
    val diskGb: Int,
    val spec: String,
)
