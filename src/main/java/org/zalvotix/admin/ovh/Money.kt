/*
 * Formats an amount for display by rounding to whole cents, then putting a known symbol before the
 * number or the currency code after it.
 */
package org.zalvotix.admin.ovh

import kotlin.math.abs
import kotlin.math.roundToLong

/** An amount → a display string: "£3.50", "€3.50", "$3.50", else "3.50 AED". */
object Money {
    private val symbols = mapOf(
        "GBP" to "£", "EUR" to "€", "USD" to "$",
        "CAD" to "CA$", "AUD" to "A$", "INR" to "₹",
    )

    /** [amount] is in major units (euros/dollars/…). */
    fun format(amount: Double, currency: String): String {
        val cents = (amount * 100).roundToLong()
        // The sign is split off so that -3.05 gives -305 cents, then major 3 and padded minor 05,
        // shown as -3.05.
        val sign = if (cents < 0) "-" else ""
        val major = abs(cents) / 100
        val minor = (abs(cents) % 100).toString().padStart(2, '0')
        val sym = symbols[currency]
        return if (sym != null) "$sign$sym$major.$minor" else "$sign$major.$minor $currency"
    }
}
