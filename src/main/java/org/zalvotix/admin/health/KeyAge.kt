package org.zalvotix.admin.health

import org.zalvotix.admin.vpn.VpnDevice

/**
 * How long a VPN device has gone without a refreshed key, and whether that is past the owner's chosen threshold.
 */
object KeyAge {
    const val DAY = 86_400_000L

    /** The first ZalvoTix version these ages need. */
    const val NEEDS = "0.10.59"
    /** What shows in place of ages on an older server. */
    const val NEEDS_TEXT = "Needs ZalvoTix $NEEDS"

    /** The thresholds in days the owner can choose from. */
    val CHOICES = listOf(30, 60, 90, 180)

    /** When the key was last refreshed, or when the device was made if it never was. */
    fun since(d: VpnDevice): Long = if (d.keyChangedAt > 0) d.keyChangedAt else d.createdAt

    /** "3 months ago" and the like. */
    fun ago(ms: Long, now: Long): String {
        // Division truncates, so 47 hours is 1 day; a stamp in the future gives a negative d and
        // reads "today".
        val d = ((now - ms) / DAY).toInt()
        return when {
            d <= 0 -> "today"
            d == 1 -> "yesterday"
            // From 60 days on, months are days / 30 rounded down: 75 days reads "2 months ago".
            d < 60 -> "$d days ago"
            else -> "${d / 30} months ago"
        }
    }

    /** The line on a device row. */
    fun line(d: VpnDevice, now: Long): String = when {
        // A stamp of zero or less counts as not recorded.
        d.keyChangedAt > 0 -> "Refreshed ${ago(d.keyChangedAt, now)}"
        d.createdAt > 0 -> "Made ${ago(d.createdAt, now)}, not refreshed since"
        else -> "Not recorded"
    }

    /** Whether the device has gone more than [days] days since [since]; false when nothing is recorded. */
    fun due(d: VpnDevice, now: Long, days: Int): Boolean {
        val since = since(d)
        // This is strictly more than, so exactly [days] days is not yet due. The Long multiply
        // keeps 180 days (15_552_000_000 ms) from overflowing.
        return since > 0 && now - since > days * DAY
    }
}
