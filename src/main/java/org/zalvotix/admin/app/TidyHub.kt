/*
 * Keeps the state of a backup-tidying screen for each server, with every map keyed by server id so
 * Compose redraws on change. open clears old state and calls check, which launches readChecks: a
 * check script runs over SSH on the server and, if it has one, on the backup server holding its
 * copy, and then plan works out what the current keep value would remove. blocked turns that state
 * into the single reason a tidy may not run. apply tidies this server first, then the backup
 * server, checks both again and leaves a finished TidyRun. The planGen counter makes sure an older
 * plan call cannot overwrite a newer one.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

class TidyHub(private val c: Controller) {
    /**
     * The latest check result for each server; readChecks sets the CHECKING, READY, FAILED and OLD
     * phases.
     */
    val views = mutableStateMapOf<String, TidyView>()
    /**
     * The keep value chosen for each server; it stays empty until readChecks or setKeep fills it.
     */
    val keep = mutableStateMapOf<String, String>()
    val corePlans = mutableStateMapOf<String, TidyPlan>()
    val bsPlans = mutableStateMapOf<String, TidyPlan>()
    val planning = mutableStateMapOf<String, Boolean>()
    /**
     * Not observed by the UI. Each plan call increases it, so only the newest call stores its
     * plans and clears planning.
     */
    private val planGen = mutableMapOf<String, Int>()
    /**
     * A run with finished false means a tidy is under way. A finished run stays here so its result
     * keeps showing until open clears it.
     */
    val runs = mutableStateMapOf<String, TidyRun>()
    /**
     * matchOn holds the last matching state the backup server confirmed. matchBusy stops a second
     * toggle while one is still being sent.
     */
    val matchOn = mutableStateMapOf<String, Boolean>()
    val matchBusy = mutableStateMapOf<String, Boolean>()
    /** A line shown when a matching choice could not be saved. */
    val notes = mutableStateMapOf<String, String>()
    val confirm = mutableStateMapOf<String, Boolean>()

    fun view(id: String): TidyView? = views[id]
    /**
     * True only while a run exists and is unfinished; a missing run and a finished run both give
     * false.
     */
    fun tidying(id: String) = runs[id]?.finished == false

    /**
     * Takes the user's choice first, then the server's own keep value if keepOk accepts it, then
     * "7d". For example, with no choice and a rejected core.keep, the result is "7d".
     */
    fun keepOf(id: String) = keep[id] ?: views[id]?.core?.keep
        ?.takeIf(TidyCli::keepOk) ?: "7d"

    // ── opening and checking ─────────────────────────────────

    fun open(s: Server) {
        c.screen = Screen.TidyBackups(s.id)
        val key = s.id
        // Nothing is cleared while a tidy is running, so reopening the screen keeps its progress
        // and view.
        if (!tidying(s.id)) { runs.remove(key); notes.remove(key); views.remove(key); keep.remove(key); corePlans.remove(key); bsPlans.remove(key) }
        check(s)
    }

    /** Read the picture. Only tidying changes anything. */
    fun check(s: Server) {
        val key = s.id
        // The view is kept only when it is already CHECKING and holds core data; in every other
        // case a blank CHECKING view with the backup side WAITING replaces it.
        if (views[key]?.phase != TidyPhase.CHECKING || views[key]?.core == null) {
            views[key] = TidyView(TidyPhase.CHECKING, bsState = TidyBsState.WAITING)
        }
        c.scope.launch { readChecks(s) }
    }

    internal suspend fun readChecks(s: Server) {
        val key = s.id
        val got = core(s, TidyCli.coreCheckArgs(), 300)
        val core = TidyCli.core(got.out)
        // A null core means the output could not be read. A dropped connection gives FAILED with a
        // "didn't answer" message, a refusal gives FAILED with its own text, and anything else
        // gives OLD.
        if (core == null) {
            views[key] = when {
                got.dropped -> TidyView(TidyPhase.FAILED,
                    message = "${s.name} didn't answer. Check that it is on, then try again.")
                TidyCli.refused(got.out) != null ->
                    TidyView(TidyPhase.FAILED, message = TidyCli.refused(got.out)!!)
                else -> TidyView(TidyPhase.OLD)
            }
            return
        }
        // Backup servers not heard from yet are polled now, so their source can be found.
        for (other in c.backupServers.backupServers()) if (c.backupServers.doc(other) == null)
            // runCatching keeps one failed poll from stopping the check.
            runCatching { c.backupServers.poll(other, true) }
        // A source that sourceOk rejects is handled as if there were no backup server.
        val bsPair = c.backupServers.sourceFor(s)?.takeIf { (_, src) -> TidyCli.sourceOk(src.name) }
        val bsServer = bsPair?.first
        val source = bsPair?.second?.name

        // Filled only when empty, so the user's choice survives later checks.
        if (keep[key] == null) keep[key] = core.keep?.takeIf(TidyCli::keepOk) ?: "7d"
        val hubNow = c.p.now()
        if (bsPair == null) {
            views[key] = TidyView(TidyPhase.READY, core = core, bsState = TidyBsState.NONE, checkedAt = hubNow)
            plan(s); return
        }
        views[key] = TidyView(TidyPhase.READY, core = core, bsState = TidyBsState.WORKING,
            bsServer = bsServer, source = source, checkedAt = hubNow)

        val coreNewest = core.newestTime
        // Without a valid newest time there is nothing to compare against, and blocked then shows
        // bsMessage.
        if (coreNewest == null || !TidyCli.epochOk(coreNewest)) {
            views[key] = TidyView(TidyPhase.READY, core = core, bsState = TidyBsState.WAITING,
                bsServer = bsServer, source = source, checkedAt = hubNow,
                bsMessage = "Nothing to compare yet. ${s.name} has no backup.")
            plan(s); return
        }

        // Both values are non-null here because bsPair was non-null.
        val check = bsRun(bsServer!!, TidyCli.bsCheck(source!!, coreNewest), 150)
        val bs = TidyCli.bsCheckOf(check.out)
        views[key] = when {
            // Copies the backup server's real matching setting, so the toggle starts from it.
            bs != null -> { matchOn[key] = bs.matched
                TidyView(TidyPhase.READY, core = core, bsState = TidyBsState.DONE, bs = bs, bsServer = bsServer,
                    source = source, checkedAt = hubNow) }
            check.dropped -> TidyView(TidyPhase.READY, core = core, bsState = TidyBsState.FAILED,
                bsServer = bsServer, source = source,
                bsMessage = "${bsServer.name} didn't answer. Check that it is on, then try again.",
                checkedAt = hubNow)
            TidyCli.refused(check.out) != null ->
                TidyView(TidyPhase.READY, core = core, bsState = TidyBsState.FAILED,
                    bsServer = bsServer, source = source, bsMessage = TidyCli.refused(check.out)!!,
                    checkedAt = hubNow)
            else -> TidyView(TidyPhase.READY, core = core, bsState = TidyBsState.OLD,
                bsServer = bsServer, source = source, checkedAt = hubNow)
        }

        // The FAILED and OLD branches return early, so plan runs only for READY views.
        plan(s)
    }

    fun setKeep(s: Server, k: String) {
        val key = s.id
        // Changes are ignored during a tidy, so the keep value used by apply cannot shift while it
        // runs.
        if (!TidyCli.keepOk(k) || tidying(s.id)) return
        keep[key] = k
        c.scope.launch { plan(s) }
    }

    /**
     * Clears the old plans first, so blocked says "Working out what goes…" until the new ones
     * arrive. If call A takes gen 1 and call B takes gen 2, A finishing late finds planGen at 2,
     * so it stores nothing and leaves planning set.
     */
    internal suspend fun plan(s: Server) {
        val key = s.id
        val v = views[key] ?: return
        if (v.phase != TidyPhase.READY) return
        val k = keepOf(s.id)
        val gen = (planGen[key] ?: 0) + 1; planGen[key] = gen
        planning[key] = true; corePlans.remove(key); bsPlans.remove(key)
        try {
            val out = core(s, TidyCli.corePlanArgs(k), 300)
            TidyCli.plan(out.out)?.takeIf { planGen[key] == gen }?.let { corePlans[key] = it }
            val bsServer = v.bsServer; val source = v.source
            // The return still goes through finally, so the latest plan always clears planning.
            if (bsServer == null || source == null || v.bsState != TidyBsState.DONE) return
            bsRun(bsServer, TidyCli.bsPlan(source, k), 150)
                .let { TidyCli.plan(it.out)?.takeIf { _ -> planGen[key] == gen }?.let { plan -> bsPlans[key] = plan } }
        } finally {
            if (planGen[key] == gen) planning.remove(key)
        }
    }

    /**
     * Adds both sides; a side with no plan counts as 0.
     */
    fun totalFrees(id: String): Long =
        (corePlans[id]?.freesBytes ?: 0L) + (bsPlans[id]?.freesBytes ?: 0L)

    fun removes(id: String): Int =
        (corePlans[id]?.removes ?: 0) + (bsPlans[id]?.removes ?: 0)

    /** The single reason Tidy is unsafe, or null when it may run. */
    fun blocked(id: String): String? {
        // The checks are made in order, and the first one that matches gives the reason.
        val v = views[id] ?: return "Checking…"
        if (v.phase != TidyPhase.READY) return "Checking…"
        if (tidying(id)) return "Tidying…"
        val core = v.core ?: return "Checking…"
        if (!core.pass) return core.why ?: "The newest backup didn't pass its check."
        when (v.bsState) {
            // With no backup server, only the plan checks below still apply.
            TidyBsState.NONE -> {}
            TidyBsState.DONE -> {
                val bs = v.bs
                if (bs == null || !bs.pass)
                    return bs?.why ?: "The copy on ${v.bsServer?.name} didn't pass its check."
            }
            TidyBsState.OLD -> return "Update ${v.bsServer?.name} to tidy both."
            TidyBsState.FAILED -> return v.bsMessage.ifBlank { "${v.bsServer?.name} couldn't be checked." }
            else -> return v.bsMessage.ifBlank { "Checking…" }
        }
        if (planning[id] == true
            || corePlans[id] == null
            || (v.bsState == TidyBsState.DONE && bsPlans[id] == null)
        ) return "Working out what goes…"
        return null
    }

    // ── applying ─────────────────────────────────────────────

    /** The steps shown while tidying: the check, this server, the backup server if any, and the re-check. */
    private fun applySteps(
        bsName: String?, checked: String,
        thisState: TidyStepState, otherState: TidyStepState, lastState: TidyStepState,
        thisSide: String = "Tidying this server…", other: String = "Tidying $bsName…",
        last: String = if (bsName != null) "Checking both again" else "Checking again",
    ): List<Pair<String, TidyStepState>> = listOf(
        checked to TidyStepState.DONE,
        thisSide to thisState,
    ) + (if (bsName != null) listOf(other to otherState) else emptyList()) +
        (last to lastState)

    fun apply(s: Server) {
        val key = s.id
        val v = views[key] ?: return
        // Any entry in runs stops this, including a finished one, until open clears it.
        if (runs[key] != null || blocked(s.id) != null) return
        val newest = v.core?.newestTime ?: return
        val k = keepOf(s.id)
        val bsServer = v.bsServer; val source = v.source
        val bsName = bsServer?.name
        val first = "Checked the newest backup on ${if (bsName != null) "both" else "this server"}"
        // The run is stored before the launch, so tidying is true at once and a second tap returns
        // here.
        runs[key] = TidyRun(applySteps(bsName, first,
            TidyStepState.WORKING, TidyStepState.WAIT, TidyStepState.WAIT))
        notes.remove(key)

        c.scope.launch {
            var freed = 0L
            var thisSide = "Tidying this server…"
            var other = "Tidying $bsName…"
            var why: String? = null
            var thisDidNotAnswer = false

            fun show(thisState: TidyStepState, otherState: TidyStepState, lastState: TidyStepState) {
                runs[key] = TidyRun(applySteps(bsName, first, thisState, otherState, lastState, thisSide, other))
            }

            try {
                val got = core(s, TidyCli.coreApplyArgs(k), 1800)
                val done = TidyCli.applied(got.out)
                // A null result means there was no readable answer. pass false means the server
                // answered but refused, and gives its reason.
                if (done == null || !done.pass) {
                    thisDidNotAnswer = done == null
                    why = done?.why ?: "${s.name} didn't answer in time, so it isn't known whether anything was removed. It was checked again just now."
                    thisSide = if (thisDidNotAnswer) "No answer from this server" else "Couldn't tidy this server"
                    show(TidyStepState.FAILED, TidyStepState.WAIT, TidyStepState.WAIT)
                } else {
                    freed += done.freedBytes
                    thisSide = "Tidied this server · freed ${TidyCli.words(done.freedBytes)}"
                    // With a backup server, its tidy becomes the working step; without one, the
                    // re-check does.
                    show(TidyStepState.DONE,
                        if (bsName == null) TidyStepState.WAIT else TidyStepState.WORKING,
                        if (bsName != null) TidyStepState.WAIT else TidyStepState.WORKING)

                    // The backup server is tidied only after this server succeeded.
                    if (bsName != null && source != null) {
                        val bsDone = TidyCli.applied(bsRun(bsServer!!, TidyCli.bsApply(source, k, newest), 1800).out)
                        if (bsDone == null || !bsDone.pass) {
                            why = (bsDone?.why ?: "$bsName didn't answer.") +
                                " This server was tidied; $bsName was not."
                            other = "Couldn't tidy $bsName"
                            show(TidyStepState.DONE, TidyStepState.FAILED, TidyStepState.WORKING)
                        } else {
                            freed += bsDone.freedBytes
                            other = "Tidied $bsName · freed ${TidyCli.words(bsDone.freedBytes)}"
                            show(TidyStepState.DONE, TidyStepState.DONE, TidyStepState.WORKING)
                        }
                    }
                }
                // Re-check unless this server refused the tidy outright.
                if (why == null || thisSide.startsWith("Tidied") || thisDidNotAnswer) readChecks(s)
            } finally {
                // This runs even after an exception or cancellation, replacing the in-progress run
                // with a finished one.
                val now = views[key]
                val core = now?.core
                val current = runs[key]?.steps ?: emptyList()
                runs.remove(key)
                val copied = if (now != null && core != null)
                    (if (now.bs != null) "Both kept " else "Kept ") + TidyCli.copies(core.copies)
                else ""
                val readBack = when {
                    why == null && now != null && now.safe -> "the newest backup read back fine"
                    why == null -> "but the check afterwards found something"
                    else -> ""
                }
                val copiesNow = if (thisDidNotAnswer)
                    now?.core?.let { " It has ${TidyCli.copies(it.copies)} now." } ?: ""
                else ""
                runs[key] = TidyRun(
                    // Whatever was being done when this ran out is not still going.
                    current.map { (label, st) ->
                        val ended = when {
                            // A step still WORKING becomes DONE only if there is no failure and
                            // the new view is safe; otherwise it becomes FAILED. For example, the
                            // re-check step ends DONE after a clean tidy.
                            st != TidyStepState.WORKING -> st
                            why == null && now != null && now.safe -> TidyStepState.DONE
                            else -> TidyStepState.FAILED
                        }
                        label to ended
                    },
                    true, freed,
                    listOf(copied, readBack).filter { !it.isBlank() }.joinToString(" · "),
                    why?.let { it + copiesNow }
                        ?: now?.takeIf { it.phase == TidyPhase.READY && !it.safe }?.let { blocked(s.id) },
                )
            }

            // Reads the failure back from the finished run so the message matches what is shown.
            val failed = runs[key]?.failure
            c.say(
                if (failed != null) "Tidying ${s.name} stopped: $failed"
                else "Tidied backups on ${s.name} · freed ${TidyCli.words(freed)}.",
                failed != null,
            )
        }
    }

    /** Tick or untick matching on the backup server; the change is shown only once it confirms. */
    fun setMatch(s: Server, on: Boolean) {
        val key = s.id
        val v = views[key] ?: return
        if (v.bsState != TidyBsState.DONE || v.bsServer == null || v.source == null) return
        // Repeated requests, or a request made while one is still being sent, are ignored.
        if (matchBusy[key] == true || matchOn[key] == on) return
        matchBusy[key] = true; notes.remove(key)
        c.scope.launch {
            try {
                // Turning matching off sends a null keep value.
                val out = bsRun(v.bsServer!!, TidyCli.bsMatch(v.source!!, if (on) keepOf(s.id) else null), 90).out
                val got = TidyCli.matched(out)
                // matchOn changes only when the answer confirms the requested state.
                if (got == null || got.matched != on) notes[key] = "The choice could not be saved. Try again."
                else matchOn[key] = got.matched
            } finally {
                matchBusy.remove(key)
            }
        }
    }

    fun running(s: Server): Controller.RunningTask? =
        runs[s.id]?.takeIf { !it.finished }?.let {
            Controller.RunningTask("tidy:${s.id}", s.id, "Tidying backups on ${s.name}", it.current)
        }

    fun canOpen(s: Server): Boolean =
        s.runsZalvoTix == true && s.paired?.isMember != true && c.hasSsh(s)

    private fun login(s: Server): Server =
        if (s.sshUser != "root" && c.caps.rootOk[s.id] == true) c.caps.rootTarget(s) else s

    private suspend fun core(s: Server, args: List<String>, timeoutSec: Int): Out {
        val real = login(s)
        // The SSH limit is the script's timeout plus 15 seconds, in milliseconds, so 300 gives
        // 315000.
        val out = withContext(c.p.io) { c.ssh.run(SshCall(SshTo.OfServer(real), c.bank.who(real),
            "sh -s", MoveCli.script(args, timeoutSec), (timeoutSec + 15) * 1000)) }
        // Exit code 255 or a timeout counts as the server dropping the call.
        return Out(out.out, out.exit == 255 || out.timedOut)
    }

    private suspend fun bsRun(bs: Server, script: String, timeoutSec: Int): Out {
        val out = c.caps.run(bs, script, timeoutSec)
        return Out(out.out, out.exit == 255 || out.timedOut)
    }

    internal fun show(id: String, v: TidyView) {
        views[id] = v
    }

    /**
     * Holds the raw output and whether the connection was lost, so callers can tell "no answer"
     * apart from an unreadable reply.
     */
    private class Out(val out: String, val dropped: Boolean)
}
