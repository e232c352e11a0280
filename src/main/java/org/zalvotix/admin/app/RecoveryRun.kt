package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Base64
import java.util.concurrent.CancellationException

/**
 * Recover this server: get access back through the provider's rescue
 * system. It can put back this device's own key, a disk-unlock key for an
 * encrypted disk, a new root password and a new WebUI sign-in, chosen one
 * by one.
 *
 * What cannot be known is asked, once, and named plainly: which rescue
 * password the panel showed, and the disk password when LibreVault keeps
 * none. Typed secrets live in memory only and are wiped when the run ends.
 */
class RecoveryRun(private val w: RecoveryWorld) {

    val choices = RChoices()

    var phase by mutableStateOf(RPhase.CONFIRM)
        private set
    val lines = mutableStateListOf<RLine>()
    var message by mutableStateOf("")
        private set

    /** The rescue system was asked to start and is not known to be off. */
    var rescueMayBeOn by mutableStateOf(false)
        private set
    /** The line being worked on, or else the one that failed. */
    val current: RLine? get() = lines.firstOrNull { it.state == RLineState.DOING }
        ?: lines.firstOrNull { it.state == RLineState.FAILED }

    // --- only what cannot be known, held in memory and wiped at the end ---
    private var rescuePw: CharArray? = null
    private var diskPw: String? = null
    /** True while `diskPw` came from LibreVault. Picks the wording when it
     *  does not open the disk. A password typed by hand never sets this. */
    private var diskPwFromVault = false
    /** What the rescue system answered about the disk. */
    private var found: RescueAnswer? = null
    private var encrypted: Boolean? = null
    private var key: String? = null

    val summary = mutableStateListOf<String>()
    /** The disk password was tried and not accepted, so the pause should
     *  say that instead of asking as if it had never been sent. */
    var wrongPassword by mutableStateOf(false)
        private set
    /**
     * Set when fix answers UNLOCK=none. It keeps the summary from claiming the unlock key is back.
     */
    private var noDropbear = false
    /** The root password this run set, kept so a retry reuses it, and the
     *  old one, so a failed fix can put it back. */
    private var newRoot: String? = null
    private var oldRoot: String? = null
    private var rootPasswordSet = false
    /**
     * Index of the step to run next, or of the one that failed or paused.
     */
    private var at = 0
    /**
     * True once the step list is built. A retry then keeps the same lines.
     */
    private var started = false
    private var steps: List<RStep> = emptyList()

    val running get() = phase == RPhase.RUNNING
    val percent: Int get() {
        if (lines.isEmpty()) return 0
        val done = lines.count { it.state == RLineState.DONE || it.state == RLineState.SKIPPED }
        // Done and skipped lines both count, and the floor of 4 keeps the bar from looking empty
        // once lines exist. For example, 0 of 9 gives 4 and 3 of 9 gives 33.
        return (done * 100 / lines.size).coerceIn(4, 100)
    }

    private fun log(t: String) = w.log("recover: $t")

    // --- entry ---------------------------------------------------------

    suspend fun start() {
        // A fresh start, a start after switching back, or picking up once
        // the vault is open. A started run that failed goes on with retry().
        if (!(phase == RPhase.BACK ||
                !started && (phase == RPhase.CONFIRM || phase == RPhase.NEEDS_VAULT ||
                    phase == RPhase.NEEDS_DISK_PASSWORD || phase == RPhase.FAILED) ||
                started && phase == RPhase.NEEDS_VAULT)) return
        // Coming back from BACK, every flag and panel answer from the last run is cleared. An old
        // panelOnDone would otherwise skip the panel pause.
        if (phase == RPhase.BACK) {
            // The server is back as it was: the next run begins from nothing.
            started = false
            rescueMayBeOn = false
            rootPasswordSet = false
            noDropbear = false
            panelOnDone = false
            panelOffDone = false
            panelBackDone = false
            panelWants = 0
            at = 0
        }
        summary.clear()
        wrongPassword = false
        val key = w.deviceKey()
        when (key) {
            is DeviceKey.None -> return stop("This device has no SSH key to log in to the rescue system with. " +
                "Open Keys, make or pick one, and try again. Nothing was changed.")
            is DeviceKey.Unreadable -> {
                // Say so and wait for the vault to open.
                phase = RPhase.NEEDS_VAULT
                message = "${key.why} Nothing was changed."
                return
            }
            is DeviceKey.Ok -> this.key = key.line
        }

        // LibreVault walks in with the password when it keeps one.
        if (w.knownEncrypted && diskPw == null) {
            // Runs only while no password is held, so a password typed at the pause is not
            // replaced by the vault's.
            when (val dp = w.diskPassword()) {
                is DiskPw.Found -> { diskPw = dp.pw; diskPwFromVault = true }
                is DiskPw.Locked -> {
                    phase = RPhase.NEEDS_VAULT
                    // Same as the SSH key above: tell the truth plainly and
                    // wait for the vault to open.
                    message = "${dp.why} Nothing was changed."
                    return
                }
                DiskPw.Absent -> {
                    phase = RPhase.NEEDS_DISK_PASSWORD
                    message = "LibreVault does not keep this server's disk password. Type it once; " +
                        "nothing was changed yet."
                    return
                }
            }
        }

        // Build the steps only on a fresh start: the same lines are shown
        // again when it is retried.
        if (!started) {
            // Steps run in the order RStep declares them. WEBUI is left out unless it was chosen.
            steps = RStep.values().filter { it != RStep.WEBUI || choices.resetWebui }
            lines.clear(); lines += steps.map { RLine(it) }
            at = 0
            started = true
        }
        phase = RPhase.RUNNING; message = ""
        drive()
    }

