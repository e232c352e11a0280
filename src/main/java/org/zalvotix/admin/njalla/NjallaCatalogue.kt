package org.zalvotix.admin.njalla

import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/**
 * The Njalla VPS list, a fixed snapshot of the plans on [PRICE_PAGE].
 *
 * The plan code is a local name. Codes passed as `offered` replace the local
 * ones when they already match some of them, or when they come in the same
 * number (then given in order of the number inside them); anything else keeps
 * the snapshot.
 *
 * Njalla names one place only: Undisclosed location, Sweden.
 */
object NjallaCatalogue {

    class Row(val code: String, val name: String, val cpu: Int, val ramGb: Int, val diskGb: Int, val price: Double)

    val place = Place("SE", "Undisclosed location", "Sweden")

    const val PRICE_PAGE = "https://njal.la/servers/"
    const val PERIOD_MONTHS = 1

    /** Monthly list prices, in euros. */
    val rows: List<Row> = listOf(
        Row("njalla1", "VPS 15", 1, 1, 15, 15.0),
        Row("njalla2", "VPS 30", 2, 3, 30, 30.0),
        Row("njalla3", "VPS 45", 3, 4, 45, 45.0),
        Row("njalla4", "VPS 60", 4, 6, 60, 60.0),
        Row("njalla5", "VPS 75", 5, 7, 75, 75.0),
        Row("njalla6", "VPS 90", 6, 9, 90, 90.0),
    )

    /** The note for an order: the price shown is a list price. */
    const val ORDER_NOTE =
        "Njalla does not give a price for an order in advance. This is its list price for one month, paid from your wallet. Your Njalla account shows the amount taken."

    /** The first number inside a plan code, or 0 when there is none. */
    private fun numberOf(s: String): Int = Regex("\\d+").find(s)?.value?.toIntOrNull() ?: 0

    /**
     * The offered codes matched to the rows: rows whose codes are offered are
     * taken as listed; otherwise, when offers and rows are the same in number,
     * the offered codes, sorted by their number, are given to the rows in
     * order. Anything else leaves the snapshot as it is.
     */
    fun matched(offered: List<String>?): List<Row> {
        if (offered.isNullOrEmpty()) return rows
        if (rows.any { it.code in offered })
            // Rows that are not offered are dropped. The result keeps snapshot order, not the
            // order of the offered list.
            return rows.filter { it.code in offered }.ifEmpty { rows }
        // Any other count keeps the snapshot, because a position match would be ambiguous.
        if (offered.size == rows.size) {
            // Codes sort by their first number, then as text, so "x9" comes before "x10", and ties
            // like "a2" and "c2" keep a fixed order. A code with no number counts as 0 and sorts
            // first.
            val sorted = offered.sortedWith(compareBy({ numberOf(it) }, { it }))
            // Codes are given out by position, so the lowest number goes to the cheapest row. Each
            // row keeps its snapshot specs and price.
            return rows.mapIndexed { i, row ->
                Row(sorted[i], row.name, row.cpu, row.ramGb, row.diskGb, row.price)
            }
        }
        return rows
    }

    fun catalogue(now: Long = 0L, offered: List<String>? = null): Catalogue = Catalogue(
        subsidiary = "",
        currency = "EUR",
        vatPct = 0.0,
        plans = matched(offered).map { row ->
            Plan(
                provider = "njalla",
                code = row.code,
                name = row.name,
                cpu = row.cpu,
                ramGb = row.ramGb,
                diskGb = row.diskGb,
                baseMonthly = row.price,
                monthly = row.price,
                currency = "EUR",
                vatPct = 0.0,
                places = listOf(place),
            )
        },
        fetchedAt = now,
        listPrice = true,
    )

    /**
     * This looks up snapshot codes only, so a code renamed by matched gives null here.
     */
    fun planName(type: String): String? = rows.firstOrNull { it.code == type }?.name

    /** The specification of a plan code. */
    fun spec(type: String): Row? = rows.firstOrNull { it.code == type }
}
