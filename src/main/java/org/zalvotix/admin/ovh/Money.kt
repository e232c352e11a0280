package org.zalvotix.admin.ovh

import kotlin.math.roundToLong

/** An amount → a display string: "£3.50", "€3.50", "$3.50", else "3.50 AED". */
object Money {
    private val symbols = mapOf(
        "GBP" to "£", "EUR" to "€", "USD" to "$",
        "CAD" to "CA$", "AUD" to "A$", "INR" to "₹",
    )

    /** [amount] is in major units (euros/dollars/…). */
    fun format(amount: Double, currency: String): String {
        // Round to whole cents first: 3.999 becomes 400 cents, printing 4.00.
        val cents = (amount * 100).roundToLong()
        val major = cents / 100
        val minor = (cents % 100).toString().padStart(2, '0')
        // Codes not in symbols go after the number instead.
        val sym = symbols[currency]
        return if (sym != null) "$sym$major.$minor" else "$major.$minor $currency"
    }
}
