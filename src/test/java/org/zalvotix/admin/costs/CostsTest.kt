/*
 * Checks Costs.merge, totals, due and money on lines found by the app together with saved entries,
 * one of which overrides a found line.
 */
package org.zalvotix.admin.costs

import org.junit.Assert.assertEquals
import org.junit.Test

class CostsTest {
    private fun line(key: String, amount: Double?, currency: String, period: String, renews: String? = null) =
        CostLine(key, key, "server", amount, currency, period, renews, null, null, true, "")

    @Test fun savedEntriesOverFoundLinesThenTotalsPerCurrency() {
        val found = listOf(line("server:ovh:a", 10.0, "EUR", "month"), line("domain:example.org", null, "EUR", "year", "2027-01-10"))
        val entries = listOf(
            CostEntry("domain:example.org", amount = 120.0, period = "year"),
            CostEntry("storage:box", "Box", "storage", 5.0, "USD", "month"),
            CostEntry("setup:once", amount = 99.0, period = "once"),
        )
        // The lambda gives the days until a renewal date, 20 for the domain's date and null for
        // any other.
        val lines = Costs.merge(found, entries) { if (it == "2027-01-10") 20 else null }
        // Entries come first in their own order, followed by the found lines that no entry
        // overrides.
        assertEquals(listOf("domain:example.org", "storage:box", "setup:once", "server:ovh:a"), lines.map { it.key })
        // An override keeps the line as found; an entry of its own is not.
        assertEquals(listOf(true, false, false, true), lines.map { it.detected })
        val totals = Costs.totals(lines)
        // For EUR, 10 a month and 120 a year make 10 + 10 = 20 monthly and 120 + 120 = 240 yearly;
        // the one-off 99 counts in neither.
        assertEquals(20.0 to 240.0, totals["EUR"])
        assertEquals(5.0 to 60.0, totals["USD"])
        // The domain is the only line with a renewal date, so it is the only one due; its id joins
        // key, date and 30.
        assertEquals(listOf("domain:example.org|2027-01-10|30"), Costs.due(lines, emptySet()).map { it.id })
        assertEquals("€3.50", Costs.money(3.5, "EUR"))
    }
}
