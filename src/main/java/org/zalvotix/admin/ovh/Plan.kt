package org.zalvotix.admin.ovh

import kotlinx.serialization.Serializable

/**
 * A purchasable product offer.
 *
 * @property provider      backend identifier.
 * @property code          stable plan identifier.
 * @property baseMonthly   base monthly price.
 * @property monthly       monthly price before VAT; see [monthlyWithVat].
 * @property places        datacentres the plan is offered in.
 * @property required, pricingMode, duration
 *                         provider-specific ordering details.
 * @property hasDebian13   whether a Debian 13 image is available for the plan.
 * @property fromPrice     true when [monthly] is an estimate rather than an
 *                         exact figure.
 */
@Serializable
data class Plan(
    val provider: String,
    val code: String,
    val name: String,
    val cpu: Int,
    val ramGb: Int,
    val diskGb: Int,
    val baseMonthly: Double,
    val monthly: Double,
    val currency: String,
    val vatPct: Double,
    val places: List<Place>,
    val required: List<PlanOption> = emptyList(),
    val pricingMode: String = "default",
    val duration: String = "P1M",
    val hasDebian13: Boolean = false,
    val fromPrice: Boolean = false,
) {
    /** Whether the plan has at least [MIN_RAM_GB] of RAM. */
    val fits: Boolean get() = ramGb >= MIN_RAM_GB

    /**
     * Monthly price with VAT added. vatPct is a percentage, not a fraction, so 10.0 at 20.0 gives
     * 12.0. A vatPct of 0 leaves monthly unchanged, and when fromPrice is set this figure is an
     * estimate too.
     */
    val monthlyWithVat: Double get() = monthly * (1 + vatPct / 100.0)

    companion object {
        /** Minimum RAM, in GB, for a plan to fit. */
        const val MIN_RAM_GB = 2
    }
}
