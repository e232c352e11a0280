package org.zalvotix.admin.upcloud

/**
 * Account figures from UpCloud.
 *
 * [credits] is in cents; [creditEuros] converts.
 */
data class UpCloudAccount(
    val username: String,
    val credits: Double?,
    val coreLimit: Int? = null,
    val memoryLimitMb: Int? = null,
) {
    /**
     * For example, 1250.0 credits gives 12.5; null stays null.
     */
    val creditEuros: Double? get() = credits?.div(100.0)
}
