package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

import org.zalvotix.admin.health.KeyAge
import org.zalvotix.admin.model.plural

/** The words used for devices: the count, the status tag and the line under
 *  each device.
 *
 *  [count] shows how many are connected, or just the device count when none
 *  are. */
internal object DeviceWords {
    /**
     * For example, count(3, 1) gives "1 of 3 connected". With none connected, only the total is
     * shown.
     */
    fun count(n: Int, connected: Int): String = when {
        connected == 0 -> n.plural("device")
        else -> "$connected of $n connected"
    }

    /**
     * Busy is checked first, so a working device never reads as connected.
     */
    fun tag(connected: Boolean, busy: Boolean): Pair<String, Color> = when {
        busy -> "Working\u2026" to Lp.cyan
        connected -> "Connected" to Lp.green
        else -> "Not connected" to Lp.muted
    }

    /** One line under a device: whether and when it was seen, then its owner
     *  when known. App devices not yet seen read "Signed in on the app". */
    fun line(connected: Boolean, lastSeenMs: Long?, now: Long, owner: String?, app: Boolean): String = listOfNotNull(
        when {
            // A connected device shows "seen now" and ignores any stored last-seen time.
            connected -> "On the private network \u00b7 seen now"
            lastSeenMs != null -> "Seen ${KeyAge.ago(lastSeenMs, now)}"
            // The app flag only matters when there is no last-seen time.
            app -> "Signed in on the app"
            else -> "Not connected yet"
        },
        owner,
    ).joinToString(" \u00b7 ")
}
