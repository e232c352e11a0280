package org.zalvotix.admin.app

import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.provider.Helper
import org.zalvotix.admin.server.EncryptSummary
import org.zalvotix.admin.unlock.UnlockPhase

class Wizard(internal val c: Controller, private var pollMs: Long) {

    internal var diskPw: CharArray? = null
    private var encJob: Job? = null

    /**
     * Switches the server back to its disk, waits for it to ask for the disk password and
     * unlocks it with [pw]. Without [pw] the Unlock screen is opened for the user to type it.
     * With [onlyIfRescue] the switch is skipped when the password prompt is already up.
     */
    internal suspend fun backToDiskAndUnlock(sv: Server, sum: EncryptSummary, pw: CharArray?, helper: Helper, showWizard: Boolean, onlyIfRescue: Boolean = false, onHelperDone: () -> Unit = {}): Boolean {
        // Checked only with onlyIfRescue; a failed or non-Done check counts as no prompt, so the
        // switch still runs.
        val promptUp = onlyIfRescue && withContext(p.io) { (host.promptUp(sum) as? Outcome.Done)?.value == true }
        if (!promptUp) {
            try { withContext(p.io) { host.runHelper(helper, this@Wizard, onHelperDone) } }
            catch (e: Exception) { failEnc("Encrypted, but ${host.name} would not switch the server back to its disk. Do that in the ${host.name} panel, then unlock it from its page."); return false }
            p.local.delete(knownRescue)
        }
        enc(5)
        if (!waitPort(sum.ip, sum.unlockPort, true)) {
            failEnc("Encrypted, but the server did not come back asking for its password. Look at its console."); return false
        }
        // An empty fingerprint list skips pinning; a message from pin ends the run as a failure.
        sum.unlockFingerprints.takeIf { it.isNotEmpty() }?.let { pin(sum.ip, sum.unlockPort, it, SshAt.UNLOCK)?.let { m -> failEnc(m); return false } }
        enc(6)   // hand the unlock to our Unlock screen.
        val fresh = c.servers.firstOrNull { it.id == sv.id } ?: run { failEnc("The server was removed."); return false }
        if (showWizard) c.screen = Screen.Wizard
        c.openUnlock(fresh)
        if (pw == null) {
            c.unlockPanel?.takeIf { it.serverId == fresh.id }?.let { it.remember = c.secretsAvailable }
            // No password here, so the user types it in the Unlock screen.
            encPhase = Phase.NEEDS_INPUT
            encMessage = "typed"
            // Returns true although the disk is still locked; the user finishes the unlock.
            return true
        }
        c.submitUnlockChars(fresh, pw)
        if (!waitUnlocked(fresh)) { failEnc("The disk did not unlock. Open the server's page and use Unlock."); return false }
        sum.sshFingerprints.takeIf { it.isNotEmpty() }?.let { pin(sum.ip, sum.sshPort, it, SshAt.MAIN)?.let { m -> failEnc(m); return false } }
        c.forgetExpectedOffline(sv.id)
        c.check(fresh)
        // Setting encAt to the step count marks every step as done.
        encAt = encryptSteps.size
        encPhase = Phase.DONE
        encMessage = "The disk is encrypted and unlocked."
        c.markMade(sv.id, "encrypt")
        checkpoint(WStep.INSTALL)
        // A failure while ending the session does not undo the success.
        runCatching { host.endSession() }
        return true
    }

    /**
     * Starts unlocking a server whose disk the script already encrypted, with [pw] as the
     * disk password if one is given.
     */
    internal fun startUnlockAfterScript(sv: Server, sum: EncryptSummary, pw: String?) {
        // Stops a second unlock job from starting while one runs.
        if (encPhase == Phase.RUNNING) return
        diskPw = pw?.toCharArray()
        encPhase = Phase.RUNNING
        encAt = 4   // the disk is already encrypted, so the screen starts at the unlock steps.
        encMessage = ""
        encJob = c.scope.launch { unlockAfterScript(sv, sum) }
    }

    /** Polls until the disk of [sv] is unlocked, the unlock fails, or the time runs out. */
    internal suspend fun waitUnlocked(sv: Server): Boolean {
        var waitedMs = 0L
        while (waitedMs <= UNLOCK_BUDGET) {
            // If the Unlock panel is closed or shows another server, reachability decides the
            // result.
            val panel = c.unlockPanel?.takeIf { it.serverId == sv.id }
                ?: return c.reach[sv.id] == Reach.ONLINE
            when (panel.phase) {
                UnlockPhase.ONLINE -> return true
                UnlockPhase.WRONG, UnlockPhase.FAILED, UnlockPhase.CHANGED_KEY, UnlockPhase.NEW_KEY -> return false
                else -> {}
            }
            // A zero or negative pollMs still advances by 1 ms, so the loop always ends; a long
            // pollMs is capped, and at 500 ms the budget allows about 480 polls.
            val stepMs = min(pollMs, POLL_CAP).coerceAtLeast(1L)
            delay(stepMs); waitedMs += stepMs
        }
        return false
    }

    companion object {
        // Longest pause between two unlock polls, in milliseconds.
        private const val POLL_CAP = 500L
        // How long waitUnlocked waits for the disk to unlock, in milliseconds.
        private const val UNLOCK_BUDGET = 240_000L
    }
}
