package org.zalvotix.admin.ovh

import kotlinx.serialization.Serializable

/**
 * Fields with defaults are optional when decoding, so encodings that lack them still decode and
 * take those defaults.
 */
@Serializable
data class Catalogue(
    val subsidiary: String,
    val currency: String,        // what the catalogue is priced in
    val vatPct: Double,          // VAT for this subsidiary, percent
    val plans: List<Plan>,
    val fetchedAt: Long = 0,     // 0 when absent from the encoding
    // true when prices are the un-discounted list rate
    val listPrice: Boolean = false,
    // prepaid account credit, in [currency]; null when unknown or none
    val credit: Double? = null,
    // a box the account can see but this region doesn't carry, named in the panel
    val hiddenNote: String? = null,
)