    /** Resume after the user has answered what it paused for. */
    suspend fun resume() {
        when (phase) {
            RPhase.NEEDS_VAULT -> {
                // Before the step list exists there is nothing to drive:
                // start over instead.
                if (!started) { start(); return }
                // The step at `at` runs again from its start, now with the vault open.
                phase = RPhase.RUNNING; message = ""
                drive()
            }
            RPhase.NEEDS_DISK_PASSWORD -> {
                // Continue does nothing until a disk password has been submitted.
                if (diskPw == null) return
                if (!started) { start(); return }
                phase = RPhase.RUNNING; message = ""; drive()
            }
            RPhase.NEEDS_RESCUE_PASSWORD -> {
                if (rescuePw == null) return
                phase = RPhase.RUNNING; message = ""; drive()
            }
            RPhase.NEEDS_PANEL -> {
                // Continue means the user has done it in the panel.
                when (panelWants) {
                    1 -> if (!panelOnDone) return
                    2 -> if (!panelOffDone) return
                    3 -> if (!panelBackDone) return
                    else -> return
                }
                // The switch-back pause ends in finishBack(), not in drive(). The step list is not
                // picked up again.
                if (panelWants == 3) { panelWants = 0; panelBackDone = false; return finishBack() }
                phase = RPhase.RUNNING; message = ""; drive()
            }
            else -> Unit
        }
    }

    /** The disk password was typed at the pause. */
    fun submitDiskPassword(pw: String) {
        diskPw = pw; diskPwFromVault = false; wrongPassword = false
    }

    /** A rescue password was pasted after the rescue system did not take
     *  this device's key. */
    fun submitRescuePassword(pw: CharArray) {
        // A password pasted earlier is overwritten in place before it is replaced.
        rescuePw?.fill('\u0000'); rescuePw = pw
    }

    /** The user says the panel step is done. */
    fun panelDone() {
        when (panelWants) {
            1 -> panelOnDone = true
            2 -> panelOffDone = true
            3 -> panelBackDone = true
        }
    }

    private var panelWants = 0 // 0 none, 1 start rescue, 2 leave rescue, 3 switch back
    private var panelOnDone = false
    private var panelOffDone = false
    private var panelBackDone = false

    // --- execution -----------------------------------------------------

    /** Try again from the step that failed. Nothing done before it is redone. */
    suspend fun retry() {
        if (phase != RPhase.FAILED) return
        // `at` still points at the failed line, because drive() did not move past it.
        lines.getOrNull(at)?.apply { state = RLineState.WAITING; note = "" }
        phase = RPhase.RUNNING; message = ""
        drive()
    }

    /** Switch the rescue system off and put the server back as it was. */
    suspend fun switchBack() {
        // Ignored while steps are running, so two runs never drive the server at once.
        if (phase == RPhase.RUNNING) return
        phase = RPhase.RUNNING; message = "Putting the server back as it was"
        try {
            if (w.rescueUp()) {
                val open = runScript("close")
                // Failures here are swallowed on purpose: rescue mode is switched off whether or
                // not this works.
                w.run(open, null, 60_000)
            }
        } catch (_: Throwable) { /* switching rescue off is itself the point */ }
        if (!w.viaApi) {
            // Rescue mode can only be switched off in the panel here.
            panelWants = 3
            phase = RPhase.NEEDS_PANEL
            message = "Switch rescue mode off in ${w.company}'s panel, then press Continue. " +
                "${w.serverName} then restarts from its own disk."
            return
        }
        finishBack()
    }

