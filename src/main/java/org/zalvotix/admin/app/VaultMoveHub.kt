package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server

/** App-level state for login moves: the pending consent ask and the current move run.
 *  One move at a time. */
class VaultMoveHub(private val c: Controller) {
    var run by mutableStateOf<VaultMoveRun?>(null)
    /** The consent sheet input: which host, which app. */
    var asking by mutableStateOf<Pair<Server, String>?>(null)

    /** Factory for the move operations; replaceable. */
    var opsFor: () -> VaultMoveOps = { RealVaultMoveOps(c) }

    val busy: Boolean get() = run?.running == true

    /**
     * A null paired or isMember value does not block the move.
     */
    fun canMove(s: Server, app: String): Boolean =
        VaultMoveCli.directionOf(app) != null && c.hasSsh(s) && s.paired?.isMember != true

    /** Open the consent sheet. */
    fun ask(s: Server, app: String) {
        if (!busy && canMove(s, app)) asking = s to app
    }

    fun dismiss() { asking = null }

    /** Consent given: flip to the progress screen and run the move. */
    fun start(s: Server, app: String) {
        // The sheet closes even when the move is not started below.
        asking = null
        val direction = VaultMoveCli.directionOf(app) ?: return
        if (busy) return // one move at a time
        // running is set before publishing, so busy is true as soon as run is visible.
        val r = VaultMoveRun(s.id, s.name, direction).apply { running = true }
        run = r
        c.apps.close() // leave the Apps page for the move screen
        c.go(Screen.VaultMove(s.id))
        c.scope.launch {
            val out = try {
                c.deliberately(s) { opsFor().run(s, direction) { line -> r.feed(line) } }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being reported as a
                // failed move.
                throw e
            } catch (e: Exception) {
                Triple(1, "", true) // transport failure
            }
            // The Triple order is (exit, output, flag), but finish takes (output, exit, flag).
            r.finish(out.second, out.first, out.third)
            // DONE and ALREADY both count as success.
            c.activity.appTaskEnded(s, "Move to ${direction.toName}",
                r.outcome == VaultMoveRun.Outcome.DONE || r.outcome == VaultMoveRun.Outcome.ALREADY)
        }
    }

    /**
     * A running move keeps its state. Only a finished run is cleared.
     */
    fun leave() { if (run?.running != true) run = null }
}
