package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.ProcessSave
import org.zalvotix.admin.model.ServerMove

// This file shows part of the ServerMoveHub class: the handlers that change a server move
// (disk plan, rescue password, erase and unlock steps, pausing and continuing a run).
// It uses these members declared elsewhere in the class:
//   val pollMs: Long
//   internal val prep: RentedPrep
//   var running: Boolean
//   fun get(id: String): ServerMove?
//   internal fun put(m: ServerMove): ServerMove
//   internal fun server(id: String): Server?
//   internal fun launchRun(id: String)
//   internal fun save(id: String): ProcessSave?
//   private fun putSave(s: ProcessSave)
//   internal fun record(m: ServerMove, stepId: String, s: String, line: String)
//   internal fun ctx(m: ServerMove): ProcessCtx
//   val process: MoveProcess
//   fun modeOf(m: ServerMove, step: MoveStep): StepMode
class ServerMoveHub(private val c: Controller) {

    // What to tell someone whose rescue password did not work, per move
    val rescuePwError: SnapshotStateMap<String, String> = mutableStateMapOf()

    // The id of the step the person last confirmed
    private var okFor: String? = null

    // The steps the person has cleared to run without being asked again, per move:step
    private val okSteps: HashSet<String> = HashSet()

    // The moves whose erasing steps the person has cleared
    private val eraseOk: HashSet<String> = HashSet()

    // The moves cleared to erase their drives again
    private val eraseAgainOk: HashSet<String> = HashSet()

    // The moves whose typed unlock is being watched
    private val typedWatch: HashSet<String> = HashSet()

    // Sets the disk plan, unless the encryption is already done
    fun setDiskPlan(id: String, plan: String) {
        val m = get(id) ?: return
        if (m.encDone) return
        put(m.copy(plan = plan))
    }

    // Sets how a step runs; AUTO clears the override
    fun setStepMode(id: String, stepId: String, mode: StepMode) {
        val m = get(id) ?: return
        val ctx = ctx(m)
        ctx.setMode(stepId, if (mode == StepMode.AUTO) null else mode)
    }

    // The person has typed the rescue password; it is wiped once used or refused
    fun submitRescuePassword(id: String, pw: CharArray) {
        val m = get(id)
        if (m == null) {
            // The password is wiped on every path, including refusals, so the caller's array is
            // blank afterwards.
            pw.fill('\u0000')
            return
        }
        if (running) {
            pw.fill('\u0000')
            return
        }
        // Set before launching, so a second submit during the check is refused rather than run
        // twice.
        running = true
        rescuePwError.remove(id)
        c.scope.launch {
            var ok = false
            try {
                ok = prep.rescueWithPassword(m, pw)
                if (ok) {
                    // Re-reads the move so changes made during the check are kept; falls back to
                    // the old copy if it was removed.
                    val now = put((get(id) ?: m).copy(rescued = true))
                    record(now, "rescue", "done", "The rescue system answers")
                } else {
                    rescuePwError[id] = "The rescue password was not accepted. Use the newest one in the email."
                }
            } catch (e: Stop) {
                rescuePwError[id] = e.text
            } catch (e: CancellationException) {
                // Cancellation is passed on so the coroutine stops instead of showing an error.
                throw e
            } catch (e: Exception) {
                rescuePwError[id] = "Something went wrong (${e::class.simpleName})."
            } finally {
                pw.fill('\u0000')
                running = false
            }
            // Once the rescue answers, the run carries on
            if (ok) continueRun(id)
        }
    }

    // Clears the drives to be erased again and continues the run as confirmed
    fun eraseAgain(id: String) {
        if (get(id) == null) return
        eraseAgainOk.add(id)
        // Also clears the erasing steps, so the confirmed run does not stop to ask again.
        eraseOk.add(id)
        continueRun(id, true)
    }

    // The encryption is left to the person: the step turns manual
    fun finishByHand(id: String) {
        val m = get(id) ?: return
        setStepMode(id, "encrypt", StepMode.MANUAL)
        record(m, "encrypt", "byhand", "Run the command yourself, then check")
    }

    // Shows the unlock card of the target server on the home screen
    fun openUnlockCard(id: String) {
        val m = get(id) ?: return
        val s = server(m.bId) ?: return
        c.screen = Screen.Home
        c.select(s.id)
        c.openUnlock(s)
    }

    // Polls until the typed unlock is seen, then marks the move unlocked and continues
    // the run; gives up after 30 minutes
    internal fun watchTypedUnlock(id: String) {
        // add returns false if this move is already watched, so only one watcher runs per move.
        if (!typedWatch.add(id)) return
        c.scope.launch {
            try {
                var waited = 0L
                while (waited <= 30 * 60 * 1000L) {
                    val m = get(id) ?: break
                    // Stops once the move leaves running or failed, for example when it is done.
                    if (m.state != "running" && m.state != "failed") break
                    val r = prep.unlockCheck(m)
                    if (r.ok) {
                        val now = put(m.copy(unlocked = true))
                        record(now, "unlock", "done", "Unlocked")
                        continueRun(id)
                        break
                    }
                    // Waits pollMs, at most 2000 ms and at least 1 ms; with pollMs 5000 it checks
                    // every 2000 ms, up to 901 times.
                    delay(minOf(pollMs, 2000L).coerceAtLeast(1L))
                    // Counts only the sleeps, so the time taken by each check adds to the 30
                    // minutes.
                    waited += minOf(pollMs, 2000L).coerceAtLeast(1L)
                }
            } finally {
                // Cleared even on cancellation, so a later call can start a fresh watch.
                typedWatch.remove(id)
            }
        }
    }

    // Marks the move's saved process as paused
    fun pause(id: String) {
        val m = get(id) ?: return
        // With no saved process yet, a new one is created so the pause is kept.
        val sv = save(id) ?: ProcessSave(id, "MOVE", m.aId)
        putSave(sv.copy(paused = true))
    }

    fun continueRun(id: String, confirmed: Boolean = false) {
        val m = get(id) ?: return
        // Refused while another run is going or once the move is done or back.
        if (running || m.state == "done" || m.state == "back") return
        val sv = save(id)
        if (sv != null) putSave(sv.copy(paused = false))
        // The first step that applies and is not done yet; confirming clears it to run
        val pending = process.steps.firstOrNull { s -> s.applies(ctx(m)) && s.detect(ctx(m)) !is StepStatus.Done }
        if (pending != null && confirmed) {
            okFor = pending.id
            if (pending.erases) eraseOk.add(id)
            okSteps.add("$id:${pending.id}")
        }
        launchRun(id)
    }

    // A run that stopped: the step plus a readable note
    class Stop(val step: MoveStage, val text: String) : Exception(text)

    // Whether the step must wait for the person's okay before it runs
    fun needsOk(m: ServerMove, step: MoveStep): Boolean {
        /**
         * A step waits if it asks first and is not cleared for this move, or erases without
         * eraseOk, unless its mode is not AUTO.
         */
        if ((!step.asksFirst || okSteps.contains("${m.id}:${step.id}") || modeOf(m, step) != StepMode.AUTO) &&
            (!step.erases || eraseOk.contains(m.id) || modeOf(m, step) != StepMode.AUTO)
        ) {
            // A destructive step saved as waiting or byhand still waits in AUTO mode, even when
            // cleared.
            if (step.destructive) {
                val st = save(m.id)?.steps?.get(step.id)?.status
                if (st == "waiting" || st == "byhand") {
                    if (modeOf(m, step) == StepMode.AUTO) return true
                }
            }
            return false
        }
        return true
    }
}