    private suspend fun finishBack() {
        phase = RPhase.RUNNING
        // If switching off fails, the run stays FAILED and rescue counts as possibly on.
        val err = w.rescueOff()
        if (err != null) {
            phase = RPhase.FAILED; message = err; rescueMayBeOn = true; return
        }
        wipe()
        rescueMayBeOn = false
        // Say the access stays only when something was really put back.
        started = false
        // Read before phase changes. A root password set by this run or a FIX line that finished
        // counts as access put back.
        val put = rootPasswordSet || lines.any { it.step == RStep.FIX && it.state == RLineState.DONE }
        phase = RPhase.BACK
        message = "Rescue mode is off and ${w.serverName} is restarting from its own disk." +
            if (put) " The access you put back stays." else " Nothing on it was changed."
    }

    /** Wipe what was typed and the passwords held for this run. */
    fun wipe() {
        rescuePw?.fill('\u0000'); rescuePw = null
        diskPw = null; newRoot = null; oldRoot = null
    }

    private fun stop(text: String) {
        phase = RPhase.FAILED; message = text
    }

    private fun runScript(cmd: String, vararg extra: String): String =
        "bash /root/libreadmin-recover.sh $cmd" + extra.joinToString("") { " $it" }

    private suspend fun drive() {
        while (true) {
            // Every step done or skipped: wipe the secrets and report.
            if (at >= steps.size) return finish()
            // lines and steps are built together from the same list, so one index serves both.
            val line = lines[at]
            line.state = RLineState.DOING; line.note = ""
            val outcome = try {
                runStep(steps[at], line)
            } catch (e: CancellationException) {
                // Unwinding a cancelled coroutine must not be caught and
                // turned into "Something went wrong": That swallows
                // cancellation and breaks structured concurrency.
                throw e
            } catch (e: Exception) {
                log("${steps[at]} threw ${e::class.simpleName}")
                // Only the exception's class name is logged and shown, never its message.
                Out.Fail("Something went wrong (${e::class.simpleName}).")
            }
            when (outcome) {
                is Out.Done -> { line.state = RLineState.DONE
                    // A note that only said the step was working reads
                    // wrong under a tick. Drop it.
                    if (line.note.startsWith("Waiting") ||
                        line.note.endsWith("a few minutes")) line.note = ""
                    // Only Done and Skip move `at` on. A Fail or Wait leaves it on this step, so
                    // retry() or resume() runs the same step again.
                    at++ }
                is Out.Skip -> { line.state = RLineState.SKIPPED; line.note = outcome.note; at++ }
                is Out.Fail -> { line.state = RLineState.FAILED; line.note = outcome.text
                    phase = RPhase.FAILED; message = outcome.text
                    log("${steps[at]} failed")
                    return }
                is Out.Wait -> { line.state = RLineState.DOING; return }
            }
        }
    }

    private sealed interface Out {
        object Done : Out
        class Skip(val note: String = "") : Out
        class Fail(val text: String) : Out
        /** Stop here, leave the line working, and wait for the user. */
        class Wait : Out
    }

    private fun finish() {
        // The secrets come out of memory.
        wipe()
        phase = RPhase.DONE
        message = "You are back in ${w.serverName}."
        // sshKey alone decides this line. The unlock line also needs the server to have a remote
        // disk unlock.
        if (choices.sshKey) summary += "This device's key is on the server again."
        if (choices.unlockKey && !noDropbear) summary += "The disk-unlock key is back."
        if (rootPasswordSet) summary += "A new root password is kept in LibreVault. " +
            "It is not shown unless you ask for it."
    }

    // --- the steps -----------------------------------------------------

    private suspend fun runStep(step: RStep, line: RLine): Out = when (step) {
        RStep.RESCUE -> stepRescue(line)
        RStep.LOGIN -> stepLogin(line)
        RStep.LOOK -> stepLook(line)
        RStep.OPEN -> stepOpen(line)
        RStep.FIX -> stepFix(line)
        RStep.CLOSE -> stepClose(line)
        RStep.RESTART -> stepRestart(line)
        RStep.UNLOCK -> stepUnlock(line)
        RStep.VERIFY -> stepVerify(line)
        RStep.WEBUI -> stepWebui(line)
    }

