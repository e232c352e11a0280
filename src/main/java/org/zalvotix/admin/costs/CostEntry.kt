package org.zalvotix.admin.costs

import kotlinx.serialization.Serializable

/**
 * A manually-tracked cost line.
 *
 * amount is null when unset; period defaults to "month".
 */
@Serializable
data class CostEntry(
    val key: String,
    val label: String = "",
    val kind: String = "other",
    val amount: Double? = null,
    val currency: String = "EUR",
    val period: String = "month",
    val renews: String? = null,
    val autoRenew: Boolean? = null,
    val note: String = "",
    val serverId: String? = null,
)
