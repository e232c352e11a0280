package org.zalvotix.admin.status

/**
 * Polling state machine without the UI timers. Refresh loops consult this so a
 * transient failure backs off instead of being retried instantly (widening
 * each time), and polling halts after [stop] until [reset]. The current time is
 * passed in by the caller.
 */
class PollGate {
    /**
     * Only transient failures raise this count, and stop leaves it unchanged.
     */
    var failures = 0
        private set
    var stopped = false
        private set
    /**
     * Zero lets the first canPoll pass for any non-negative now.
     */
    private var nextAt = 0L

    /** False while stopped, or while still inside a back-off window. */
    fun canPoll(now: Long) = !stopped && now >= nextAt

    /** A successful read clears back-off (streak + window). Does NOT un-stop —
     *  only [reset] does. */
    fun success() { failures = 0; nextAt = 0 }

    /** A transient failure: extend the streak and open a back-off window. */
    fun transient(now: Long, intervalMs: Long) {
        // This is counted before the delay is computed, so the first failure passes 1 to
        // Backoff.delayMs.
        failures++
        nextAt = now + Backoff.delayMs(failures, intervalMs)
    }

    /** A definitive failure: halt polling until [reset]. */
    fun stop() { stopped = true }

    /** Clean start: clear everything. */
    fun reset() { failures = 0; stopped = false; nextAt = 0L }
}
