/*
 * Formats provider server records as short display text: a day and month, a monthly or yearly
 * cost, a renewal note, one joined line per server, and a count summary.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.costs.Costs
import org.zalvotix.admin.provider.RemoteServer

object GuideServers {

    private val MONTHS = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    /**
     * Reads the first ten characters as year-month-day, so month 3 and day 05 give 5 Mar. Input
     * that does not parse is returned unchanged.
     */
    fun day(iso: String): String {
        val parts = iso.take(10).split("-")
        val month = parts.getOrNull(1)?.toIntOrNull()
        val day = parts.getOrNull(2)?.toIntOrNull()
        if (parts.size != 3 || month == null || day == null || month !in 1..12) return iso
        return "$day ${MONTHS[month - 1]}"
    }

    fun cost(r: RemoteServer): String? {
        val price = r.price ?: return null
        val currency = r.currency ?: "EUR"
        // A missing currency defaults to EUR and a missing term to one month. A 12-month price is
        // shown per year; any other price is divided per month, with zero treated as one, so 30
        // over 3 months gives 10 a month.
        val months = r.priceMonths ?: 1
        return if (months == 12) {
            "${Costs.money(price, currency)} a year"
        } else {
            "${Costs.money(price / months.coerceAtLeast(1), currency)} a month"
        }
    }

    fun renewal(r: RemoteServer): String? {
        val until = r.expires?.takeIf { it.isNotBlank() } ?: return null
        return if (r.autoRenew == false) {
            "paid until ${day(until)}, will not renew"
        } else {
            "renews ${day(until)}"
        }
    }

    fun line(r: RemoteServer): String = listOfNotNull(
        r.plan.takeIf { it.isNotBlank() },
        cost(r),
        renewal(r),
    ).joinToString(" · ")

    fun summary(list: List<RemoteServer>): String {
        val head = when {
            list.size == 1 -> "1 server found"
            list.isEmpty() -> "No servers found"
            else -> "${list.size} servers found"
        }
        val extra = if (list.any { it.price != null }) " · costs filled in" else ""
        return head + extra
    }
}
