package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.ProcessSave
import org.zalvotix.admin.model.ProcessStepSave
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.platform.RunResult

class ServerMoveHub(
    private val controller: Controller,
) {

    private var keepDays: Int = 0

    /** The step currently shown in the move sheet, if any. */
    internal var shownStep: String? = null

    /** The result of one command run on a server: the raw run, its parsed JSON and the line shown. */
    class Out internal constructor(
        val run: RunResult?,
        val obj: JsonObject?,
        val line: String,
        val dropped: Boolean,
        val noCli: Boolean,
    ) {
        /**
         * Requires parsed JSON with "ok" true. A run that gave no JSON is never ok.
         */
        val ok: Boolean get() = obj != null && MoveCli.bool(obj, "ok")
    }

    /** Stops the move at the given stage with a message for the person. */
    internal class Stop(val step: MoveStage, val text: String) : Exception(text)

    internal fun rowOf(o: JsonObject): MoveRow {
        val item = MoveCli.str(o, "item")
        val pass = MoveCli.bool(o, "pass")
        val detail = MoveCli.str(o, "detail")
        val skipped = MoveCli.bool(o, "skipped")
        /**
         * A missing or non-primitive "waiting" counts as 0.
         */
        val waiting = o["waiting"]?.takeIf { it is JsonPrimitive }
            ?.let { MoveCli.long(o, "waiting") } ?: 0L
        val tone = when {
            skipped -> MoveTone.GREY
            pass -> MoveTone.GREEN
            // Web addresses and mail that are still waiting are shown as pending, not failed.
            item in setOf("domains", "mail") &&
                (waiting > 0L || detail.contains("point", ignoreCase = true)) -> MoveTone.AMBER
            else -> MoveTone.RED
        }
        return MoveRow(item, itemName(item), detail, tone, skipped)
    }

    internal fun itemName(item: String): String = when (item) {
        "vpn" -> "Private network"
        "ssh" -> "SSH keys"
        "firewall" -> "Firewall"
        "health" -> "Health"
        "apps" -> "Apps"
        "domains" -> "Web addresses"
        "mail" -> "Mail"
        "webui" -> "Sign-ins"
        "secrets" -> "Passwords and keys"
        "serverId" -> "Server ID"
        else -> item.replaceFirstChar { it.uppercase() }
    }

    /**
     * Ask the new server to delete its temporary move account, after switching the
     * leftovers over. Marks the move as cleaned and forgets the temporary password.
     */
    internal suspend fun cleanupReceive(m0: ServerMove): ServerMove {
        var m = m0
        val b = server(m.bId) ?: return m
        if (m.cleaned) return m
        // Leftovers are switched before the account is deleted, never after.
        switchLeftovers(m, b)
        val out = cmd(b, listOf("move", "cleanup", "--json"), 120)
        if (!out.ok) {
            throw Stop(
                MoveStage.CHECK,
                "The temporary account on ${b.name} could not be removed. Try again when it answers.",
            )
        }
        // Re-read the stored move by id so fields saved while the cleanup command ran are not
        // overwritten by the stale copy. It falls back to the passed move if none is stored.
        m = put((get(m.id) ?: m).copy(cleaned = true))
        // Forget the temporary password with the account it logs in to.
        forgetPassword(m.id)
        return m
    }

    /** Marks the move done and keeps the old server for [keepDays] days. */
    internal suspend fun finish(m0: ServerMove) {
        val now = controller.p.now()
        // The Int is widened to Long before multiplying, so large day counts do not overflow. For
        // example, 7 days gives now + 604,800,000 ms.
        val cleanAfter = now + keepDays * 86_400_000L
        val m = put(
            (get(m0.id) ?: m0).copy(
                stage = 6,
                state = "done",
                cleanAfter = cleanAfter,
            ),
        )
        celebrate = true
        // Report the finished move on the old server.
        server(m.aId)?.let { a ->
            note(
                a,
                "Moved ${m.name}. Everything works",
                "The old server is kept for $keepDays days.",
                ok = true,
            )
        }
    }


    /** Drop the password saved for the move. */
    private fun forgetPassword(id: String) {
        controller.p.secrets.delete(secretId(id))
    }

    /** The saved progress of the process with this id, if any. */
    internal fun save(id: String): ProcessSave? =
        controller.settings.processes.firstOrNull { it.id == id }

    /**
     * Any save with the same id is replaced and the new one is appended, so each id appears at
     * most once.
     */
    private fun putSave(s: ProcessSave) {
        val set = controller.settings
        controller.updateSettings(set.copy(
            processes = set.processes.filterNot { it.id == s.id } + s,
        ))
    }

    /** Records a step's status, time and note in the move's save. */
    internal fun record(m: ServerMove, stepId: String, status: String, line: String = "") {
        // With no save yet, a fresh "MOVE" save is started. An existing step keeps its other
        // fields, and only status, time and line are replaced.
        val cur = save(m.id) ?: ProcessSave(m.id, "MOVE", m.aId)
        val step = cur.steps[stepId] ?: ProcessStepSave()
        putSave(cur.copy(steps = cur.steps + (stepId to step.copy(
            status = status, at = controller.p.now(), line = line,
        ))))
    }

    /** The step context of a move. */
    internal fun ctx(m: ServerMove) = ProcessCtx(controller, m.id, m.aId)

    /** The process descriptor of the move. */
    val process: MoveProcess by lazy { MoveProcess(this) }

    /**
     * How many records the DNS plan of the new server says still need to change or be
     * added. Null when the plan could not be read.
     */
    internal suspend fun dnsLeft(b: Server): Int? {
        val out = cmd(b, listOf("move", "dns-plan", "--json"), 120)
        if (!out.ok) return null
        // The count covers every domain. Two domains with 1 "change" and 2 "add" records give 3.
        // Zero means nothing left, unlike null, which means the plan was unreadable.
        return MoveCli.list(out.obj, "domains").sumOf {
            MoveCli.list(it, "records").count {
                val state = MoveCli.str(it, "state")
                state == "change" || state == "add"
            }
        }
    }

    /** The step list, restricted to what applies, with state merged from the save. */
    fun view(m: ServerMove): ProcessView {
        val c = ctx(m)
        val save = save(m.id)
        // Steps are numbered across all groups.
        var n = 0
        val groups = process.groups.mapNotNull { (title, all) ->
            val steps = all.filter { it.applies(c) }.map { step ->
                n++
                val entry = save?.steps?.get(step.id)
                // Detection wins over the save, so a step found done shows as done even if its
                // saved status says otherwise.
                val done = step.detect(c) is StepStatus.Done
                // A failed move shows the step it failed on as failed, not as waiting to run.
                val failed = m.state == "failed" && !done && entry?.status == "failed"
                val state = when {
                    done -> ProcState.DONE
                    failed -> ProcState.FAILED
                    entry?.status == "waiting" -> ProcState.NEEDS_YOU
                    entry?.status == "byhand" -> ProcState.BY_HAND
                    // A saved "running" step only shows as running while the move runs.
                    running && entry?.status == "running" -> ProcState.RUNNING
                    else -> ProcState.WAITING
                }
                StepView(
                    step = step,
                    state = state,
                    mode = modeOf(m, step),
                    // What actually happened. A finished step reports its result;
                    // anything else keeps the note it left when it ended.
                    line = if (done) step.resultLine(m) else entry?.line ?: "",
                    n = n,
                )
            }
            // Groups left with no applying steps are dropped rather than shown empty.
            if (steps.isEmpty()) null else GroupView(title, steps)
        }
        return ProcessView(groups = groups, paused = save?.paused ?: false)
    }

    /** The mode a step actually gets: a manual mode with no command behaves as automatic. */
    fun modeOf(m: ServerMove, step: MoveStep): StepMode {
        val mode = ctx(m).mode(step.id)
        return if (mode == StepMode.MANUAL && step.manualCmd(m) == null) {
            StepMode.AUTO
        } else {
            mode
        }
    }

    /**
     * The latest move that this server is part of, as old or new server, and that is
     * still running or has failed.
     */
    fun liveFor(serverId: String): ServerMove? =
        moves.lastOrNull {
            (it.aId == serverId || it.bId == serverId) &&
                (it.state == "running" || it.state == "failed")
        }
}
