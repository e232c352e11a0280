package org.zalvotix.admin.alphavps

import org.zalvotix.admin.ovh.Place

/** A location the order form offers: its city and country, whether it has stock, and the label as read. */
data class AvLocation(
    val code: String,
    val city: String,
    val country: String,
    val inStock: Boolean,
    val raw: String,
) {
    fun toPlace(): Place = Place(code, city, country, inStock)
}
