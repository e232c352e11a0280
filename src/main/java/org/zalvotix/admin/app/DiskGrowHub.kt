package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import java.util.Collections
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/**
 * Lets the server's data disk use new disk space.
 *
 * Reads over SSH whether unused space is waiting, shows a list row while it
 * is, and grows the disk into it when asked. An encrypted data disk needs its
 * password to be made bigger; it is taken from what was typed or what is
 * saved.
 */
internal class DiskGrowHub(private val c: Controller) {

    val statuses = mutableStateMapOf<String, DiskGrowStatus>()

    val phases = mutableStateMapOf<String, GrowPhase>()

    val runs = mutableStateMapOf<String, GrowRun>()

    val notes = mutableStateMapOf<String, String>()

    private val readAt = HashMap<String, Long>()
    private val following = Collections.synchronizedSet(HashSet<String>())

    /** How often and how many times [afterResize] reads the disk. */
    var afterPollMs: Long = 30_000L
    var afterTries: Int = 90

    /** The unused size [useByItself] last started a grow for, per server. */
    private val triedAlone = HashMap<String, Long>()
    internal fun following(id: String) = id in following

    /** Only servers running ZalvoTix that aren't paired members and can be reached over SSH. */
    fun canUse(s: Server): Boolean =
        s.runsZalvoTix == true && s.paired?.isMember != true && c.hasSsh(s)

    fun growing(id: String): Boolean = runs[id]?.finished == false

    fun saved(s: Server): Boolean = c.savedUnlock(s)

    /** The disk password the app has saved, if any, read without asking. */
    private fun savedPassword(s: Server): String? =
        c.quietly { c.secrets.get(SecretKind.DISK_PASSWORD, s.id) }

    /** Opening asks how the disk is, every time. */
    fun open(s: Server) {
        c.setScreen(Screen.DiskGrow(s.id))
        // A finished run and its note are cleared; a grow still running keeps both.
        if (!growing(s.id)) {
            runs.remove(s.id)
            notes.remove(s.id)
        }
        refresh(s)
    }

    fun refresh(s: Server) {
        // CHECKING is shown only when nothing is known yet; otherwise the known disk stays on
        // screen while it is read again.
        if (phases[s.id] == null || statuses[s.id] == null) phases[s.id] = GrowPhase.CHECKING
        c.scope.launch { read(s) }
    }

    /** Whether the last read is more than ten minutes old. */
    fun stale(s: Server): Boolean =
        canUse(s) && !growing(s.id) && c.p.now() - (readAt[s.id] ?: 0L) > 10L * 60_000

    private fun login(s: Server) = if (s.sshUser != "root" && c.caps.rootOk[s.id] == true)
        c.caps.rootTarget(s) else s

    private class Out(val out: String, val dropped: Boolean)

    /** Runs the disk tool with [args]; dropped when the link broke or timed out. */
    private suspend fun ask(s: Server, args: List<String>, timeoutSec: Int): Out {
        val target = login(s)
        val out = withContext(c.p.io) {
            c.ssh.run(
                SshCall(
                    SshTo.OfServer(target), c.bank.who(target), "sh -s",
                    MoveCli.script(args, timeoutSec), (timeoutSec + 15) * 1000,
                )
            )
        }
        /**
         * Exit code 255 is what ssh itself returns when the connection fails, so that and a
         * timeout count as a broken link rather than an answer.
         */
        return Out(out.out, out.exit == 255 || out.timedOut)
    }

    /** The disk as it is, or null when the server could not be read. */
    suspend fun read(s: Server): DiskGrowStatus? {
        if (!canUse(s)) return null
        val out = ask(s, DiskGrowCli.statusArgs(), 90)
        readAt[s.id] = c.p.now()
        val status = DiskGrowCli.status(out.out)
        // A broken link is not logged, only an answer that could not be read, cut to 160
        // characters.
        if (status == null && !out.dropped) c.p.log(
            "Disk space on ${s.name}: the server gave no answer the app can read (${out.out.trim().take(160).ifEmpty { "nothing" }})"
        )
        if (status != null) {
            statuses[s.id] = status
            phases[s.id] = GrowPhase.READY
        } else if (statuses[s.id] == null) {
            phases[s.id] = if (out.dropped) GrowPhase.FAILED else GrowPhase.OLD
        }
        // Otherwise keep the disk already known: one read that did not get
        // there is not reason to forget what the disk looks like.
        return status
    }

