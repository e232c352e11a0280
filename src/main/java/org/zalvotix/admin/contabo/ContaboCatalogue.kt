package org.zalvotix.admin.contabo

import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/*
 * The Contabo catalogue: the Cloud VPS models and the Contabo regions they
 * can be ordered in.
 */
object ContaboCatalogue {

    const val PRICE_PAGE = "https://contabo.com/en/vps/"
    const val TERMS_URL = "https://contabo.com/en/legal/terms-and-conditions/"
    /**
     * One month, so an order's total equals the monthly list price, e.g. 7.50 for V154.
     */
    const val PERIOD_MONTHS = 1

    /**
     * This matches the rows: list prices before VAT for a one-month term, so the shown figure can
     * differ from the invoice.
     */
    const val ORDER_NOTE =
        "Contabo cannot price an order in advance. This is its list price " +
        "for a one-month contract, before VAT and any discount. Its " +
        "invoice is final and can include a one-time set-up fee."

    /* A Cloud VPS model with its monthly list price in EUR. */
    private class Row(
        val id: String, val name: String, val cpu: Int, val ramGb: Int,
        val diskGb: Int, val price: Double
    )

    /**
     * Prices are net EUR per month, and catalogue() copies each one into both net and gross, so
     * gross excludes VAT (V153 shows 5.50 for both). Ids must be unique, since planName returns
     * the first match.
     */
    private val rows = listOf(
        Row("V153", "Cloud VPS 4", 4, 8, 100, 5.50),
        Row("V154", "Cloud VPS 6", 6, 12, 200, 7.50),
        Row("V155", "Cloud VPS 8", 8, 24, 300, 14.00),
        Row("V156", "Cloud VPS 12", 12, 48, 400, 25.00),
        Row("V157", "Cloud VPS 16", 16, 64, 500, 37.00),
        Row("V158", "Cloud VPS 18", 18, 96, 600, 49.00)
    )

    /*
     * The orderable regions. Code is the key Contabo names a region by,
     * city and country are what a person reads.
     */
    private val places = listOf(
        Place("EU", "European Union", "Germany"),
        Place("UK", "Portsmouth", "United Kingdom"),
        Place("US-central", "St. Louis", "United States"),
        Place("US-east", "New York", "United States"),
        Place("US-west", "Seattle", "United States"),
        Place("SIN", "Singapore", "Singapore"),
        Place("JPN", "Tokyo", "Japan"),
        Place("AUS", "Sydney", "Australia"),
        Place("IND", "Mumbai", "India")
    )

    /**
     * This is the same list that every Plan from catalogue() carries.
     */
    fun getPlaces(): List<Place> = places

    /* The offer as Plans. Available is true so every row is bookable. */
    fun catalogue(now: Long = 0): Catalogue = Catalogue(
        "",
        currency = "EUR",
        vatPct = 0.0,
        plans = rows.map { row ->
            Plan(
                provider = "contabo",
                code = row.id,
                name = row.name,
                cpu = row.cpu,
                ramGb = row.ramGb,
                diskGb = row.diskGb,
                baseMonthly = row.price,
                monthly = row.price,
                currency = "EUR",
                vatPct = 0.0,
                places = places
            )
        },
        fetchedAt = now, listPrice = true
    )

    /* The customer name for a model id, or null when it is not in the list. */
    fun planName(productId: String): String? =
        rows.find { it.id == productId }?.name

    /**
     * The match is exact and case-sensitive, so "eu" or a null region gives null.
     */
    fun placeFor(region: String?): Place? = places.find { it.code == region }
}
