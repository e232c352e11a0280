package org.zalvotix.admin.ui

import java.time.LocalDate

/** Wording and time formatting for notice rows. */
object NoticeWords {

    /**
     * Only the date and hour:minute are read; seconds and any zone suffix are ignored.
     */
    private val ISO = Regex("^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})")

    private val MONTHS = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    /** Epoch day of a writer timestamp, or -1 when it doesn't parse. */
    fun dayOf(iso: String): Long =
        ISO.find(iso)?.destructured?.let { (y, m, d) ->
            LocalDate.of(y.toInt(), m.toInt(), d.toInt()).toEpochDay()
        } ?: -1L

    fun hm(iso: String): String =
        ISO.find(iso)?.destructured?.let { (_, _, _, h, mi) -> "$h:$mi" }.orEmpty()

    /** Millis → "HH:mm": floors into the day and pads both fields. */
    fun hm(ms: Long): String {
        // floorMod keeps negative millis inside the day; 37,260,000 ms is 621 min, giving "10:21".
        val m = Math.floorMod(ms, 86_400_000L) / 60_000L
        return "%02d:%02d".format(m / 60, m % 60)
    }

    /** "Earlier" for an unknown day, else Today / Yesterday /
     *  "<day> <Mon>". */
    fun dayLabel(day: Long, nowMs: Long): String {
        if (day < 0) return "Earlier"
        // Days are counted from the epoch with no time zone, matching dayOf and msOf.
        val today = Math.floorDiv(nowMs, 86_400_000L)
        // Future days and days two or more back both print day and month.
        return when (today - day) {
            0L -> "Today"
            1L -> "Yesterday"
            else -> LocalDate.ofEpochDay(day).let { "${it.dayOfMonth} ${MONTHS[it.monthValue - 1]}" }
        }
    }

    /** Writer timestamp → millis since the epoch, or -1 when it doesn't
     *  parse. */
    fun msOf(iso: String): Long {
        // Hour 10, minute 21 adds 36,000,000 + 1,260,000 = 37,260,000 to the day's start.
        ISO.find(iso)?.destructured?.let { (y, mo, d, h, mi) ->
            return (
                LocalDate.of(y.toInt(), mo.toInt(), d.toInt()).toEpochDay() * 86_400_000L +
                    h.toLong() * 3_600_000L + mi.toLong() * 60_000L
                )
        }
        return -1L
    }

    /** Six-hour relative form: <1min "Just now", <60min "N min ago",
     *  <360min "N h ago", else "HH:mm". Future stamps speak the clock,
     *  not "-3 min". */
    fun ago(atMs: Long, nowMs: Long): String {
        // A negative time is the -1 from msOf, so nothing is shown.
        if (atMs < 0) return ""
        val d = nowMs - atMs
        return when {
            d < 0 -> hm(atMs)
            d < 60_000 -> "Just now"
            d < 3_600_000 -> "${d / 60_000} min ago"
            // Hours are floored, so 5 h 59 min reads "5 h ago".
            d < 360 * 60_000 -> "${d / 3_600_000} h ago"
            else -> hm(atMs)
        }
    }

    /** The full row stamp: relative within six hours, past that day +
     *  clock ("25 May 10:21"). */
    fun stamp(atMs: Long, nowMs: Long): String {
        if (atMs < 0) return ""
        // This matches ago's relative range; future stamps get day plus clock.
        if (nowMs - atMs in 0L until 360 * 60_000L) return ago(atMs, nowMs)
        return "${dayLabel(Math.floorDiv(atMs, 86_400_000L), nowMs)} ${hm(atMs)}"
    }

    /** The meta line: version chip, checked mark, time and server,
     *  skipping what's missing. */
    fun line(v: NoticeView, time: String, server: String?) = listOfNotNull(
        v.versionChip,
        "checked ✓".takeIf { v.checked },
        time.takeIf { it.isNotBlank() },
        server,
    ).joinToString(" · ")

    /** App id and title from a human label: a known title maps to its id,
     *  else the cleaned name serves as the id. */
    fun appOf(name: String): Pair<String, String>? {
        val trimmed = name.trim()
        if (trimmed.isBlank()) return null
        val human = trimmed.replace(" · ", " ")
        val key = AppIconData.titles.entries
            .firstOrNull { it.value.equals(trimmed, ignoreCase = true) }?.key
        // "Foo · Bar" becomes "foo_bar"; characters other than letters, digits, '_' and '-' are
        // dropped.
        val id = key
            ?: trimmed.lowercase().replace(" · ", "_").replace(' ', '_')
                .filter { it.isLetterOrDigit() || it == '_' || it == '-' }
        if (id.isBlank()) return null
        // A known app renders its catalog name; the fallback keeps
        // the row's own wording.
        val title = if (key != null) AppNames.of(key) else human
        return id to title
    }

    /** The grouping pass — all single rows flat, then same-server ≥2
     *  update groups, then (sort desc, stable) everything newest-first.
     *  Serverless notices stay flat. */
    fun lines(list: List<NoticeEntry>): List<NoticeLine> {
        val grouped = list
            .filter {
                // Failed and needs-you updates stay single. Updates without a server are never
                // grouped.
                it.kind == NoticeKind.UPDATE && !it.failed &&
                    !it.needsYou && it.server != null
            }
            .groupBy { it.server!!.id }
            .filterValues { it.size > 1 }
        val grouped_ids = grouped.values.flatten().map { it.key }.toSet()
        val out = ArrayList<NoticeLine>()
        // Singles go before groups, and the stable sort keeps that order on equal sort values.
        for (e in list) if (e.key !in grouped_ids) out.add(NoticeLine.One(e))
        grouped.values.forEach { g -> NoticeLine.Many(g.sortedByDescending { it.sort }).let(out::add) }
        return out.sortedByDescending { it.sort }
    }
}
