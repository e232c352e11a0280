package org.zalvotix.admin.njalla

/**
 * A VPS offer with its availability, status and price.
 */
class NjallaOffer(val name: String, val available: Boolean, val status: String, val price: Double?)
