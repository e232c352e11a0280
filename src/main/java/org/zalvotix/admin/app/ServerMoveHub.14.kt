package org.zalvotix.admin.app

import java.util.concurrent.CancellationException
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.install.Verified
import org.zalvotix.admin.platform.KeepAlive

class ServerMoveHub {
    /** A step that needs the operator: the move parks as waiting with this text. */
    class NeedsYou(val text: String) : Exception(text)

    /** A step that failed for good: the move records it as failed and rethrows. */
    class Stop(val step: MoveStage, val text: String) : Exception(text)

    // Id of the destructive step the operator OK'd to run again; cleared once a step runs.
    private var okFor: String? = null
    // Move ids whose erasing step the operator OK'd.
    private val eraseOk = HashSet<String>()
    // One-shot OKs for asksFirst steps, keyed "moveId:stepId".
    private val okSteps = HashSet<String>()

    /**
     * Runs one step per pass and rereads the move each time; returns when paused, when no step is
     * left, or when a step parks.
     */
    internal suspend fun processRun(id: String, hold: KeepAlive.Hold) {
        while (true) {
            var move = get(id) ?: return
            // Pause is checked on every pass, so it takes effect between steps, never inside one.
            if (save(id)?.paused == true) return
            val ctx = ctx(move)
            // The first step that applies and is not already done.
            val step = process.steps.firstOrNull { it.applies(ctx) && it.detect(ctx) !is StepStatus.Done }
                ?: return
            val mode = modeOf(move, step)
            if (mode == StepMode.AUTO) {
                // Key example: move "m1", step "copy" gives "m1:copy".
                if (step.asksFirst && "$id:${step.id}" !in okSteps) {
                    record(move, step.id, "waiting", "Needs your OK")
                    return
                }
                // One erase OK covers every erasing step of this move.
                if (step.erases && id !in eraseOk) {
                    val machine = server(move.bId)?.name ?: "the machine"
                    record(move, step.id, "waiting", "Needs your OK to erase $machine")
                    return
                }
                // An observed step whose outcome is already there is marked done without running it.
                if (step.observes) {
                    // A failing check counts as "not done yet", so the step runs below.
                    val outcome = try { step.check(move) } catch (e: CancellationException) { throw e } catch (e: Exception) { Verified(false) }
                    if (outcome.ok) {
                        val moved = step.markDone(move)
                        val rebound = step.endsStage?.let { bump(moved, it) } ?: moved
                        record(rebound, step.id, "done", step.resultLine(rebound))
                        continue
                    }
                }
            } else {
                // Non-automatic steps are only checked: done when the check agrees, else parked.
                record(move, step.id, "running")
                val outcome = step.check(move)
                if (outcome.ok) {
                    move = step.markDone(move)
                    record(move, step.id, "done", step.resultLine(move))
                    continue
                }
                val status = if (mode == StepMode.MANUAL) "byhand" else "waiting"
                val message = outcome.message.ifBlank {
                    if (mode == StepMode.MANUAL) "Waiting for you" else "Not done yet"
                }
                record(move, step.id, status, message)
                return
            }
            // A destructive step that was left waiting runs again only with the operator's OK.
            val lastStatus = save(id)?.steps?.get(step.id)?.status
            val wasParked = lastStatus == "waiting" || lastStatus == "byhand"
            // The saved status must be read before the "running" record below overwrites it, or a
            // parked step would look freshly started.
            if (step.destructive && wasParked && okFor != step.id) {
                record(move, step.id, "waiting", "Needs your OK to run")
                return
            }
            // Cleared before the run so one OK allows exactly one rerun of one step.
            okFor = null
            val doing = step.doing
            if (doing != null) {
                hold.update(doing)
                say(move, doing)
            }
            record(move, step.id, "running")
            try {
                move = step.run(move)
                move = step.endsStage?.let { bump(move, it) } ?: move
                record(move, step.id, "done", step.resultLine(move))
            } catch (e: NeedsYou) {
                // Not a failure: the move waits for the operator.
                record(move, step.id, "waiting", e.text)
                return
            } catch (e: Stop) {
                record(move, step.id, "failed", e.text)
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only a generic line is recorded for the operator; the original exception still
                // propagates.
                record(move, step.id, "failed", "Something went wrong.")
                throw e
            }
        }
    }
}
