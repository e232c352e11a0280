package org.zalvotix.admin.app

object UtcStamp {

    /** Formats epoch milliseconds as "yyyy-MM-dd HH:mm" in UTC. */
    fun stamp(ms: Long): String {
        // floorDiv and floorMod keep times before 1970 on the previous day. E.g. -1 ms gives day
        // -1 at 23:59.
        val days = Math.floorDiv(ms, 86_400_000L)
        val msOfDay = Math.floorMod(ms, 86_400_000L)
        // Days since 1970-01-01 to a civil date, counting years from March.
        val z = days + 719468
        val era = (if (z >= 0) z else z - 146096) / 146097
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val year = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val day = doy - (153 * mp + 2) / 5 + 1
        val month = if (mp < 10) mp + 3 else mp - 9
        // January and February close the March-based year, so they belong to the next calendar
        // year.
        val y = if (month <= 2) year + 1 else year

        fun pad(v: Long): String = v.toString().padStart(2, '0')
        val hour = msOfDay / 3_600_000
        // Seconds are dropped, never rounded.
        val min = (msOfDay / 60_000) % 60
        return "$y-${pad(month)}-${pad(day)} ${pad(hour)}:${pad(min)}"
    }

    /** The stamp as "yyyyMMddTHHmm00". */
    fun stsId(ms: Long): String =
        stamp(ms).replace("-", "").replace(" ", "T").replace(":", "") + "00"
}
