package org.zalvotix.admin.ovh

import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Platform

/**
 *  OVH's public VPS price list, fetched per subsidiary and cached for a day.
 */
object OvhCatalogue {

    /** The OVH subsidiaries whose price lists are used. */
    val subsidiaries = listOf("GB", "IE", "FR", "DE", "ES", "IT", "NL", "PL", "PT")

    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    const val DAY_MS = 86_400_000L

    // Datacentre codes as they appear in the catalogue, with where they are.
    private val places = mapOf(
        "UK" to Place("UK", "London", "United Kingdom"),
        "DE" to Place("DE", "Frankfurt", "Germany"),
        "GRA" to Place("GRA", "Gravelines", "France"),
        "SBG" to Place("SBG", "Strasbourg", "France"),
        "EU-WEST-RBX" to Place("EU-WEST-RBX", "Roubaix", "France"),
        "EU-SOUTH-MIL" to Place("EU-SOUTH-MIL", "Milan", "Italy"),
        "WAW" to Place("WAW", "Warsaw", "Poland"),
        "BHS" to Place("BHS", "Beauharnois", "Canada"),
        "SGP" to Place("SGP", "Singapore", "Singapore"),
        "SYD" to Place("SYD", "Sydney", "Australia"),
        "YNM" to Place("YNM", "Mumbai", "India"),
        "EU-WEST-LZ-AMS" to Place("EU-WEST-LZ-AMS", "Amsterdam", "Netherlands"),
        "EU-WEST-LZ-BRU" to Place("EU-WEST-LZ-BRU", "Brussels", "Belgium"),
        "EU-WEST-LZ-MRS" to Place("EU-WEST-LZ-MRS", "Marseille", "France"),
        "EU-WEST-LZ-VIE" to Place("EU-WEST-LZ-VIE", "Vienna", "Austria"),
        "EU-WEST-LZ-ZRH" to Place("EU-WEST-LZ-ZRH", "Zurich", "Switzerland"),
        "EU-CENTRAL-LZ-PRG" to Place("EU-CENTRAL-LZ-PRG", "Prague", "Czechia"),
        "EU-SOUTH-LZ-MAD" to Place("EU-SOUTH-LZ-MAD", "Madrid", "Spain"),
    )

    /** The known place for a datacentre code, or one named after the code itself. */
    fun place(code: String): Place = places[code] ?: Place(code, code, "")

    /** Map a locale such as en_GB.UTF-8 onto an OVH subsidiary; anything unknown gets GB.
     *  Austria, Switzerland and Luxembourg map to Germany; Belgium to France. */
    fun subsidiaryFor(locale: String): String =
        when (locale.substringAfter('_', "").substringBefore('.').substringBefore('@')
            .uppercase(Locale.ROOT)) {
            in subsidiaries -> locale.substringAfter('_').substringBefore('.').substringBefore('@')
                .uppercase(Locale.ROOT)
            "AT", "CH", "LU" -> "DE"
            "BE" -> "FR"
            else -> "GB"
        }

    fun url(subsidiary: String): String =
        "${Ovh.api("eu")}/order/catalog/public/vps?ovhSubsidiary=$subsidiary"

    // Catalogue prices are integers in units of 10^-8 of the currency.
    private fun micro(v: JsonElement?): Double? = num(v)?.let { it / 1e8 }

    /**
     * Takes the first pricing whose capacities include "renew", in the given mode, billed every
     * single interval. A missing mode counts as "default" and a missing interval as 1. Returns
     * (price, tax) in currency units, or null when no pricing qualifies or it has no price.
     */
    private fun monthly(pricings: JsonArray?, mode: String = "default"): Pair<Double, Double>? =
        (pricings ?: JsonArray(emptyList())).mapNotNull { el ->
            val p = el.obj() ?: return@mapNotNull null
            val returnable = p["capacities"].arr().orEmpty().any { it.text() == "renew" }
            if (!returnable) return@mapNotNull null
            if ((p.str("mode") ?: "default") != mode) return@mapNotNull null
            if ((p.int("interval") ?: 1) != 1) return@mapNotNull null
            p
        }.firstOrNull()?.let { p ->
            val ex = micro(p["price"]) ?: return@let null
            ex to (micro(p["tax"]) ?: 0.0)
        }