    private suspend fun stepRescue(line: RLine): Out {
        if (!w.viaApi) {
            // Without the provider's API, rescue mode is started in its panel
            // by the user.
            if (!panelOnDone) {
                panelWants = 1
                phase = RPhase.NEEDS_PANEL
                message = w.panelWords
                line.note = "Waiting for you to start it in ${w.company}'s panel"
                return Out.Wait()
            }
            rescueMayBeOn = true
            return Out.Done
        } else if (w.inRescue()) {
            // "Already on" only when it really was on at entry.
            line.note = "It was already in rescue mode"
            // Rescue mode was already on at entry, so no restart is requested.
            rescueMayBeOn = true
            return Out.Done
        }
        // Set before the request, so a request that fails still counts as rescue possibly being
        // on.
        rescueMayBeOn = true
        line.note = "${w.serverName} restarts and is offline for a few minutes"
        w.startRescue()?.let { return Out.Fail(it) }
        // Rescue mode is requested; the login step waits for it to come up.
        return Out.Done
    }

    private suspend fun stepLogin(line: RLine): Out {
        line.note = "Waiting for it to start"
        if (!w.rescueUp()) return Out.Fail(
            "The rescue system did not come up in time. Look at ${w.serverName} in ${w.company}'s panel, " +
            "then try again.")

        // This device's key first; a password only when the key is not taken.
        if (!w.keyLogin()) {
            val creds = w.handedPassword()
            val pw: CharArray = when {
                // Used once and wiped after passwordLogin below.
                creds != null -> creds     // used at once, overwritten below
                w.viaApi && !w.emailsPassword -> {
                    return Out.Fail("The rescue system did not accept this device's key. " +
                        "Try again, or start rescue mode in ${w.company}'s panel and use its password.")
                }
                // The pasted password is taken out of rescuePw, so a rejected one is never sent
                // twice. The next attempt needs a fresh paste.
                rescuePw != null -> rescuePw!!.also { rescuePw = null }
                else -> {
                    phase = RPhase.NEEDS_RESCUE_PASSWORD
                    message = if (w.viaApi)
                        "${w.company} emailed a one-time password for the rescue system (or a link that shows it). Paste it here."
                    else "Paste the rescue password ${w.company}'s panel shows."
                    line.note = "Waiting for the rescue password"
                    return Out.Wait()
                }
            }
            val pwResult = w.passwordLogin(pw)
            // The password is wiped before the result is looked at, so none of the returns below
            // can leave it in memory. When it came from rescuePw, this wipes the array that was
            // submitted.
            pw.fill('\u0000')
            when (pwResult) {
                // The terminal did not start: not a wrong password.
                null -> return Out.Fail("The built-in terminal could not start.")
                false -> {
                    if (creds != null) {
                        return Out.Fail("The rescue login ${w.company} showed was not accepted. Try again.")
                    }
                    phase = RPhase.NEEDS_RESCUE_PASSWORD
                    message = "That password was not accepted. Look in the newest email from ${w.company} and paste it again."
                    line.note = "Waiting for the rescue password"
                    return Out.Wait()
                }
                // After a password login, key login must work too, because later steps run through
                // it.
                true -> if (!w.keyLogin()) return Out.Fail("The password was accepted, but this device's key could not be put on the rescue system.")
            }
        }
        // Where the provider has one, a probe checks that this is a rescue
        // system that can be worked with.
        val probe = w.rescueProbe ?: return Out.Done
        // The probe gets 25 seconds.
        val r = w.run(probe, null, 25_000)
        val bad = w.rescueProblem(r.out)
        if (bad != null) return Out.Fail(bad)
        return Out.Done
    }

    private suspend fun stepLook(line: RLine): Out {
        val c = w.upload(w.script)
        if (!c) return Out.Fail("Couldn't copy the recovery script to the rescue system.")
        val r = w.run(runScript("probe"), null, 60_000)
        val ans = RescueAnswer.of(r)
        if (ans.v("RESULT") != "ok") {
            return Out.Fail(ans.note.ifBlank { "The rescue system did not answer the disk check." })
        }
        found = ans
        encrypted = ans.v("ENCRYPTED") == "yes"
        // An unencrypted answer with no PLAIN value leaves nothing to open.
        if (encrypted != true && ans.v("PLAIN").isBlank())
            return Out.Fail("The rescue system shows no disk it can use. Nothing was changed.")
        line.note = if (encrypted == true) "An encrypted disk" else "A disk that is not encrypted"
        return Out.Done
    }

