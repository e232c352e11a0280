package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server

/**
 * Controls for recovering a server that can't be reached the usual way.
 * The world behind each run is swappable.
 */
class ServerRecoveryHub(private val c: Controller) {
    /** Open recovery sessions keyed by server id, observable. */
    val runs = mutableStateMapOf<String, RecoveryRun>()

    /** Builds the world a run works against. */
    internal var worldFor: (Server) -> RecoveryWorld = { s -> ControllerRecoveryWorld(c, s) }

    /** Recovery needs ssh on this device, a server that isn't a paired member, and a host to reach. */
    fun possible(s: Server): Boolean =
        c.p.device.canRunSsh && s.paired?.isMember != true && s.host.isNotBlank()

    fun isOpen(s: Server) = runs[s.id] != null

    /** Put a session on the shelf. */
    fun open(s: Server) {
        // An existing run is kept rather than replaced.
        if (runs[s.id] != null || !possible(s)) return
        runs[s.id] = RecoveryRun(worldFor(s))
    }

    /** Lower the shelf and wipe the run. */
    fun close(s: Server) {
        // Wiping happens only after removal, and closing a server with no run does nothing.
        runs.remove(s.id)?.wipe()
    }

    /** Runs [work] on the server's open run in the background, holding the device awake meanwhile; ignored while the run is busy. */
    private fun go(s: Server, title: String, work: suspend (RecoveryRun) -> Unit) {
        val run = runs[s.id] ?: return
        // A second request while a step is running is dropped.
        if (run.running) return
        c.scope.launch {
            val keep = c.p.keepAlive.hold("Recovering ${s.name}", title)
            // The hold is released even if the work throws or is cancelled.
            try { work(run) } finally { keep.close() }
        }
    }

    fun begin(s: Server) = go(s, "Getting back into ${s.name}") { it.start() }
    fun resume(s: Server) = go(s, "Getting back into ${s.name}") { it.resume() }
    fun retry(s: Server) = go(s, "Trying the step again") { it.retry() }
    fun switchBack(s: Server) = go(s, "Switching rescue mode off") { it.switchBack() }
}