    /**
     * With the default now of 0, fetchedAt is 0, so load treats any result cached from this call
     * as older than a day and refetches it.
     */
    fun parse(json: String, subsidiary: String, now: Long = 0): Catalogue {
        // Malformed JSON throws from parseToJsonElement; valid JSON that is not an object throws
        // IllegalStateException.
        val root = Json.parseToJsonElement(json).obj() ?: error("The catalogue was not what was expected")

        val locale = root["locale"].obj()
        // Without a locale block, prices are taken as EUR with a tax rate of 0.
        val currency = locale?.str("currencyCode") ?: "EUR"
        val taxRate = num(locale?.get("taxRate")) ?: 0.0

        // Entries without a name share the "" key, and for duplicate keys the last entry wins.
        val products = root["products"].arr().orEmpty().mapNotNull { it.obj() }.associateBy { it.str("name") ?: "" }
        val addons = root["addons"].arr().orEmpty().mapNotNull { it.obj() }.associateBy { it.str("planCode") ?: "" }

        val all = root["plans"].arr().orEmpty().mapNotNull { it.obj() }
        // Prefer plans tagged order-funnel:show; if none are, fall back to plan codes shaped
        // like a VPS model.
        val planRows = all.filter { parseTags(it).contains("order-funnel:show") }
            .ifEmpty { all.filter { it.str("planCode").orEmpty().matches(Regex("^vps-\\d{4}-model\\d+(\\.LZ)?$")) } }

        // A plan is dropped when it lacks a code, core count, memory size or a qualifying monthly
        // pricing. Missing disk capacities count as 0.
        val plans = planRows.mapNotNull { plan ->
            val code = plan.str("planCode") ?: return@mapNotNull null
            val product = products[plan.str("product") ?: ""]
            val tech = product?.get("blobs").obj()?.get("technical").obj()
            val vcpu = tech?.get("cpu").obj()?.int("cores") ?: return@mapNotNull null
            val ram = tech?.get("memory").obj()?.int("size") ?: return@mapNotNull null
            val storage = tech?.get("storage").obj()?.get("disks").arr().orEmpty()
                .sumOf { it.obj()?.int("capacity") ?: 0 }
            // Only the pre-tax price is kept; the tax part of the pair is discarded.
            val (net, _) = monthly(plan["pricings"].arr()) ?: return@mapNotNull null

            val name = (plan.str("invoiceName") ?: code).trim()

            // Each mandatory add-on family contributes its cheapest non-Windows add-on.
            val options = plan["addonFamilies"].arr().orEmpty().mapNotNull { it.obj() }
                .filter { it["mandatory"].flag() == true }
                .mapNotNull { family ->
                    val chosen = family["addons"].arr().orEmpty().mapNotNull { it.text() }
                        .filterNot { it.lowercase(Locale.ROOT).contains("windows") }
                        .mapNotNull { addon ->
                            val a = addons[addon] ?: return@mapNotNull null
                            val (price, _) = monthly(a["pricings"].arr()) ?: return@mapNotNull null
                            PlanOption(code = addon, family = family.str("name").orEmpty(),
                                name = (a.str("invoiceName") ?: addon).removePrefix("Option ")
                                    .substringBefore(" - ").trim(), monthly = price)
                        }
                        .minByOrNull { it.monthly }
                        ?: return@mapNotNull null
                    // A family with no priced non-Windows add-on is left out, but the plan itself
                    // is kept.
                    chosen
                }

            // Datacentres and OS images the plan can be configured with.
            val configurations = plan["configurations"].arr().orEmpty().mapNotNull { it.obj() }
            // Only the first configuration with this name is read. When none exists, the plan has
            // no datacentres.
            val locations = configurations.firstOrNull { it.str("name") == "vps_datacenter" }
                ?.get("values").arr().orEmpty().mapNotNull { it.text() }
            val images = configurations.firstOrNull { it.str("name") == "vps_os" }
                ?.get("values").arr().orEmpty().mapNotNull { it.text() }

            // monthly adds the cheapest mandatory options to the plan price, with tax still
            // excluded: 5.00 + 1.50 gives 6.50. Plans are ordered by baseMonthly alone, not by
            // monthly.
            Plan(
                provider = "ovh", code = code, name = name,
                cpu = vcpu, ramGb = ram, diskGb = storage, baseMonthly = net,
                monthly = net + options.sumOf { it.monthly },
                currency = currency, vatPct = taxRate,
                places = locations.map(::place).sortedWith(compareBy({ it.country }, { it.city })),
                required = options, hasDebian13 = images.contains("Debian 13"),
            )
        }.sortedBy { it.baseMonthly }

        return Catalogue(subsidiary, currency, taxRate, plans, fetchedAt = now)
    }

    private fun parseTags(plan: JsonObject): List<String> =
        plan["blobs"].obj()?.get("tags").arr().orEmpty().mapNotNull { it.text() }

    /** Served from the cache while it is at most a day old, unless forced. */
    fun load(p: Platform, subsidiary: String, force: Boolean = false): Catalogue {
        val entry = "ovh-catalogue-$subsidiary.json"
        if (!force) {
            // An unreadable cache file is treated as absent and falls through to a fresh fetch.
            val cached = p.cache.read(entry)?.let { runCatching { appJson.decodeFromString<Catalogue>(it) }.getOrNull() }
            // The age must lie in 0..DAY_MS, so a cached copy stamped later than the current clock
            // is refetched rather than trusted. A copy exactly one day old is still served.
            if (cached != null && p.now() - cached.fetchedAt in 0..DAY_MS) return cached
        }
        val resp = p.http.getLarge(url(subsidiary))
        // Throwing before the write leaves any earlier cache file untouched, so stale can still
        // return it.
        if (resp.code != 200) throw Ovh.Failure(resp.code, "OVH's price list answered ${resp.code}")
        val catalogue = parse(resp.body, subsidiary, now = p.now())
        p.cache.write(entry, appJson.encodeToString(catalogue))
        return catalogue
    }

    /** The cached catalogue however old, or null when there is none that reads. */
    fun stale(p: Platform, subsidiary: String): Catalogue? =
        p.cache.read("ovh-catalogue-$subsidiary.json")?.let {
            runCatching { appJson.decodeFromString<Catalogue>(it) }.getOrNull()
        }
}
