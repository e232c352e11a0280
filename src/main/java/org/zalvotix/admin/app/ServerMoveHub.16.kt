package org.zalvotix.admin.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.ServerMove

class ServerMoveHub(private val controller: Controller) {

    class Stop(val step: MoveStage, val text: String) : Exception(text)

    // Moves whose erasing, and "move:step" pairs whose steps, the operator has already confirmed.
    private val eraseOk = java.util.HashSet<String>()
    private val okSteps = java.util.HashSet<String>()

    /**
     * Checks one step against the machine's current state and records the result.
     */
    fun checkNow(id: String, stepId: String) {
        val m = get(id) ?: return
        val step = process.step(stepId) ?: return
        /**
         * Only one job runs at a time. The flag is set before launching and cleared in finally,
         * whatever the outcome.
         */
        if (running) return
        running = true
        controller.scope.launch {
            try {
                if (step.isOnMachine) {
                    val sid = m.bId
                    val server = if (sid != null) server(sid) else null
                    // With no server id set, this is reported the same way as an unreachable
                    // machine.
                    if (server == null || !hostReady(server)) {
                        record(m, step.id, "failed", "The machine cannot be reached over SSH to check it.")
                    } else if (step.done(m)) {
                        record(m, step.id, "done", step.resultLine(m))
                    } else {
                        // Leave it failed, but say what is in the way instead of the raw program output.
                        val why = readiness(server).summary
                        record(m, step.id, "failed", if (why.isNotEmpty()) why
                            else "The server does not match what the move expects yet.")
                    }
                } else {
                    // Other steps are checked by running them.
                    step.run(m)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the job instead of the next handler
                // recording it as a failed check.
                throw e
            } catch (e: Stop) {
                record(m, step.id, "failed", e.text)
            } catch (e: Exception) {
                record(m, step.id, "failed", "Could not check this step.")
            } finally { running = false; stepNote = "" }
        }
    }

    /** Run this one step again, or ask the operator to confirm first when it is risky. */
    fun runAgain(id: String, stepId: String, confirmed: Boolean = false): Boolean {
        val m = get(id) ?: return false
        val step = process.step(stepId) ?: return false
        if (running) return false
        val done = step.done(m)
        if (step.erases && !confirmed && !(id in eraseOk)) {
            val s = server(m.bId); val what = s?.name ?: "the machine"
            message = "Confirm first: $what is erased and encrypted."
            return false
        }
        if (step.asksFirst && !confirmed && ("$id:${step.id}" !in okSteps)) {
            message = "Confirm first: ${step.title} removes something."
            return false
        }
        // A confirmation is remembered per move (erasing) and per move and step (removal), so
        // later reruns skip those two prompts. The one-way and destructive prompts below ask on
        // every call.
        if (confirmed && step.erases) eraseOk.add(id)
        if (confirmed) okSteps.add("$id:${step.id}")
        // A finished step runs again only when it is rerunnable or still reports unfinished work.
        if (done && !step.rerunnable && !step.unfinished(m)) {
            message = "${step.title} already happened and is not run twice."
            return false
        }
        if (step.oneWay && !confirmed) {
            message = "Confirm first: ${step.title} cannot be undone."
            return false
        }
        if (step.destructive && !confirmed) {
            message = "Confirm first: ${step.title} stops or removes something."
            return false
        }
        // A step that has not finished yet resumes the whole move from here, not just this step.
        if (!done) { continueRun(id, confirmed); return true }
        running = true
        controller.scope.launch {
            try {
                record(m, step.id, "running")
                val m1 = step.run(m)
                // Records the move returned by the step, since running it may change the move.
                record(m1, step.id, "done", step.resultLine(m1))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Stop) {
                record(m, step.id, "failed", e.text); message = e.text
            } catch (e: Exception) {
                message = "Something went wrong (${e::class.simpleName})."
            } finally { running = false; stepNote = "" }
        }
        return true
    }

    /** The old server may be stopped once the final stage of the move has started. */
    fun oldMayBeStopped(m: ServerMove): Boolean =
        m.finalStarted

    /** Run a failed move again. */
    fun tryAgain(id: String) {
        val m = get(id) ?: return
        // Only a move in the "failed" state is restarted.
        if (m.state == "failed" && !running) launchRun(id)
    }

    /** Move back to the old server. */
    fun moveBack(id: String) {
        val m = get(id) ?: return
        if (running) return
        running = true; message = ""
        controller.scope.launch {
            try { doBack(m) }
            catch (e: CancellationException) { throw e }
            catch (e: Stop) { message = e.text }
            catch (e: Exception) { message = "Something went wrong (${e::class.simpleName})." }
            finally { running = false; stepNote = "" }
        }
    }

}
