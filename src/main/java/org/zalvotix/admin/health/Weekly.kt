package org.zalvotix.admin.health

import org.zalvotix.admin.model.UptimeDay
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt

/**
 * The weekly health note.
 *
 * The rules here are pure; the clock and the zone offset are passed in.
 */
object Weekly {

    /** Days of history kept. */
    const val KEEP_DAYS = 30

    /** One day in milliseconds. */
    const val DAY = 86_400_000L

    /** Which day [ms] falls in, given the local zone's [offsetMs]. */
    fun dayOf(ms: Long, offsetMs: Long): Int = Math.floorDiv(ms + offsetMs, DAY).toInt()

    /**
     * The day number runs from 1970-01-01, which is a Thursday, so 0 here is
     * Monday.
     */
    fun weekday(day: Int): Int = Math.floorMod(day + 3, 7)

    /** The next Monday 08:00 after [lastSent], in the timebase passed in. */
    fun nextDue(lastSent: Long, offsetMs: Long): Long {
        // The local day of lastSent.
        var d = Math.floorDiv(lastSent + offsetMs, DAY)
        while (true) {
            // 28,800,000 ms is 8 hours.
            val candidate = d * DAY + 28_800_000L // 08:00 on that day
            // The check is strictly after, so a send at exactly Monday 08:00 schedules the
            // following Monday. The loop ends within eight passes.
            if (weekday(d.toInt()) == 0 && candidate > lastSent + offsetMs) {
                // Local time is turned back into the caller's timebase.
                return candidate - offsetMs
            }
            d++
        }
    }

    // ─── the daily record ──────────────────────────────────────────────────

    /** Count one check into its day, and drop anything older than the window. */
    fun add(list: List<UptimeDay>, day: Int, up: Boolean): List<UptimeDay> {
        val out = list.toMutableList()
        val i = out.indexOfLast { it.day == day }
        if (i >= 0) out[i] = UptimeDay(day, out[i].up + if (up) 1 else 0, out[i].total + 1)
        else out.add(UptimeDay(day, if (up) 1 else 0, 1))
        // Keeps the KEEP_DAYS days ending at day. Day 100 keeps 71 through 100, and later days
        // stay.
        return out.sortedBy { it.day }.filter { it.day > day - KEEP_DAYS }
    }

    /** Percentage over the last [days], or null if nothing has been seen there. */
    fun uptime(list: List<UptimeDay>, today: Int, days: Int): Double? {
        // With today 100 and days 7, the window is days 94 to 100.
        val window = list.filter { it.day > today - days && it.day <= today }
        val total = window.sumOf { it.total }
        if (total == 0) return null
        return window.sumOf { it.up } * 100.0 / total
    }

    /**
     * At 99.95 and above, the figure shows as "100%".
     */
    fun pct(p: Double): String = if (p >= 99.95) "100%" else "${Fmt.fixed(p, 1)}%"

    // ─── the sentence ──────────────────────────────────────────────────────

    /** The title and the body of the weekly note. */
    fun compose(rows: List<WeekRow>, counts: Map<String, Int>): Pair<String, String> {
        val says = mutableListOf<String>()
        fun say(line: String) {
            says.add(line)
        }

        // Uptime first, naming at most two servers that dipped below 99.9%.
        val measured = rows.filter { it.uptimePct != null }
        // The filter above ensures uptimePct is non-null.
        val dipped = measured.filter { it.uptimePct!! < 99.9 }
        val downs = counts["down"] ?: 0
        val bounces = counts["restarted"] ?: 0

        say(
            when {
                measured.isEmpty() ->
                    "There were not enough looks this week to say how they did."
                dipped.isEmpty() ->
                    if (measured.size == 1) "${measured[0].name} was up the whole week."
                    else "All ${measured.size} servers were up the whole week."
                else -> {
                    // The servers named follow row order, not lowest uptime.
                    val worst = dipped.take(2)
                        .joinToString(" ") { "${it.name} was up ${pct(it.uptimePct!!)} of the week." }
                    // With five dipped, two are named and "3 more" follows.
                    val more = dipped.size - 2
                    "$worst" + if (more > 0) " $more more were below 99.9%." else ""
                }
            },
        )

        // Outages, and how many of them were restarted.
        if (downs > 0) {
            val g = buildString {
                append(if (downs == 1) "1 app or service went down" else "$downs apps or services went down")
                append(
                    when {
                        bounces <= 0 -> "."
                        // When every outage was restarted, the sentence gives no separate count.
                        bounces == downs ->
                            " and " + (if (downs == 1) "was restarted for you." else "were restarted for you.")
                        else -> " and $bounces were restarted for you."
                    },
                )
            }
            say(g)
        }

        val noticed = listOfNotNull(
            counts["keys"]?.takeIf { it > 0 }?.let { plural(it, "new SSH key") },
            counts["ports"]?.takeIf { it > 0 }?.let { plural(it, "new open port") },
        )
        if (noticed.isNotEmpty())
            // A lone entry with a count of 1 takes "was". Two entries always take "were".
            say(noticed.joinToString(" and ") + if (noticed.size == 1 && noticed[0].startsWith("1 ")) " was noticed." else " were noticed.")

        val waiting = rows.sumOf { it.updates }
        if (waiting > 0) say(if (waiting == 1) "1 update is waiting." else "$waiting updates are waiting.")

        val late = rows.filter { it.backupLate }
        say(
            if (late.isEmpty()) "Backups are fresh."
            else "A backup is late on ${late.joinToString(", ") { it.name }}.",
        )

        val broken = rows.sumOf { it.downNow }
        // The title counts what is down now, summed across all rows.
        val title = if (broken > 0)
            "Your servers this week: " + if (broken == 1) "something is down now" else "$broken things are down now"
        else "Your servers this week"

        // The sentences are joined with single spaces into one body.
        return title to says.joinToString(" ")
    }
}