    /** A list row saying space is waiting, when it is. */
    fun needsRow(s: Server): Pair<String, String>? {
        val st = statuses[s.id]?.takeIf { it.item } ?: return null
        val why = st.itemWhy.ifBlank {
            if (st.waiting) "${DiskGrowCli.size(st.unusedBytes)} of new disk space is waiting"
            else "New disk space is waiting"
        }
        return "Use the new disk space" to why
    }

    /** What there is to show on the page when nothing is waiting. */
    fun doneNote(s: Server): String? =
        statuses[s.id]?.last?.takeIf { it.grown }?.let { "Disk grown: ${it.words}" }

    /** When it was done, for the record. */
    fun doneDay(s: Server): String? =
        statuses[s.id]?.last?.takeIf { it.grown && it.at > 0 }?.let { DiskGrowCli.day(it.at) }

    /** Whether the button is live, and what holds it back when it is not. */
    fun blocked(s: Server, typed: String): String? {
        val st = statuses[s.id] ?: return "Checking…"
        if (growing(s.id)) return "Working…"
        if (!st.waiting) return st.why.ifBlank { "There is no new disk space to use." }
        if (!st.backupRecent) return st.blocker.ifBlank { "Back up first, then use the new space." }
        if (st.needsPassword && typed.isEmpty() && !saved(s)) return "Type the disk password."
        return null
    }

    fun start(s: Server, typed: String = "") {
        val st = statuses[s.id] ?: return
        if (growing(s.id) || !st.waiting) return
        // A typed password wins over the saved one; an empty saved password counts as none.
        val pw = if (st.needsPassword) typed.ifEmpty { savedPassword(s) ?: "" }.ifEmpty { null } else null
        if (st.needsPassword && pw == null) {
            notes[s.id] = "The encrypted disk needs its password to be made bigger."
            return
        }
        notes.remove(s.id)
        // Set before launching, so growing() is true at once and a second tap returns early.
        runs[s.id] = GrowRun(st.steps.map { (id, label) -> GrowStep(id, label, GrowStepState.WAIT) })
        c.scope.launch { execute(s, pw) }
    }

    private suspend fun execute(s: Server, pw: String?) {
        val script = MoveCli.script(DiskGrowCli.growArgs(pw != null), 3_600, pw)
        // Everything handed to the line callback, for when the run returns no output.
        val kept = StringBuilder()
        val target = login(s)
        val out = withContext(c.p.io) {
            // The script, which may hold the password, goes through runSecret as characters; the
            // call's own input is left null.
            c.ssh.runSecret(
                SshCall(SshTo.OfServer(target), c.bank.who(target), "sh -s", null, 3_660_000),
                script.toCharArray(),
            ) { line ->
                kept.append(line)
                follow(s, line)
            }
        }
        // Some runs return no output at the end, so the text seen line by line stands in for it.
        val doneText = out.out.ifBlank { kept.toString() }
        // Replays every event once more before the run is marked finished; repeating an event sets
        // the same state again, so it does no harm.
        follow(s, doneText)
        var error: String? = null
        var result = DiskGrowCli.result(doneText)
        if (result != null) {
            if (!result.ok) error = DiskGrowCli.plainWhy(result)
        } else {
            // No result in the output: a grow the disk records as done in
            // roughly the last hour counts as this one.
            val status = read(s)
            // The record's time is in seconds. The window of 3,700,000 ms (about 62 minutes) is a
            // little longer than the 3,660-second call limit, so a grow that ran right up to the
            // limit still matches.
            result = status?.last?.takeIf { it.grown && it.at * 1000 >= c.p.now() - 3_700_000L }
                ?.let { DiskGrowResult("grown", "", it.mount, it.beforeBytes, it.afterBytes, "") }
            if (result == null) {
                error = if (status == null) {
                    "${s.name} didn't answer, so it isn't known how far this got. " +
                        "Nothing is lost: each step only adds space. Try again in a minute."
                } else {
                    "It stopped before it was finished. Nothing is lost: each step only adds space. Try again."
                }
            }
        }
        // On success every step shows done. On failure only the step that was working turns
        // failed; the others keep the state they had.
        val doneSteps = (runs[s.id]?.steps ?: emptyList()).map { old ->
            if (error == null) GrowStep(old.id, old.label, GrowStepState.DONE)
            else GrowStep(
                old.id, old.label,
                if (old.state == GrowStepState.WORKING) GrowStepState.FAILED else old.state,
            )
        }
        runs[s.id] = GrowRun(doneSteps, true, result, error)
        // Reads again so the page shows the grown disk and the new record.
        read(s)
        val words = result?.takeIf { it.state == "grown" }?.words
        if (error == null && words != null) {
            c.say("Disk grown on ${s.name} · $words")
            c.jobNote(s, "diskgrow", "Disk grown on ${s.name}", words, false)
            // A failing notice must not throw out of the coroutine after the run is already
            // recorded.
            runCatching { c.notices.tell("Disk grown on ${s.name}", words, false, "server:${s.id}", false) }
        } else if (error != null) {
            c.say("Using the new disk space on ${s.name} stopped: $error", true)
            c.jobNote(s, "diskgrow", "The new disk space on ${s.name} isn't in use yet", error, false)
        }
    }

