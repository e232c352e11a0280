package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * The control-gate timeline.
 *
 * A host intent is queued; allow/deny resolve it, and the matching fill/run is
 * then permitted or refused. The user's answer is CONSUMED by the fill that uses
 * it; a denial stays valid for the pending window, an allow for the grant window.
 *
 * Uses an injected monotonic clock.
 */
class ControlGate(
    private val mono: () -> Long,
    private val grantMs: Long = 60_000L,
    private val pendingMs: Long = 120_000L,
) {
    /**
     * Compose state, so observers of pending recompose when an item is queued, expires or is
     * answered.
     */
    private val pendingState: MutableState<GateItem?> = mutableStateOf(null)
    private var pendingAt = 0L
    val pending: GateItem?
        get() = pendingState.value
    private var grant: GateItem? = null
    private var grantAt = 0L
    private var denied: GateItem? = null
    private var deniedAt = 0L

    /**
     * A new intent replaces any unanswered one and restarts its pending window.
     */
    fun queue(i: GateItem) { pendingState.value = i; pendingAt = mono() }

    /** The pending item, dropped if it outlived the pending window unanswered. */
    fun livePending(): GateItem? {
        val p = pendingState.value ?: return null
        // The comparison is strict. With pendingMs 120000, an item queued at 1000 is still live at
        // 121000 and dropped at 121001.
        if (mono() - pendingAt > pendingMs) {
            pendingState.value = null
            return null
        }
        return p
    }

    fun allow() {
        // With no live pending item, the answer is ignored.
        val p = livePending() ?: return
        grant = p; grantAt = mono(); pendingState.value = null
    }

    fun deny() {
        val p = livePending() ?: return
        denied = p; deniedAt = mono(); pendingState.value = null
    }

    /**
     * Consume the answer for a (kind, subject) fill/run — null if none; ALLOW
     * honoured only within the grant window, REFUSED within the pending window.
     * The answer is used ONCE.
     */
    fun take(kind: String, subject: String): Gate? {
        val g = grant
        if (g != null && g.same(kind, subject)) {
            val inTime = mono() - grantAt <= grantMs
            // A matching grant is consumed even when stale, so a late fill cannot reuse it.
            grant = null
            if (inTime) return Gate.ALLOW
        }
        val d = denied
        if (d != null && d.same(kind, subject)) {
            // Denials are timed by the pending window, not the grant window.
            val inTime = mono() - deniedAt <= pendingMs
            denied = null
            if (inTime) return Gate.REFUSED
        }
        return null
    }

    fun clear() { pendingState.value = null; grant = null; denied = null }
}
