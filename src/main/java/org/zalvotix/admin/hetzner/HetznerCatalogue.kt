package org.zalvotix.admin.hetzner

import kotlin.math.round
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/**
 * What Hetzner sells, as a [Catalogue].
 *
 * Every plan carries the net figure Hetzner quotes and the VAT rate worked out
 * from its gross figure.
 */
object HetznerCatalogue {

    const val CURRENCY = "EUR"
    const val BILLING = "Billed by the hour, never more than the monthly price."

    const val BILLING_DETAIL =
        "No contract. A switched-off server still counts until it is deleted."

    /** Country codes Hetzner uses to English names, for the places a server can run. */
    private val countries = mapOf(
        "DE" to "Germany",
        "FI" to "Finland",
        "US" to "United States",
        "SG" to "Singapore",
        "GB" to "United Kingdom",
        "FR" to "France",
        "NL" to "Netherlands",
        "AT" to "Austria",
        "CH" to "Switzerland",
        "IE" to "Ireland",
        "PL" to "Poland",
        "JP" to "Japan",
        "AU" to "Australia",
        "IN" to "India",
    )

    /**
     * Lookup ignores case, and an unknown code comes back unchanged.
     */
    fun countryName(code: String): String = countries[code.uppercase()] ?: code

    /** The datacentre's city, taken from Hetzner's own answer rather than written by hand. */
    fun placeOf(code: String, locations: List<HetznerLocation>): Place {
        // A code with no matching location falls back to the code itself, uppercased for the city.
        val location = locations.firstOrNull { it.name == code }
        val city = location?.city?.takeIf { it.isNotBlank() } ?: code.uppercase()
        val country = location?.country?.takeIf { it.isNotBlank() }?.let { countryName(it) } ?: code
        return Place(code, city, country)
    }

    fun planName(t: HetznerType): String = t.name.uppercase()

    /**
     * Smallest price wins when the same machine is offered at different rates in
     * different places.
     *
     * Every server is included, with the places it could be bought from listed
     * beside it.
     */
    fun catalogue(
        types: List<HetznerType>,
        locations: List<HetznerLocation>,
        now: Long = 0,
    ): Catalogue {
        // Each type needs at least one price, or the cheapest-price lookup throws.
        val plans = types.map { type ->
            val price = type.prices.values.minByOrNull { it.net }!!
            // VAT as a percentage to one decimal: net 4.00 and gross 4.76 give 4.76/4.00 - 1 =
            // 0.19, times 1000 rounds to 190, so 19.0. A zero net price yields 0.0 rather than
            // dividing by zero.
            val vatPct = if (price.net > 0) round((price.gross / price.net - 1.0) * 1000) / 10.0 else 0.0
            Plan(
                provider = "hetzner-cloud",
                code = type.name,
                name = planName(type),
                cpu = type.cores,
                ramGb = type.memoryGb.toInt(),
                diskGb = type.diskGb,
                baseMonthly = price.net,
                monthly = price.net,
                currency = CURRENCY,
                vatPct = vatPct,
                places = type.prices.keys.map { placeOf(it, locations) },
                // The net price differs between the places the plan is sold in.
                fromPrice = type.prices.values.map { it.net }.distinct().size > 1,
            )
        }
        // The catalogue's VAT rate is the first plan's, and 0.0 when there are no plans.
        return Catalogue(
            subsidiary = "",
            currency = CURRENCY,
            vatPct = plans.firstOrNull()?.vatPct ?: 0.0,
            plans = plans,
            fetchedAt = now,
        )
    }
}
