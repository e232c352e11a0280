package org.zalvotix.admin.app

import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.admin.brand.Brand

/**
 * Backoff per machine after refused logins, so repeated attempts don't get this
 * computer locked out by the server. Kept in memory only.
 */
class RefusedLogins {
    private val states = ConcurrentHashMap<String, State>()
    private class State(var count: Int, var until: Long)

    /** How long to wait before trying this machine again; 0 when it may be tried now. */
    fun waitMs(id: String, now: Long): Long =
        states[id]?.let { (it.until - now).coerceAtLeast(0) } ?: 0L

    /** A refusal happened. Wait longer now. */
    fun refused(id: String, now: Long) {
        val s = states.getOrPut(id) { State(0, 0) }
        s.count += 1
        // Example: the third refusal waits 60 000 × 4 = 240 000 ms, four minutes. From the sixth
        // refusal on, the wait is capped at 30 minutes.
        s.until = now + delayMs(s.count)
    }

    /** The login worked; forget the refusals. */
    fun cleared(id: String) {
        states.remove(id)
    }

    /**
     * The shift is held to 0..12 so a large count can't overflow the Long. A count of 0 or below
     * gives FIRST_MS.
     */
    companion object {
        /** The wait after the first refusal: one minute. */
        const val FIRST_MS = 60_000L

        /** The longest wait: 30 minutes. */
        const val MAX_MS = 1_800_000L

        /** Doubling from [FIRST_MS] with each refusal, capped at [MAX_MS]. */
        fun delayMs(count: Int): Long =
            (FIRST_MS * (1L shl (count - 1).coerceIn(0, 12))).coerceAtMost(MAX_MS)

        /**
         * Shown in place of a bare refusal, so a repeated failure reads as waiting rather than as
         * a new error.
         */
        val WORDS =
            "Permission denied (publickey). " + Brand.name + " is waiting before it " +
            "tries this login again, so the server doesn't lock this computer out."
    }
}
