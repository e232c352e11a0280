package org.zalvotix.admin.provider

/**
 * What moving from the current size [now] to [option] costs.
 */
class ResizeQuote(
    val option: ResizeOption,
    val now: ResizeOption?,
    val currency: String,

    /** The amount charged right away for the move, when it is known. */
    val chargeNow: Double?,

    /** A written description of the charge, or null when there is none. */
    val chargeText: String?,

    /** Label/value pairs describing the contract terms. */
    val contracts: List<Pair<String, String>>,

    /** Set when the price could not be worked out, with the reason. */
    val note: String? = null,
)
