package org.zalvotix.admin.ovh

import kotlin.Pair

/**
 * OVH's own live quote for our unsigned cart. [withoutTax] is in the account
 * currency; [withTaxText] is OVH's own pre-formatted total (display only).
 * [contracts] are the contracts as (name, text) pairs to show the customer
 * before they sign.
 */
class CartPreview(
    val withoutTax: Double?,
    val withTax: Double?,
    val tax: Double?,
    val currency: String?,
    val withTaxText: String?,
    val contracts: List<Pair<String, String>>,
)