    private suspend fun stepOpen(line: RLine): Out {
        val pw = when (encrypted) {
            true -> diskPw ?: run {
                phase = RPhase.NEEDS_DISK_PASSWORD
                message = "Type the disk password."
                line.note = "Waiting for the disk password"
                return Out.Wait()
            }
            else -> "none"
        }
        val open = runScript("open")
        // The password goes in on stdin, not in the command, and the step can take up to five
        // minutes.
        val r = w.run(open, pw + "\n", 300_000)
        val ans = RescueAnswer.of(r)
        // 0 is opened, 10 is the wrong password (a pause, not a failure), 12 means no system was
        // found, and 13 means the tools are missing. Any other code fails with the script's note.
        when (ans.exit) {
            // Replaces the probe's answer with the answer from opening the disk.
            0 -> { line.note = ans.v("HOSTNAME").ifBlank { "" }; found = ans }
            10 -> {
                // The pause then says the password was refused instead of asking as if none had
                // been sent.
                wrongPassword = true
                // A password LibreVault supplied that does not open the disk
                // is a stale one: forget it and ask for the current one.
                val fromVault = diskPwFromVault
                diskPw = null; diskPwFromVault = false
                phase = RPhase.NEEDS_DISK_PASSWORD
                message = if (fromVault)
                    "The disk password LibreVault keeps did not open the disk. Type the right one."
                else "That disk password did not open the disk. Check it and type it again."
                line.note = "Waiting for the disk password"
                return Out.Wait()
            }
            12 -> return Out.Fail("The disk opened, but the server's own system was not found on it. " +
                "Nothing was changed.")
            13 -> return Out.Fail("The rescue system lacks the tools to open an encrypted disk and could not " +
                "install them. Nothing was changed.")
            else -> return Out.Fail(ans.note.ifBlank { "The disk could not be opened (code ${ans.exit}). Nothing was changed." })
        }
        return Out.Done
    }

    private suspend fun stepFix(line: RLine): Out {
        // Every ticked change goes to the server in a single call.
        if (!choices.any) return Out.Skip("Nothing was ticked")
        // Root always comes first. The SSH user is added only when set and not root, so no user is
        // listed twice. For example, sshUser "admin" gives --user root --user admin.
        val users = listOf("root") + listOfNotNull(
            w.sshUser.takeIf { it.isNotBlank() && it != "root" })
        val args = mutableListOf<String>()
        val key = this.key ?: return Out.Fail("This device's key is not at hand.")
        if (choices.sshKey) {
            users.forEach { u -> args += "--user"; args += u }
            // Base64 turns the key into one word with no spaces, so it stays a single argument
            // when runScript joins arguments with spaces.
            args += "--ssh-key-b64"; args += b64(key)
        }
        if (choices.unlockKey) { args += "--unlock-key-b64"; args += b64(key) }
        var rootStdin: String? = null
        if (choices.newRootPassword) {
            // One password per recovery: a retry reuses the one already made.
            val pw = newRoot ?: w.newPassword().also { newRoot = it }

            // Once a new root password has taken, a retry must not send it again or touch the
            // stored one.
            if (!rootPasswordSet) {
                // The old password is read only once, before the first store can replace it. That
                // keeps the value restoreRootPassword needs.
                if (oldRoot == null) oldRoot = w.rootPassword()
                // The store comes first: the change runs only for a password
                // LibreVault holds.
                if (w.keepRootPassword(pw)) { args += "--root-password"; rootStdin = pw + "\n" }
                else {
                    newRoot = null
                    line.note = "LibreVault did not keep a new root password, so it was not changed"
                }
            }
        }
        // This is empty only when the root password was the sole choice and LibreVault did not
        // keep it. The step is then skipped with that note rather than run with nothing to do.
        if (args.isEmpty()) return Out.Skip(line.note)
        val fix = runScript("fix", *args.toTypedArray())
        // The fix may run for up to ten minutes.
        val r = w.run(fix, rootStdin, 600_000)
        val ans = RescueAnswer.of(r)
        if (ans.exit != 0) {
            // The new root password did not take: LibreVault keeps the old
            // one again.
            if (rootStdin != null) { w.restoreRootPassword(oldRoot); newRoot = null }
            val text = when (ans.exit) {
                20 -> "The disk-unlock key could not be put back: the server's start-up files " +
                    "did not rebuild. They were put back as they were, so nothing is half changed."
                21 -> "A change could not be checked afterwards, so it is not trusted. " +
                    "Nothing was deleted; copies sit beside the changed files."
                else -> ans.note.ifBlank { "Getting access back did not finish (code ${ans.exit})." }
            }
            return Out.Fail(text)
        }
        // Marked only after the script succeeded with the password on stdin.
        if (rootStdin != null) rootPasswordSet = true
        // One line can carry several notes.
        val notes = mutableListOf<String>()
        if (ans.v("UNLOCK") == "none") {
            noDropbear = true
            notes += "This server has no remote disk unlock to put a key into"
        }
        ans.v("WARN").takeIf { it.isNotBlank() }?.let {
            // The script's warning is capitalised so it reads as a sentence among the other notes.
            notes += it.replaceFirstChar { c -> c.uppercase() }
        }
        line.note.takeIf { it.isNotBlank() }?.let { notes += it }
        // Notes are joined with ". " in a fixed order: unlock, warning, then the root-password
        // note.
        line.note = notes.joinToString(". ")
        log("fix done: ${ans.v("CHANGED")}")
        return Out.Done
    }

