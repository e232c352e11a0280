/*
 * Tracks one join through four steps as Compose state. The start, sent, accepted, saved and
 * connected calls move a step index forward, each stamping the time it is given. markOf turns that
 * index and a failure flag into a mark for each step. After a failure no step advances until start
 * is called again.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Where one join has got to, and how long it took.
 */
class JoinSteps(
    val network: Boolean = true,
    val device: String = "phone",
) {
    enum class Mark { WAITING, NOW, DONE, FAILED }

    /**
     * -1 before start; it equals size once connected, which is what finished checks.
     */
    var at by mutableStateOf(-1)
        private set
    var failed by mutableStateOf(false)
        private set
    var since by mutableStateOf(0L)
        private set

    val size = 4

    fun labels(server: String) = listOf(
        "Reaching ${server.ifBlank { "the server" }}",
        if (network) "Checking your code and setting up this $device's private connection"
        else "Checking your code",
        "Saving its keys",
        "Connecting",
    )

    /** A note for the code-checking step when a network is set up. */
    fun hint(step: Int): String? =
        if (step == 1 && network) "This takes up to a minute." else null

    val finished get() = at >= size

    fun markOf(step: Int): Mark = when {
        step < at -> Mark.DONE
        step == at && failed -> Mark.FAILED
        step == at -> Mark.NOW
        else -> Mark.WAITING
    }

    private fun to(step: Int, now: Long) {
        // Steps only move forward and freeze after a failure, so a late sent() after accepted() is
        // ignored.
        if (failed || step <= at) return
        at = step
        since = now
    }

    fun start(now: Long) { failed = false; at = -1; to(0, now) }
    fun sent(now: Long) = to(1, now)
    fun accepted(now: Long) = to(2, now)
    fun saved(now: Long) = to(3, now)
    fun connected(now: Long) = to(size, now)

    /** Fail the step that was running, and only that one. */
    fun fail() { if (at in 0 until size) failed = true }

    companion object {
        /**
         * Formats milliseconds as minutes:seconds: 75500 ms gives 1:15, and negative input gives
         * 0:00.
         */
        fun elapsed(ms: Long): String {
            val s = (ms / 1000).coerceAtLeast(0)
            return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
        }
    }
}
