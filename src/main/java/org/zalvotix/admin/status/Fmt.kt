package org.zalvotix.admin.status

import java.time.Instant

/**
 * Pure formatting helpers, consolidated into one place. Numbers are rounded in
 * scaled integers where they need to be fixed-format (sizes, load), so the
 * strings don't depend on the locale; nothing here reads the clock.
 */
object Fmt {

    /** "just now" / "N seconds ago" / "N mins ago" / "1 hour ago" / "N hours ago" / "N days ago". */
    fun ago(thenMs: Long, nowMs: Long): String {
        // A timestamp in the future, such as from clock skew, gives a negative gap. Clamping it to
        // zero makes it read "just now".
        val sec = ((nowMs - thenMs) / 1000).coerceAtLeast(0)
        if (sec < 10) return "just now"
        if (sec < 60) return "$sec seconds ago"
        if (sec < 3600L * 2 && sec >= 3600L) return "1 hour ago"
        // minutes, then hours, then days
        return "${span(sec)} ago"
    }

    /** "3 days" / "14 hours" / "2 mins" — single largest whole unit. */
    fun span(sec: Long): String {
        // Negative input clamps to 0, which reads "0 mins".
        val s = sec.coerceAtLeast(0)
        return when {
            s >= 86_400 -> spanN(s / 86_400, "day", "days")
            s >= 3_600 -> spanN(s / 3_600, "hour", "hours")
            else -> spanN(s / 60, "min", "mins")
        }
    }

    /** "N unit" or "N plural" by value — "1 day", "14 hours". */
    private fun spanN(n: Long, unit: String, plural: String) = "$n " + if (n == 1L) unit else plural

    /** A KB count → readable. Thresholds anchored on display (GB),
     *  so a 1884.1 GB disk reads "1.8 TB" and a 117.9 GB disk reads "118 GB". */
    fun size(kb: Long): String {
        // Binary units are used here, so 1 GB is 1024 × 1024 KB.
        val gb = kb / 1024.0 / 1024.0
        return when {
            gb >= 1024 -> "${fixed(gb / 1024, 1)} TB"
            gb >= 10 -> "${fixed(gb, 0)} GB"
            gb >= 1 -> "${fixed(gb, 1)} GB"
            else -> "${kb / 1024} MB"
        }
    }

    /** Uptime, as a single largest whole unit. */
    fun uptime(sec: Long): String = span(sec)

    /** "load avg · cores" line. Null when no 1‑min load was reported. */
    fun load(st: ServerStatus): String? = st.load1?.let { l ->
        "${fixed(l, 2)}" + (st.cpus?.let { " · $it core${if (it == 1) "" else "s"}" } ?: "")
    }

    /**
     * Relative age ("N seconds ago" and so on, as [ago]) of an ISO timestamp.
     * Returns null for a missing, blank or unparseable [iso].
     */
    fun isoAgo(iso: String?, now: Long): String? {
        if (iso.isNullOrBlank()) return null
        // Instant.parse throws on malformed text, and runCatching turns that into a null result.
        val then = runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull() ?: return null
        return ago(then, now)
    }

    /** Fixed-place format of a non-negative Double, no exponent, rounded half to even. */
    fun fixed(v: Double, places: Int): String {
        var scale = 1
        repeat(places) { scale *= 10 }
        // This scales by 10^places and rounds once. rint sends halves to the even neighbour, so
        // 0.125 at 2 places becomes 12, giving "0.12".
        val r = Math.rint(v * scale).toLong()
        if (places == 0) return r.toString()
        val sc = scale.toLong()
        // The fraction is padded so that 1.05 (r = 105) reads "1.05", not "1.5".
        return (r / sc).toString() + "." + (r % sc).toString().padStart(places, '0')
    }

}
