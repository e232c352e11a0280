package org.zalvotix.admin.costs

object Costs {
    /** ISO yyyy-mm-dd → "d Mon" (or "d Mon yyyy" when not in `yearNow`). */
    fun plainDate(iso: String, yearNow: Int): String {
        val p = iso.trim().split('-')
        if (p.size != 3) return iso
        val y = p[0].toIntOrNull() ?: return iso
        // Month is range-checked so months[m - 1] stays in bounds. Day is not checked.
        val m = p[1].toIntOrNull()?.takeIf { it in 1..12 } ?: return iso
        val d = p[2].toIntOrNull() ?: return iso
        val months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        return "$d ${months[m - 1]}${if (y != yearNow) " $y" else ""}"
    }

    // Epoch milliseconds → civil year (Hinnant's civil_from_days).
    fun yearOf(ms: Long): Int {
        // Adding 719468 shifts day 0 to 0000-03-01. floorDiv keeps dates before 1970 on the right
        // day.
        var z = Math.floorDiv(ms, 86400000L) + 719468
        val era = Math.floorDiv(z, 146097L)
        val doe = z - era * 146097L
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val mv = if (mp < 10) mp + 3 else mp - 9
        // Years here start in March, so January and February belong to the following civil year.
        val yv = if (mv <= 2) y + 1 else y
        return yv.toInt()
    }

    /** Lead times, largest first. */
    val THRESHOLDS = listOf(30, 14, 7, 1)

    fun money(v: Double, currency: String): String {
        val sym = when (currency) { "USD" -> "$"; "EUR" -> "€"; "GBP" -> "£"; else -> "$currency " }
        // Rounds to whole cents first, so 3.5 becomes 350 and prints as "$3.50".
        val cents = Math.rint(v * 100).toLong()
        return "$sym${cents / 100}.${(cents % 100).toString().padStart(2, '0')}"
    }

    /** Monthly and yearly totals per currency (never summed across
     *  currencies). One-off and unpriced lines are excluded. */
    fun totals(lines: List<CostLine>): Map<String, Pair<Double, Double>> =
        lines.filter { it.amount != null && it.period != "once" }
            .groupBy { it.currency }
            .mapValues { (_, g) ->
                g.sumOf { it.monthly ?: 0.0 } to g.sumOf { it.yearly ?: 0.0 }
            }

    fun unpriced(lines: List<CostLine>): Int = lines.count { it.amount == null }

    /** Reminders due for the current view: every line with days left inside the
     *  largest window, the threshold it has crossed (-1 if overdue), minus any
     *  already shown. */
    fun due(lines: List<CostLine>, shown: Set<String>): List<Reminder> = buildList {
        for (l in lines) {
            val d = l.daysLeft ?: continue
            // Lines further off than the largest threshold, 30 days, get no reminder.
            if (d > THRESHOLDS.first()) continue
            // Picks the smallest threshold not below d, so 10 days left gives 14 and 0 days gives
            // 1. Overdue lines always get -1, whatever their lateness.
            val t = if (d < 0) -1 else THRESHOLDS.filter { it >= d }.minOrNull() ?: continue
            val r = Reminder(l.key, l.label, d, t, l.autoRenew, l.renews, l.serverId)
            if (r.id !in shown) add(r)
        }
    }

    /** Apply stored entries over the found lines by key, append entries with
     *  no found line, and sort by days left, then label. */
    fun merge(
        found: List<CostLine>,
        entries: List<CostEntry>,
        daysUntil: (String) -> Int?,
    ): List<CostLine> {
        // If two entries share a key, the last one wins.
        val byKey = entries.associateBy { it.key }
        val merged = found.map { l ->
            byKey[l.key]?.let { o ->
                l.copy(
                    label = o.label.ifBlank { l.label },
                    amount = o.amount ?: l.amount,
                    currency = o.currency,
                    period = o.period,
                    renews = o.renews ?: l.renews,
                    daysLeft = (o.renews ?: l.renews)?.let(daysUntil),
                    autoRenew = o.autoRenew ?: l.autoRenew,
                    detected = true,
                    note = o.note,
                    serverId = o.serverId ?: l.serverId,
                )
            } ?: l
        }
        val liveKeys = found.map { it.key }.toSet()
        // Entries with no found line are kept, marked manual = false, unlike overridden found
        // lines.
        val carried = entries.filter { it.key !in liveKeys }.map { o ->
            CostLine(
                key = o.key,
                label = o.label.ifBlank { nameFor(o.key, o.kind) },
                kind = kindOf(o.key, o.kind),
                amount = o.amount,
                currency = o.currency,
                period = o.period,
                renews = o.renews,
                daysLeft = o.renews?.let(daysUntil),
                autoRenew = o.autoRenew,
                detected = false,
                note = o.note,
                serverId = o.serverId,
            )
        }
        // Lines with unknown days left sort last.
        return (merged + carried).sortedWith(
            compareBy({ it.daysLeft ?: Int.MAX_VALUE }, { it.label.lowercase() }),
        )
    }

    /** Canonical kind from the key prefix. */
    fun kindOf(key: String, kind: String): String = when {
        key.startsWith("server:") -> "server"
        key.startsWith("domain:") -> "domain"
        else -> kind
    }

    fun nameFor(key: String, kind: String): String = when (kindOf(key, kind)) {
        "server" -> "Server rental"
        "domain" -> key.removePrefix("domain:").ifBlank { "Domain" }
        "vpn" -> "VPN"
        "storage" -> "Backup space"
        else -> "Other cost"
    }
}