    /** Updates the step states from the events in a chunk of output, so the page shows them as they happen. */
    private fun follow(s: Server, chunk: String) {
        // Output that arrives after the run is finished is ignored.
        val run = runs[s.id]?.takeUnless { it.finished } ?: return
        var steps = run.steps
        for (event in DiskGrowCli.events(chunk)) {
            val state = when (event.status) {
                "ok" -> GrowStepState.DONE
                "fail" -> GrowStepState.FAILED
                "start" -> GrowStepState.WORKING
                else -> continue
            }
            // Events naming a step that is not in the list change nothing.
            steps = steps.map { if (it.id == event.step) GrowStep(it.id, it.label, state) else it }
        }
        runs[s.id] = GrowRun(steps)
    }

    /** The running-task sign while a grow is under way. */
    fun running(s: Server): Controller.RunningTask? =
        runs[s.id]?.takeIf { !it.finished }
            ?.let { Controller.RunningTask("diskgrow:${s.id}", s.id, "Using the new disk space on ${s.name}", it.current) }

    fun setMode(s: Server, m: StepMode) {
        c.scope.launch {
            ask(s, DiskGrowCli.modeArgs(m), 60)
            read(s)
        }
    }

    /**
     * Starts using the new space without a tap when the disk is in auto mode,
     * a backup is recent and any needed password is saved. Tries once per
     * unused size.
     */
    fun useByItself(s: Server): Boolean {
        val st = statuses[s.id] ?: return false
        if (!canUse(s) || growing(s.id) || s.id in following) return false
        if (!st.waiting || st.stepMode != StepMode.AUTO) return false
        if (!st.backupRecent) return false
        // A new resize gives a new unused size, which allows one more try.
        if (st.unusedBytes == triedAlone[s.id]) return false
        if (st.needsPassword && savedPassword(s).isNullOrEmpty()) return false
        // Recorded before start, so the same size is not tried again even if start returns without
        // running.
        triedAlone[s.id] = st.unusedBytes
        start(s)
        return true
    }

    /**
     * After a resize, reads the disk until the new space shows, then uses it
     * by itself when that is allowed.
     */
    fun afterResize(s: Server) {
        // add returns false when this server is already being followed, so only one follow runs
        // per server.
        if (!canUse(s) || !following.add(s.id)) return
        c.scope.launch {
            try {
                // Gives up after six answered reads that show no waiting space;
                // reads that got no answer don't count.
                var seen = 0
                // With the defaults, reading goes on for at most 90 × 30 s, about 45 minutes, plus
                // the time the reads take.
                for (i in 0 until afterTries) {
                    val now = read(s)
                    if (now != null) {
                        if (now.waiting) break
                        if (++seen >= 6) return@launch
                    }
                    delay(afterPollMs)
                }
                val st = statuses[s.id] ?: return@launch
                if (!st.waiting || st.stepMode != StepMode.AUTO) return@launch
                if (!st.backupRecent) return@launch
                if (st.needsPassword && !saved(s)) {
                    // No saved password: leave a note asking for it.
                    if (c.diskPasswordAbsent(s)) c.jobNote(
                        s, "diskgrow",
                        "The new disk space on ${s.name} is ready",
                        "Open Things to check and type the disk password to use it.",
                        false,
                    )
                    return@launch
                }
                start(s)
            } finally {
                // Runs on every exit, including the early returns, so a later resize can be
                // followed again.
                following.remove(s.id)
            }
        }
    }

    /** Sets a status directly and marks it ready. */
    internal fun show(id: String, st: DiskGrowStatus) {
        statuses[id] = st
        phases[id] = GrowPhase.READY
    }
}
