package org.zalvotix.admin.app

import java.util.concurrent.CancellationException

import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.ServerMove

/**
 * Checks one step of a move now and records the outcome: "done" when the
 * check passes (marking the step done if it is not yet), otherwise
 * "byhand" or "waiting" depending on the step's mode.
 */
internal suspend fun ServerMoveHub.checkNowCore(st: MoveStep, m: ServerMove, id: String) {
    try {
        val v = st.check(m)
        // Re-read the record after the check, falling back to m if it is gone.
        val fresh = get(id) ?: m
        if (v.ok) {
            record(fresh, st.id, "done", st.resultLine(fresh))
            if (!st.done(fresh)) {
                // The step is recorded again so the result line comes from the move after
                // markDone.
                val now = st.markDone(fresh)
                record(now, st.id, "done", st.resultLine(now))
            }
        } else {
            val state = if (modeOf(fresh, st) == StepMode.MANUAL) "byhand" else "waiting"
            record(fresh, st.id, state, v.message.ifBlank { "Not done yet" })
        }
    } catch (ce: CancellationException) {
        throw ce
    } catch (s: ServerMoveHub.Stop) {
        message = s.text
    } catch (e: Exception) {
        message = "Something went wrong (${e::class.simpleName})."
    } finally {
        // Cleared on every outcome, including cancellation.
        running = false
    }
    val after = get(id)
    if (after != null && after.state == "running") {
        val saved = save(id)
        // Reads the running flag; the value is not used.
        if (saved == null || !saved.paused) running
    }
}
