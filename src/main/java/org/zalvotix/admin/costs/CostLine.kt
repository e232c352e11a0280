package org.zalvotix.admin.costs

/**
 * One cost line in the fleet cost overview.
 *
 * amount is null when no amount is set. Normalized per-month and per-year
 * figures are computed here.
 */
data class CostLine(
    val key: String,
    val label: String,
    val kind: String,
    val amount: Double?,
    val currency: String,
    /** "month" and "year" are normalized; any other period is not */
    val period: String,
    val renews: String?,
    val daysLeft: Int?,
    val autoRenew: Boolean?,
    /** Detected line vs manual entry */
    val detected: Boolean,
    val note: String,
    val serverId: String? = null,
    val source: String? = null,
) {
    /** Per-month normalized amount, or null if there is nothing to normalize. */
    val monthly: Double?
        get() {
            // An unset amount yields null, never 0.0.
            val a = amount ?: return null
            // Period matching is exact and case-sensitive, so "Month" or "yearly" falls to null. A
            // yearly 120.0 gives 10.0 per month.
            return when (period) {
                "month" -> a
                "year" -> a / 12.0
                else -> null // no recurring monthly share
            }
        }

    /** Per-year normalized amount, or null for other periods / unset. */
    val yearly: Double?
        get() {
            val a = amount ?: return null
            // A monthly 15.0 gives 180.0 per year; other periods give null, not zero.
            return when (period) {
                "month" -> a * 12.0
                "year" -> a
                else -> null
            }
        }
}
