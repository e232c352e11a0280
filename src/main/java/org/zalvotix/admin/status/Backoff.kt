package org.zalvotix.admin.status

/** How long a status poll waits after a streak of transient failures: the poll interval doubled per
 *  failure after the first, never more than [MAX_MS]. */
object Backoff {
    const val MAX_MS = 15 * 60_000L

    fun delayMs(failures: Int, intervalMs: Long): Long =
        minOf(intervalMs shl (failures - 1).coerceIn(0, 16), MAX_MS)
}
