package org.zalvotix.admin.domains

/** Availability and prices of one domain; [orderable] tells whether it can be bought. */
class DomainOffer(val domain: String, val orderable: Boolean,
    val firstYear: Double?, val renewal: Double?, val currency: String, val reason: String? = null)
