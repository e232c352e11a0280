package org.zalvotix.admin.app

import java.util.concurrent.CancellationException
import kotlin.collections.listOf
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.platform.KeepAlive
import org.zalvotix.admin.platform.RunResult
import kotlinx.serialization.json.JsonObject

class ServerMoveHub(private val controller: Controller) {
    private var pwMem: String? = null
    private var provisioner: MoveProvisioner

    // Runs one move under a keep-alive hold; a stop or error marks the move as failed, and the run state
    // is always cleared at the end.
    private suspend fun drive(id: String) {
        // If the move is gone, the running flag is still cleared.
        val m0 = get(id) ?: run { setRunning(false); return }
        val server = server(m0.aId)
        val hold = controller.p.keepAlive.hold("Moving " + m0.name, "Starting")
        try {
                // A retried failed move goes back to running with the old error cleared.
                if (m0.state == "failed") put(m0.copy(state = "running", stopError = ""))
                controller.systemJobs[m0.aId] = "Moving"
                steps(id, hold)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not recorded as a failed move;
            // the finally block still clears the run state.
            throw ce
        } catch (b: Stop) {
            val m = get(id)
            if (m != null) {
                put(m.copy(state = "failed", stopStep = b.step.n, stopError = b.text))
                note(server, "Moving " + m0.name + " stopped", b.text, false)
            }
        } catch (e: Exception) {
            val m = get(id)
            if (m != null) {
                // An unexpected error is pinned to the step the move was on, or CHECK if none is
                // known.
                val step = stepOf(m) ?: MoveStage.CHECK
                put(m.copy(state = "failed", stopStep = step.n,
                    stopError = "Something went wrong (" + e::class.simpleName + ")."))
                note(server, "Moving " + m0.name + " stopped", "Something went wrong.", false)
            }
        } finally {
            setRunning(false)
            setStepNote("")
            pwMem = null
            controller.systemJobs.remove(m0.aId)
            hold.close()
        }
    }

    private fun note(s: Server?, title: String, body: String, ok: Boolean) {
        if (s != null) {
            controller.jobNote(s, "move", title, body, false)
                controller.activity.appTaskEnded(s, title, ok); }
    }

    internal fun say(m: ServerMove, text: String) {
        setStepNote(text)
        server(m.aId)?.let { controller.jobNote(it, "move", "Moving " + m.name, text, true) }
    }
    /**
     * Stage only moves forward: a stored stage of 4 with n = 3 stays 4. The stored copy is re-read
     * so fields written since m was read are kept.
     */
    internal fun bump(m: ServerMove, n: Int): ServerMove = put((get(m.id) ?: m).copy(stage = maxOf((get(m.id) ?: m).stage, n)))

    private suspend fun steps(id: String, hold: KeepAlive.Hold) {
        processRun(id, hold)
    }

    // Buy and bring up a new server, writing its id back to the move.
    internal suspend fun make(m0: ServerMove): ServerMove {
        var m = m0
        if (!m.newServer) return m
        // A new server that already runs ZalvoTix is used as is.
        val seed = m.bId?.let { server(it) }
        if (seed?.runsZalvoTix == true) return m

        val hooks = object : MoveHooks {
            override fun say(text: String) = this@ServerMoveHub.say(m, text)
            override fun purchasing() {
                // Each hook re-reads the stored move before writing, so changes saved in between
                // are not lost, and m tracks the latest copy for say().
                m = put((get(m.id) ?: m).copy(occPurchase = true))
            }
            override fun adopted(serverId: String) {
                m = put((get(m.id) ?: m).copy(bId = serverId))
            }
        }
        try {
                val sid = provisioner.make(m, hooks)
                // Records the returned id unless the adopted() hook already set it.
                if (m.bId != sid) m = put((get(m.id) ?: m).copy(bId = sid))
        } catch (t: MoveFailure) {
                throw Stop(MoveStage.MAKE, t.text)
}
        return get(m.id) ?: m
    }

    // The new server has to run ZalvoTix before anything useful can happen on it, so a box without it,
    // or with one too old for a move, stops the move here.
    internal suspend fun checkTarget(m: ServerMove): ServerMove {
        val b = server(m.bId) ?: throw Stop(MoveStage.SETUP, "The new server is not in the app any more.")
        val probe = cmd(b, listOf("move", "status", "--json"), 60)
        if (probe.noCli) throw Stop(MoveStage.SETUP, "ZalvoTix is not on ${b.name} yet. Install it there, then try again.")
        // Missing JSON or a false "ok" is treated as a version too old.
        if (probe.obj == null || !probe.ok) throw Stop(MoveStage.SETUP, "ZalvoTix on ${b.name} is too old for a move. Update it, then try again.")
        return get(m.id) ?: m
    }

    // The outcome of a ZalvoTix command run on a server.
    class Out(val run: RunResult?, val obj: JsonObject?, val line: String, val dropped: Boolean, val noCli: Boolean) {
        val ok: Boolean get() = obj != null && MoveCli.bool(obj, "ok")
    }

    // Stops a move at the given step with a message for the user.
    class Stop(val step: MoveStage, val text: String) : Exception(text)
}
