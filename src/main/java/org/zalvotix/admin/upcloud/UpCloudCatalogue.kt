package org.zalvotix.admin.upcloud

import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/**
 * UpCloud's catalogue, shaped to render the same way
 * the OVH one does!
 */
object UpCloudCatalogue {

    const val CURRENCY = "EUR"
    const val BILLING =
        "Billed by the hour, never more than the monthly price."
    const val BILLING_DETAIL =
        "No contract. A switched-off server still counts until it is deleted. A small helper server runs for about 15 minutes while the disk is encrypted; it costs a few cents."

    /**
     * Country names keyed by the country code a zone id starts with.
     */
    private val countries = mapOf(
        "fi" to "Finland",
        "de" to "Germany",
        "nl" to "Netherlands",
        "sg" to "Singapore",
        "uk" to "United Kingdom",
        "us" to "United States",
        "pl" to "Poland",
        "es" to "Spain",
        "se" to "Sweden",
        "au" to "Australia",
        "dk" to "Denmark",
        "fr" to "France",
        "no" to "Norway",
    )

    fun countryName(zoneId: String): String {
        // "de-fra1" gives "de", so Germany. An id with no '-' is used whole.
        val code = zoneId.substringBefore('-').lowercase()
        // An unknown code is shown upper-cased, so "xx-abc1" gives "XX".
        return countries[code] ?: zoneId.substringBefore('-').uppercase()
    }

    /**
     * A zone's `description` is its city, sometimes followed by a sequence number such as `#2`.
     *
     * The number is dropped; if nothing is left, the zone id is used.
     */
    fun cityOf(z: UpCloudZone): String =
        z.description.replace(Regex("""\s*#\d+\s*$"""), "").ifBlank { z.id }

    /**
     * The place for a zone code, named after the zone's city and country.
     */
    fun placeOf(code: String, zones: List<UpCloudZone>): Place {
        // A code missing from [zones] still gets a place, with the upper-cased code as its city.
        val zone = zones.find { it.id == code }
        return Place(
            code = code,
            city = zone?.let(::cityOf) ?: code.uppercase(),
            country = countryName(code),
        )
    }

    fun planName(p: UpCloudPlan): String {
        return p.name
    }

    /**
     * Assemble the catalogue.
     *
     * [prices] is keyed `prices[zone][planName]`
     * A plan with no price is not offered, so the form never shows the host something undeployable
     */
    fun catalogue(
        plans: List<UpCloudPlan>,
        zones: List<UpCloudZone>,
        prices: Map<String, Map<String, Double>>,
        now: Long = 0L,
        account: UpCloudAccount? = null,
    ): Catalogue {
        // A plan over the account's core or memory limit is not offered.
        fun overLimit(p: UpCloudPlan): Boolean =
            (account?.coreLimit?.let { p.cores > it } == true) ||
                    (account?.memoryLimitMb?.let { p.memoryMb > it } == true)

        // Counted before the price check, so the note can count a plan that is over the limit even
        // if no zone prices it.
        val hidden = plans.count(::overLimit)
        val affordable = plans.filterNot(::overLimit)

        // Only zones listed in [zones] are checked, and prices for other zone ids are ignored.
        // Each pair holds a zone id and its price.
        val offered = affordable.mapNotNull { plan ->
            val inZones = zones.mapNotNull { z -> prices[z.id]?.get(plan.name)?.let { z.id to it } }
            if (inZones.isEmpty()) return@mapNotNull null
            // The cost shown is the cheapest zone's price, and perRegion is true when zones
            // differ. Memory rounds down, so 1536 MB gives ramGb 1.
            Plan(
                provider = "upcloud",
                code = plan.name,
                name = planName(plan),
                cpu = plan.cores,
                ramGb = plan.memoryMb / 1024,
                diskGb = plan.storageGb,
                baseMonthly = inZones.minOf { it.second },
                monthly = inZones.minOf { it.second },
                currency = CURRENCY,
                vatPct = 0.0,
                places = inZones.map { placeOf(it.first, zones) },
                fromPrice = inZones.map { it.second }.distinct().size > 1,
            )
        }

        // With coreLimit 8 and memoryLimitMb 16384 this reads "8 CPU and 16 GB". Memory rounds
        // down to whole GB.
        val limitNote = listOfNotNull(
            account?.coreLimit?.let { "$it CPU" },
            account?.memoryLimitMb?.let { "${it / 1024} GB" },
        ).joinToString(" and ")

        return Catalogue(
            subsidiary = "",
            currency = CURRENCY,
            vatPct = 0.0,
            plans = offered,
            fetchedAt = now,
            credit = account?.creditEuros,
            hiddenNote = if (hidden > 0) {
                "${
                    if (hidden == 1) "1 bigger plan is" else "$hidden bigger plans are"
                } hidden: over your account's limit of $limitNote."
            } else null,
        )
    }

    /**
     * The smallest plan the helper server can run on: at least 2 GB of memory, one core and 20 GB of disk.
     *
     * `null` only if [plans] holds no plan meeting the minimum
     */
    fun helperPlan(plans: List<UpCloudPlan>): UpCloudPlan? =
        plans
            .filter { it.memoryMb >= 2048 && it.cores >= 1 && it.storageGb >= 20 }
            .minWithOrNull(compareBy({ it.memoryMb }, { it.cores }))
}
