/*
 * Records a timestamp; active is true only from then until 8000 ms later, and false while unset.
 */
package org.zalvotix.admin.vpn

object EditionAsk {
    private const val WINDOW_MS = 8000L

    @Volatile
    private var at = -1L

    fun deliberate(now: Long) {
        at = now
    }

    fun active(now: Long): Boolean {
        if (at < 0) return false
        val elapsed = now - at
        return elapsed in 0..WINDOW_MS
    }
}
