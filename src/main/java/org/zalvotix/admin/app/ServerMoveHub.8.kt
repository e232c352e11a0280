package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.platform.RunResult

class ServerMoveHub {

    private var pollMs: Long

    /** What one remote CLI call produced. */
    class Out(val run: RunResult?, val obj: JsonObject?, val line: String, val dropped: Boolean, val noCli: Boolean) {
        /**
         * False whenever the call produced no JSON object.
         */
        val ok: Boolean get() = obj != null && MoveCli.bool(obj, "ok")
    }

    /** What a server reports it is doing. */
    class Status(val phase: String, val running: Boolean, val can: List<String> = emptyList())

    /** A failure that stops the move on [step]. */
    class Stop(val step: MoveStage, val text: String) : Exception(text)

    /**
     * Restore the move onto the new server.
     * Replayable: a run that already reached "applied" is not launched again.
     */
    internal suspend fun restoreApply(m0: ServerMove): ServerMove {
        val new = server(m0.bId) ?: throw Stop(MoveStage.FINAL, "The new server is not in the app any more.")
        val pw = password(m0.id)
            ?: throw Stop(MoveStage.FINAL, "The move's password is missing from this device. Start the move again.")
        /**
         * Checked only after both lookups, so a move whose new server or password is gone still
         * stops here even when already applied.
         */
        if (m0.applied) return m0

        val idle = waitIdle(new)
        /**
         * Re-reads the stored move so fields saved since m0 was read are kept, falling back to m0
         * if it is no longer stored.
         */
        if (idle?.phase == "applied") return put((get(m0.id) ?: m0).copy(applied = true))

        val out = long_(new, listOf("move", "apply", "--from", "auto", "--json-progress"), pw, m0, setOf("applied"))
        if (!out.ok) {
            val failed = MoveCli.strings(out.obj, "failed")
            throw Stop(
                MoveStage.FINAL,
                if (failed.isNotEmpty())
                    "${failed.size} of the apps did not come up on ${new.name}: ${failed.joinToString(", ")}."
                else MoveCli.error(out.obj, "${new.name} did not finish restoring."),
            )
        }
        /**
         * A zero, negative or missing count keeps the earlier appsDone.
         */
        val restored = MoveCli.long_(out.obj, "restored").toInt().takeIf { it > 0 }
        return put((get(m0.id) ?: m0).copy(applied = true, appsDone = restored ?: m0.appsDone))
    }

    private fun ends(m: ServerMove): Pair<Server, Server> {
        val old = server(m.aId) ?: throw Stop(MoveStage.SWITCH, "The old server is not in the app any more.")
        val new = server(m.bId) ?: throw Stop(MoveStage.SWITCH, "The new server is not in the app any more.")
        return old to new
    }

    /**
     * Switch the web addresses to the new server, unless that step is already done.
     */
    internal suspend fun switchAddresses(m0: ServerMove): ServerMove {
        val (old, new) = ends(m0)

        // Already switched, with nothing left to do by hand.
        if (m0.dnsDone && m0.dnsManual.isEmpty() && m0.stage >= 6) return m0

        say(m0, "Switching the web addresses")
        return switchDns(m0, old, new)
    }

    /**
     * Switch the devices over to the new server, swap the two servers' entries and take over
     * the pairing. The device switch and the swap are skipped once they are done.
     */
    internal suspend fun switchDevicesAndNames(m0: ServerMove): ServerMove {
        val (old, new) = ends(m0)
        var m = m0
        if (!m.devicesDone) {
            say(m, "Switching your devices")
            m = switchDevices(m, old, new)
        }
        if (!m.entriesSwapped) m = swapEntries(m, new, old, "Old ${m.name}")
        // Runs on every call, even when both earlier steps were already done.
        takeOverPairing(m)
        return m
    }

    /**
     * Ask the new server to release the certificates it holds, checking up to three times.
     * Best-effort: the move is marked as released either way.
     */
    internal suspend fun releaseCerts(m0: ServerMove): ServerMove {
        val new = server(m0.bId)
        if (new != null) {
            for (attempt in 0 until 3) {
                val certs = cmd(new, listOf("move", "certs", "--json"), 120)
                // Retries only while certificates are still held and not released; any other
                // answer, including no JSON, ends the loop.
                if (!(MoveCli.bool(certs.obj, "held") && !MoveCli.bool(certs.obj, "released"))) break
                // Waits only between attempts, so at most two delays.
                if (attempt < 2) delay(pollMs)
            }
        }
        // Set even when the server is gone or still holds certificates.
        return put((get(m0.id) ?: m0).copy(certsReleased = true))
    }
}