    private suspend fun stepClose(line: RLine): Out {
        val close = runScript("close")
        val r = w.run(close, null, 120_000)
        val ans = RescueAnswer.of(r)
        if (ans.exit != 0) return Out.Fail("Something on the server's disk is still in use, " +
            "so rescue mode was not switched off. Try again.")
        return Out.Done
    }

    private suspend fun stepRestart(line: RLine): Out {
        // Without the provider's API, rescue mode is switched off in its
        // panel by the user.
        if (!w.viaApi && !panelOffDone) {
            panelWants = 2
            phase = RPhase.NEEDS_PANEL
            message = "The disk is closed. Switch rescue mode off in ${w.company}'s panel, then press " +
                "Continue: ${w.serverName} restarts from its own disk."
            line.note = "Waiting for you to switch it off in ${w.company}'s panel"
            return Out.Wait()
        }
        // If this fails, rescueMayBeOn stays true, so the UI still treats rescue as possibly on.
        w.rescueOff()?.let { return Out.Fail(it) }
        rescueMayBeOn = false
        return Out.Done
    }

    private suspend fun stepUnlock(line: RLine): Out {
        // Skipped, not failed, on a plain disk.
        if (encrypted != true) return Out.Skip("The disk is not encrypted")
        line.note = "Waiting for the server to ask for its disk password"
        val pw = diskPw ?: run {
            phase = RPhase.NEEDS_DISK_PASSWORD
            message = "Type the disk password to start ${w.serverName}."
            line.note = "Waiting for the disk password"
            return Out.Wait()
        }
        return when (w.unlockDisk(pw)) {
            UnlockResult.OK -> Out.Done
            UnlockResult.WRONG -> {
                wrongPassword = true
                // The refused password is dropped, so the next pass waits for a new one.
                diskPw = null
                phase = RPhase.NEEDS_DISK_PASSWORD
                message = "That disk password was not accepted at start. Type it again."
                line.note = "Waiting for the disk password"
                Out.Wait()
            }
            UnlockResult.FAILED -> Out.Fail("The disk did not unlock. Open the server's page and use Unlock; " +
                "rescue mode is already off.")
        }
    }

    private suspend fun stepVerify(line: RLine): Out {
        line.note = "Waiting for SSH to answer"
        if (!w.sshBack()) return Out.Fail("${w.serverName} did not come back on SSH in time. " +
            "Look at its console or panel.")
        if (!w.sshLogin()) return Out.Fail("${w.serverName} is back, but this device's key is not " +
            "accepted on it. Run Recover this server again with the SSH key ticked.")
        // A WebUI that does not answer yet does not fail the step.
        line.note = if (w.webAnswers()) "SSH and the WebUI answer" else "SSH works. The WebUI did not answer yet"
        return Out.Done
    }

    private suspend fun stepWebui(line: RLine): Out {
        w.resetWebui()?.let { return Out.Fail(it) }
        line.note = "Kept in LibreVault"
        summary += "A new WebUI sign-in is kept in LibreVault."
        return Out.Done
    }

    companion object {
        /**
         * Encodes the UTF-8 bytes of the text. For example, "ab" becomes "YWI=".
         */
        fun b64(text: String): String = Base64.getEncoder().encodeToString(text.encodeToByteArray())
    }
}
