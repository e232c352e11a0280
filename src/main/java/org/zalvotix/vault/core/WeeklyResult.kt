package org.zalvotix.vault.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * What the weekly copy check made of the saved copy.
 *
 * [problem] null means the copy checked out.
 */
class WeeklyResult(
    val atMs: Long,
    val items: Int,
    val problem: String?,
) {
    val checked: Boolean get() = problem == null

    fun words(zone: ZoneId = ZoneId.systemDefault()): String {
        val date = Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()
        // day + month only
        val stamp = "${date.dayOfMonth} ${date.format(DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH))}"
        return if (problem == null) {
            // 1 gives "1 item", and any other count gives "N items", including 0.
            val kept = if (items == 1) "1 item" else "$items items"
            "Last copy: $stamp, $kept, opened to check"
        } else {
            "Copy of $stamp didn't check: $problem It will try again."
        }
    }

    /** `<millis>|<items>|<problem, empty when it was fine>` */
    fun encode(): String =
        "$atMs|$items|${(problem ?: "").replace('|', ' ').replace('\n', ' ')}"

    companion object {
        fun decode(text: String?): WeeklyResult? {
            // Null or empty text means nothing has been saved yet.
            if (text.isNullOrEmpty()) return null
            // Limit 3 keeps any '|' after the second inside the problem text.
            val parts = text.split('|', limit = 3)
            if (parts.size != 3) return null
            val ms = parts[0].toLongOrNull() ?: return null
            val items = parts[1].toIntOrNull() ?: return null
            // A blank field reads back as null, so the empty field encode writes for a good copy
            // decodes as checked. A problem made only of spaces also reads as checked.
            val problem = parts[2].ifBlank { null }
            return WeeklyResult(ms, items, problem)
        }

        /** The result's line, or "Not saved yet" when there is no result. */
        fun words(r: WeeklyResult?, zone: ZoneId = ZoneId.systemDefault()): String =
            r?.words(zone) ?: "Not saved yet"
    }
}
