package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * Estate-wide tasks feed. Reads
 * /zalvotix-containers/zalvotix/frontend/data/tasks/task_*.json on every SSH-reachable
 * server, plus local signals (task tabs, server move, vault join, DNS move).
 */
class TasksHub(private val c: Controller) {
    /** serverId -> task list (newest first). */
    val tasks = mutableStateMapOf<String, List<ServerTask>>()
    var loading by mutableStateOf(false)
    var loadedAt by mutableStateOf(0L)

    /** Finished tasks dismissed from the attention inbox this session. */
    val dismissed = mutableStateMapOf<String, Boolean>()
    /** Tasks seen finishing this session, keyed by task id. */
    val finishedSeen = mutableStateMapOf<String, ServerTask>()

    /** Parses the jq output, one JSON object per line. */
    fun parse(serverId: String, out: String): List<ServerTask> = out.lineSequence()
        .mapNotNull { line ->
            val l = line.trim(); if (!l.startsWith("{")) return@mapNotNull null
            // A malformed line is dropped on its own and does not abort the rest of the parse.
            val o = runCatching { Json.parseToJsonElement(l).jsonObject }.getOrNull()
                ?: return@mapNotNull null
            // Missing keys, non-primitive values, JSON null and the literal string "null" all
            // become "", so callers never see null fields.
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it != "null" } ?: ""
            // Accepts "45", "45%" or "45.7" (truncated to 45); anything outside 0..100 or
            // non-numeric gives null, which means indeterminate progress.
            val pct = s("pct").removeSuffix("%").trim().toDoubleOrNull()
                ?.takeIf { it in 0.0..100.0 }?.toInt()
            ServerTask(serverId, s("id"), s("command"), s("status"), s("type"), s("app"),
                s("s"), s("e"), s("step"), s("err"), pct)
        }.toList()

    /** Servers to ask (not paired members, SSH known; skip offline so we never block the pull). */
    fun servers(): List<Server> = c.servers.filter {
        it.paired?.isMember != true && c.hasSsh(it) &&
            c.reach[it.id] == Reach.ONLINE
    }

    /**
     * Reads the newest task files on a server as compact JSON lines. Keep jq tolerant of
     * field-name drift.
     */
    private val SCRIPT = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
        "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
        "if [ \"$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n\n" +
        "d=/zalvotix-containers/zalvotix/frontend/data/tasks\n" +
        "command -v jq >/dev/null 2>&1 || { echo 'no-jq'; exit 0; }\n" +
        "for f in \$(\$S ls -t \$d/task_*.json 2>/dev/null | head -12); do\n" +
        "  \$S cat \"\$f\" 2>/dev/null | jq -c '{id,command,status,type,app,s:(.started_at//.startedAt//.createdAt),e:(.completed_at//.completedAt),step,err:(.error_message//.errorMessage),pct:(.progress//.percent//.progress_pct//null)}' 2>/dev/null\n" +
        "done\necho 'tasks-end'\n"

    /** Pull the recent task files from every reachable server. */
    fun refresh() {
        // This prevents overlapping pulls. The finally block clears the flag even when the
        // coroutine fails or is cancelled.
        if (loading) return; loading = true
        c.scope.launch {
            try {
                for (s in servers()) {
                    // A failing or throwing server is skipped so the other servers are still read.
                    val r = runCatching { c.caps.run(s, SCRIPT, 20) }.getOrNull() ?: continue
                    // Without the end marker (including the "no-jq" exit), the output counts as
                    // incomplete and the server's previous list is kept unchanged.
                    if ("tasks-end" !in r.out) continue
                    val parsed = parse(s.id, r.out)
                    // Detect running->done for toasts before swapping the list in.
                    val was = tasks[s.id].orEmpty().filter { it.running }.map { it.id }.toSet()
                    tasks[s.id] = parsed
                    parsed.forEach { t -> if (t.id in was && !t.running) { finishedSeen[t.id] = t; tell(s, t) } }
                }
                // This is set once the loop finishes, even when every server was skipped.
                loadedAt = c.p.now.invoke()
            } finally { loading = false }
        }
    }

    /** Watch the local DNS moves for a finish transition (no shell needed). */
    private val movePhase = HashMap<String, MovePhase>()
    fun watchMoves() {
        c.domains.moves.forEach { (id, st) ->
            val prev = movePhase[id]
            // The phase is recorded on every call. A move first seen here (prev null) never
            // notifies, even if it is already DONE or FAILED.
            movePhase[id] = st.phase
            if (prev != null && prev != st.phase && (st.phase == MovePhase.DONE || st.phase == MovePhase.FAILED)) {
                // Attach the move to the server hosting the domain if known, else the first server.
                val s = c.domains.serversOf(id).firstOrNull() ?: c.servers.firstOrNull() ?: return@forEach
                // The id carries the current time, so each transition gets its own id and is not
                // collapsed by the once-per-id check in tell.
                val t = ServerTask(s.id, "move:$id:${c.p.now.invoke()}", "dnsmove:$id",
                    if (st.phase == MovePhase.DONE) "completed" else "failed", "dns", "", "", "", "", "")
                finishedSeen[t.id] = t; tell(s, t)
            }
        }
    }

    // Notify once per finished task.
    private val ran = HashSet<String>()
    private fun tell(s: Server, t: ServerTask) {
        // HashSet.add returns false for a known id, so each task id notifies at most once per
        // TasksHub instance.
        if (!ran.add(t.id)) return
        c.notices.tell(if (t.failed) "${t.title} didn't finish" else "${t.title} finished", s.name, false)
    }

    fun appTaskEnded(s: Server, title: String, ok: Boolean) {
        // The key uses a minute bucket (for example, now = 125000 gives 2). Repeats within a
        // bucket are dropped, but two calls that straddle a boundary both notify.
        if (!ran.add("app:${s.id}:$title:${c.p.now.invoke() / 60000}")) return   // one per minute
        c.notices.tell(if (ok) "$title finished" else "$title didn't finish", s.name, false)
    }

    /** Currently-running tasks across everything: server, title and a step note per row. */
    fun running(): List<Triple<Server, String, String>> {
        val out = ArrayList<Triple<Server, String, String>>()
        // Live server move.
        c.serverMove.active()?.takeIf { it.state == "running" }?.let { m ->
            c.servers.firstOrNull { it.id == m.aId }?.let { s ->
                out.add(Triple(s, "Moving ${m.name}",
                    c.serverMove.stepNote.ifBlank { c.serverMove.stepOf(m)?.doing ?: "" }))
            }
        }
        // Vault join, only while running on a known server.
        c.vaultJoin.run?.takeIf { it.running }?.let { j ->
            c.servers.firstOrNull { it.id == j.serverId }?.let {
                val step = j.steps.lastOrNull()
                out.add(Triple(it, "Joining your two vaults", step?.label ?: ""))
            }
        }
        // Task tabs currently running (open terminals / app tasks).
        (c.terminalTabs + c.phoneTabs).forEach { t ->
            if (t.task && t.status == TabStatus.RUNNING) {
                c.servers.firstOrNull { it.id == t.serverId }?.let { out.add(Triple(it, t.title, "")) }
            }
        }
        // Local DNS move.
        c.domains.moves.forEach { (id, st) ->
            if (st.phase == MovePhase.WORKING || st.phase == MovePhase.SET_NAMESERVERS || st.phase == MovePhase.CONFIRM_ORDER) {
                val s = c.domains.serversOf(id).firstOrNull() ?: c.servers.firstOrNull() ?: return@forEach
                out.add(Triple(s, "Moving DNS · $id", st.message.take(60)))
            }
        }
        // Derived shell tasks that are running on any server.
        tasks.forEach { (sid, list) ->
            list.filter { it.running }.forEach { t ->
                val s = c.servers.firstOrNull { it.id == sid } ?: return@forEach
                // Local rows are added first and take precedence. A shell task with the same title
                // on the same server is not listed twice.
                if (out.none { it.second == t.title && it.first.id == sid }) out.add(Triple(s, t.title, t.step))
            }
        }
        return out
    }

    /** pct for a running title (for the progress ring), null = indeterminate. */
    fun pctOf(s: Server, title: String): Int? =
        tasks[s.id]?.firstOrNull { it.running && it.title == title }?.pct

    /** Recently-finished tasks the admin hasn't dismissed (for the attention inbox). */
    fun finished(): List<Pair<Server, String>> {
        val a = c.tasksUnseen().mapNotNull { t -> c.servers.firstOrNull { it.id == t.serverId }?.let { it to t.title } }
        // Also surface derived tasks seen finishing, unless dismissed.
        val b = finishedSeen.values.filter { dismissed[it.id] != true }.mapNotNull { t ->
            c.servers.firstOrNull { it.id == t.serverId }?.let { it to t.title }
        }
        return a + b
    }

    fun dismissFinished() {
        // Entries stay in finishedSeen and are only filtered out of finished() through dismissed.
        finishedSeen.values.forEach { dismissed[it.id] = true }
        c.tasksUnseen().forEach { it.unseen = false }
    }
}
