package org.zalvotix.admin.provider

import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/**
 * A price you can show a person.
 *
 * [exact] is true when [withTax] is a real quote and false when it is a guess.
 * That flag has to follow the amount everywhere it is shown.
 */
class Quote(
    val provider: ProviderType,
    val cartId: String,
    val plan: Plan,
    val place: Place,
    /** Currency code it was priced in. */
    val currency: String,
    val withoutTax: Double,
    /** VAT included. */
    val withTax: Double,
    val withTaxText: String?,
    val contracts: List<Pair<String, String>>,
    val exact: Boolean = true,
    val note: String? = null,
    /** The price repeats every hour, not every month. */
    val hourly: Boolean = false,
)
