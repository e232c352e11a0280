package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.EncryptStep
import org.zalvotix.admin.install.InstallLpStep
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.install.ReinstallStep
import org.zalvotix.admin.install.StepChoice

/**
 * The setup run: builds the plan of steps and runs them one after the
 * other, with observable state for the UI.
 */
public class SetupRun(private val controller: Controller) {

  public var steps: List<RunStep> by mutableStateOf(emptyList())
  public var running: Boolean by mutableStateOf(false)
  public var finished: Boolean by mutableStateOf(false)
  public var error: String by mutableStateOf("")

  public fun reset() { steps = emptyList(); running = false; finished = false; error = "" }

  public val doneCount: Int
    get() = steps.count { it.state == RunState.DONE }

  public val fraction: Float
    get() = if (steps.isEmpty()) 0f else (doneCount + if (steps.any { it.state == RunState.NOW }) 0.4f else 0f) / steps.size

  public val minutesLeft: Int
    get() = ((steps
      .filter { it.state == RunState.PENDING || it.state == RunState.NOW }
      .sumOf { it.typicalSecs } + 59) / 60)

  /** The plan, built from what the earlier steps already decided. */
  public fun plan(): List<RunStep> {
    val inst = controller.installer
    val wiz = controller.wizard
    val hazard = inst.safety
    val s = inst.ctx().server
    val out = mutableListOf<RunStep>()
    // A server that was ordered shows up as an already finished step.
    val bought = (inst.path == PathId.BUY || inst.path == PathId.MAIL) && wiz.buyPhase == Phase.DONE
    if (bought || wiz.wasBought) {
      out += RunStep("ordered", "Server ordered", 0, RunState.DONE)
    }
    // Clean system first and only when asked for.
    if (inst.draft["erase"] == "yes") out += RunStep("erase", "Clean system installed", 240)
    // A server that was already encrypted here is not encrypted again.
    if (hazard.diskPassword() != null && s?.madeHere?.contains("encrypt") != true) {
      out += RunStep("encrypt", "Disk encrypted", 480)
    }
    if (s?.runsZalvoTix != true) {
      out += RunStep("install", "Installing ZalvoTix", 360)
    }
    if (inst.wantDomain != null) {
      out += RunStep("domain", "Web address and padlock", 60)
    }
    return out.toList()
  }

  /**
   * Runs the steps back to back: each step's own action is called and
   * the wizard state is watched until it finishes. A failure stops the
   * run; starting again continues with the steps that are not done.
   */
  public fun start() {
    // Stops a second coroutine from running the same steps at the same time.
    if (running) return
    // The plan is built only once. A restart reuses it, and only reset() makes the next start
    // build a new one.
    if (steps.isEmpty()) steps = plan()
    running = true; finished = false; error = ""
    // Steps already done stay done, failed ones get another pass.
    for (st in steps) if (st.state == RunState.FAILED) st.state = RunState.PENDING
    controller.scope.launch {
      try {
        for (st in steps) {
          // Skips steps finished in an earlier pass and the "ordered" step, which is created
          // already done.
          if (st.state == RunState.DONE) continue
          st.state = RunState.NOW
          val took = controller.p.now()
          val fail = runOne(st)
          // Clamped at zero so a clock stepping back never gives a negative duration.
          st.tookSecs = ((controller.p.now() - took) / 1000).coerceAtLeast(0)
          if (fail != null) {
            st.state = RunState.FAILED; st.note = fail; error = fail
            return@launch
          }
          st.state = RunState.DONE
        }
        finished = true
      } finally { running = false }
    }
  }

  /**
   * Polls once a second. Returns true when either condition holds, so callers must check which one
   * it was. Returns false only once maxMs has passed.
   */
  private suspend fun waitFor(maxMs: Long, done: () -> Boolean, failed: () -> Boolean): Boolean {
    var waited = 0L
    while (!done() && !failed()) {
      if (waited >= maxMs) return false
      delay(1000)
      waited += 1000
    }
    return true
  }

  /** Runs one step to its finish; null on success, else the error message. */
  private suspend fun runOne(st: RunStep): String? {
    val inst = controller.installer
    val wiz = controller.wizard
    val hazard = inst.safety
    val ctx = inst.ctx()
    when (st.id) {
      "encrypt" -> {
        val pw = hazard.diskPassword() ?: return "There is no disk password."
        // Bring the wizard to its encryption phase unless it is already there.
        if (wiz.encPhase != Phase.RUNNING && wiz.encPhase != Phase.NEEDS_INPUT) {
          wiz.continueToEncrypt()
        }
        val save = hazard.disk == DiskChoice.SAVED || inst.draft["savemine"] == "1"
        val res = EncryptStep.act(ctx, StepChoice(
          "encrypt", "Encrypt",
          values = mapOf("password" to pw, "again" to pw, "save" to save.toString()),
        ))
        when (res) {
          is ActResult.Failed -> return res.message
          is ActResult.NeedsKeeper -> return res.message
          else -> {}
        }
        if (!waitFor(90 * 60_000L, { wiz.encPhase == Phase.DONE },
          { wiz.encPhase == Phase.FAILED || wiz.encPhase == Phase.IDLE })
        ) return "The encryption is taking longer than 90 minutes, so this stopped waiting. It may still be running: look at the server before doing anything else."
        // Reached on FAILED or IDLE. Anything but DONE is reported as an error.
        if (wiz.encPhase != Phase.DONE) return wiz.encMessage.ifBlank { "The encryption didn't finish." }
        // Encryption finished: an own password is no longer kept.
        hazard.confirmed()
        // Cleared only after the wizard reports DONE, so a failed run keeps the password for the
        // retry.
        if (hazard.disk == DiskChoice.OWN) { hazard.password = ""; hazard.again = "" }
        wiz.continueToInstall()
        return null
      }
      "erase" -> {
        val res = ReinstallStep.act(ctx, StepChoice(
          "wipe", "Erase",
          values = mapOf("typed" to wiz.serverName, "override" to "true"),
        ))
        if (res is ActResult.Failed) return res.message
        if (!waitFor(40 * 60_000L, { wiz.reinstallPhase == Phase.DONE },
          { wiz.reinstallPhase == Phase.FAILED })
        ) return "The reinstall is taking longer than 40 minutes, so this stopped waiting. Look at the server in your hosting account; nothing more was done."
        if (wiz.reinstallPhase == Phase.FAILED) return wiz.reinstallMessage.ifBlank { "The reinstall didn't finish." }
        // The new system is up: move the wizard on to encryption.
        wiz.continueToEncrypt()
        return null
      }
      "install" -> {
        val res = InstallLpStep.act(inst.ctx(),
          StepChoice("install", "Install"))
        if (res is ActResult.Failed) return res.message
        if (!waitFor(60 * 60_000L, { wiz.installPhase == Phase.DONE },
          { wiz.installPhase == Phase.FAILED })
        ) return "The install is taking longer than an hour, so this stopped waiting. Look at the server before running it again."
        if (wiz.installPhase == Phase.FAILED) return wiz.installMessage.ifBlank { "The install didn't finish." }
        return null
      }
      "domain" -> {
        // Never fails. With no server known, the step does nothing and still counts as done.
        inst.ctx().server?.let { inst.applyDomain(it) }
        return null
      }
      else -> return null
    }
  }
}
