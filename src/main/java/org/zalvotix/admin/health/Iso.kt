package org.zalvotix.admin.health

/**
 * ISO-8601-shaped timestamps to epoch millis, reading only the date and time and ignoring any offset. We match the
 * shape, we don't check it for validity.
 */
object Iso {
    /**
     * The regex is not anchored, so the first match anywhere is used; fractional seconds and
     * offsets after it are dropped.
     */
    private val RX = Regex("""(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2}):(\d{2})""")

    fun parse(s: String?): Long? {
        if (s == null) return null
        val m = RX.find(s) ?: return null
        val (y, mo, d, h, mi, se) = m.destructured
        // The result treats the time as UTC: 1970-01-02T00:00:00 gives 86_400_000.
        return daysFromCivil(y.toInt(), mo.toInt(), d.toInt()) * 86_400_000L +
            h.toInt() * 3_600_000L + mi.toInt() * 60_000L + se.toInt() * 1000L
    }

    /** Days since 1970-01-01 for a proleptic Gregorian date. */
    fun daysFromCivil(y0: Int, m: Int, d: Int): Long {
        val y = if (m <= 2) y0 - 1 else y0
        // Kotlin's `/` truncates toward zero; the -399 makes this floor division for negative
        // years.
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        // Check: daysFromCivil(1970, 1, 1) gives 584388 + 135080 - 719468 = 0.
        return era * 146097L + doe - 719468L
    }

    /** Whole days from [thenMs] to [nowMs], rounded down. */
    fun daysBetween(thenMs: Long, nowMs: Long): Int {
        val ms = nowMs - thenMs
        // Negative spans round toward minus infinity: -1 ms gives -1 day, not 0.
        val d = if (ms >= 0) ms / 86_400_000L else -(((-ms) + 86_399_999L) / 86_400_000L)
        return d.toInt()
    }
}
