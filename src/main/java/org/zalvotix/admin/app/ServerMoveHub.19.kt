package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

class ServerMoveHub(internal val c: Controller) {

    /** The provisioned machine's answer to one CLI command. */
    class Out(val run: RunResult?, val obj: JsonObject?, val line: String, val dropped: Boolean, val noCli: Boolean) {
        val ok: Boolean get() = obj != null && MoveCli.bool(obj, "ok")
    }

    /** A DNS record with its wanted and current values. */
    private class Rec(
        val domain: String,
        val name: String,
        val type: String,
        val value: String?,
        val current: List<String>,
        val state: String,
        val values: List<String>? = null,
    )

    /** The plan rows the drawer shows. */
    val rows = mutableStateListOf<MoveRow>()

    /** Apps done in the child's current run, for the progress bar. */
    private var doneApps = 0
    private var restoring = false

    /**
     * Runs a long CLI command over SSH, following its progress as it streams in.
     * Without a JSON answer, waits for the child to go idle and reports success
     * if it reached one of [wantPhases].
     */
    private suspend fun long(server: Server, args: List<String>, pw: String, m: ServerMove, wantPhases: Set<String>): Out {
        val login = login(server)
        // The child is given 21600 seconds (six hours). The SSH call below allows 60 seconds more,
        // in ms: (21600 + 60) * 1000 = 21,660,000, so the child's own limit is reached first.
        val script = MoveCli.script(args, 21600, pw)
        val tail = StringBuilder()
        // Reset for each run, so the bar counts only this run's apps.
        doneApps = 0
        // An "apply" run reports app counts in the byte fields; follow reads them that way.
        restoring = args.getOrNull(1) == "apply"
        val result = withContext(c.p.io) {
            withLogin(login) {
                c.ssh.runSecret(
                    SshCall(SshTo.OfServer(login), it, "sh -s", null, (21600 + 60) * 1000),
                    script.toCharArray()
                ) { chunk ->
                    tail.append(chunk); follow(m, chunk)
                }
            }
        }
        // If the final output is blank, the streamed text stands in, so the JSON answer can still
        // be found.
        val out = out(RunResult(result.exit, if (result.out.isNotBlank()) result.out else tail.toString(), result.err, result.timedOut))
        // Nothing streamed live, so the progress held in the final output is replayed once.
        if (tail.isEmpty()) for (p in MoveCli.objects(out.run!!.out).mapNotNull(MoveCli::progress)) follow(m, p)
        // A JSON answer is final. Without one, the child's own state decides the result.
        if (out.obj != null) return out
        val status = waitIdle(server)
        // Reaching a wanted phase counts as success, reported as kind "resumed".
        return if (status != null && status.phase in wantPhases) Out(out.run, buildJsonObject {
            put("ok", JsonPrimitive(true)); put("kind", JsonPrimitive("resumed"))
        }, "", false, false) else out
    }

    /** Feed a live run's progress in. */
    private fun follow(m: ServerMove, chunk: String) {
        for (p in MoveCli.objects(chunk).mapNotNull(MoveCli::progress)) follow(m, p)
    }

    private fun follow(m: ServerMove, p: MoveCli.Progress) {
        progress = p
        if (p.message.isNotBlank()) setStepNote(p.message)
        // A finished app moves the bar.
        if (p.step == "app-done") {
            doneApps += 1
            val now = get(m.id) ?: m
            // During apply, bytesDone and bytesTotal hold app counts.
            if (restoring) put(now.copy(appsDone = p.bytesDone.toInt(), appsTotal = p.bytesTotal.toInt().takeIf { it > 0 } ?: now.appsTotal))
            else put(now.copy(
                appsDone = doneApps,
                appsTotal = now.appsTotal.takeIf { it > 0 } ?: check?.apps ?: 0,
                bytesDone = p.bytesDone,
                bytesTotal = p.bytesTotal.takeIf { it > 0 } ?: now.bytesTotal))
        }
    }

    /** Child state: what phase it reports, and what it offers next. */
    class Status(val phase: String, val running: Boolean, val can: List<String> = emptyList())

    internal suspend fun status(server: Server?): Status? {
        val out = cmd(server, listOf("move", "status", "--json"), 60)
        val obj = out.obj ?: return null
        /**
         * A not-ok answer is treated like no answer.
         */
        if (!out.ok) return null
        return Status(MoveCli.str(obj, "phase"), MoveCli.bool(obj, "running"), MoveCli.strings(obj, "can"))
    }

    /** Poll the child's status until it is idle or the wait runs out. */
    internal suspend fun waitIdle(server: Server?): Status? {
        var last: Status? = null
        var waited = 0L
        while (true) {
            last = status(server)
            // This reads as (idle) || (timed out), so the result may be null or still running.
            if (last != null && !last.running || waited > waitMs) return last
            delay(pollMs)
            // Adds at least 1, so the loop ends even when pollMs is zero.
            waited += pollMs.coerceAtLeast(1)
        }
    }

    // --- Helpers

    /** Free space wanted for [need] bytes: twice as much plus 256 MiB. */
    fun room(need: Long) = need * 2 + 256L * 1024 * 1024

    // --- Direct state setters

    /** Set the panel's state directly. */
    internal fun showState(a: Server, check: MoveCheck?, target: MoveTarget?, companies: List<MoveCompany> = emptyList(), need: Long? = null) {
        source = a; this.check = check; this.target = target; this.companies = companies; needBytes = need
    }
    internal fun showRows(list: List<MoveRow>) { rows.clear(); rows.addAll(list) }
    internal fun showProgress(p: MoveCli.Progress) { progress = p }

    // --- Errors

    /** A stop at [step], with the text to show. */
    class Stop(val step: MoveStage, val text: String) : Exception(text)

    /** Something only you can do. */
    class NeedsYou(val text: String) : Exception(text)
}
