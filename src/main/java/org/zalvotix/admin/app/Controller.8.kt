package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

class Controller(private val scope: CoroutineScope) {
    private var busy = false // a refresh cycle is running
    internal var demo = false // while set, refresh() does nothing

    val servers = mutableStateListOf<Server>()
    val reach = mutableStateMapOf<String, Reach>()
    /** Ids of the servers an unlock is currently running for. */
    val autoUnlocking = HashSet<String>()

    private val starting = mutableStateMapOf<String, Boolean>()

    private val systemJobs = mutableStateMapOf<String, String>()

    /** Called after every refresh cycle that ran to its end. */
    var afterRefresh: (() -> Unit)? = null

    fun grouped(): List<Pair<String, List<Server>>> {
        // "mine" keeps groups in order of first appearance. Otherwise groups follow the Role
        // order, and roles without servers are left out.
        val names = if (settings.groupBy == "mine") servers.map { groupKey(it) }.distinct()
            else Role.values().map { it.title }.filter { name -> servers.any { groupKey(it) == name } }
        return names.map { name -> name to servers.filter { groupKey(it) == name } }
    }

    /** Moves a server by delta places among the servers of its own group, in the stored order. */
    fun move(s: Server, delta: Int) {
        val name = groupKey(s)
        val sameGroup = servers.filter { groupKey(it) == name }
        val i = sameGroup.indexOfFirst { it.id == s.id }
        val j = i + delta
        // A server at either end of its group, or a delta past that end, leaves the order
        // unchanged and saves nothing.
        if (j < 0 || j >= sameGroup.size) return
        val realFrom = servers.indexOfFirst { it.id == s.id }
        val realTo = servers.indexOfFirst { it.id == sameGroup[j].id }
        // Swaps the two entries in the full list, so servers of other groups keep their places.
        // With a stored order A1 B1 A2, moving A2 by -1 gives A2 B1 A1.
        val tmp = servers[realFrom]; servers[realFrom] = servers[realTo]; servers[realTo] = tmp
        save()
    }

    /** The servers that have not been moved elsewhere. */
    fun liveServers(): List<Server> = servers.filter { serverMove.movedTo(it) == null }

    /** The servers matching the search whose role is not hidden. */
    fun visibleFlat(): List<Server> =
        servers.filter { matches(it, search) && !hiddenRoles.contains(Roles.of(it)) }

    /** Moves a server to position `to` among the visible ids, rebuilding the whole stored order, and saves it if it changed. */
    fun reorderServers(id: String, visible: List<String>, to: Int) {
        val next = ServerOrder.move(servers.toList(), visible, id, to)
        // Only ids are compared, so an unchanged order neither rewrites the list nor saves.
        if (next.map { it.id } == servers.map { it.id }) return
        servers.clear()
        servers.addAll(next)
        save()
    }

    /** The non-blank group names already used by the servers. */
    fun groupNames(): List<String> =
        servers.mapNotNull { it.group?.takeIf { group -> group.isNotBlank() } }.distinct()

    fun refresh() {
        // Drops calls while a cycle launched here is still running. The flag is reset in finally
        // even if the cycle throws.
        if (demo || refreshing) return
        refreshing = true
        scope.launch {
            try {
                refreshAll(false)
            } finally {
                refreshing = false
            }
        }
    }

    internal suspend fun refreshAll(quiet: Boolean) {
        if (vaultPaused()) return
        // sweepOnce reaches here without the refreshing check, so this flag is what stops two
        // cycles from overlapping.
        if (busy) return
        busy = true
        try {
            loadHosts()
            // Works on a copy, so servers added or removed during the cycle don't affect this
            // round. All servers refresh concurrently.
            val fresh = servers.toList().map { s -> scope.async { refreshServer(s, quiet) } }
            fresh.awaitAll()
        } finally {
            busy = false
        }
        // The ticks run only after busy is cleared, each in its own runCatching, so one failing
        // skips neither the others nor afterRefresh. A failing server refresh propagates from
        // awaitAll and skips them all.
        runCatching { weekly.tick() }
        runCatching { keyRefresh.tick() }
        runCatching { sshRefresh.tick() }
        runCatching { afterRefresh?.invoke() }
    }

    /** Runs one quiet refresh of all servers, if status checks are on. */
    suspend fun sweepOnce() {
        if (settings.statusChecks) refreshAll(true)
    }

    /** The tasks running on a server: its restart, an unlock, a restore or move, disk jobs and the host's own running tasks. */
    fun runningTasks(s: Server): List<RunningTask> {
        val out = mutableListOf<RunningTask>()

        // Each key carries a kind prefix, so tasks of different kinds never share a key.
        val r = restartPanel?.takeIf { it.serverId == s.id && it.working }
        if (r != null) out += RunningTask(
            "restart:${s.id}", s.id, "Restarting ${s.name}",
            r.steps.firstOrNull { it.state == JobStep.ACTIVE }?.label ?: "Starting",
        )
        if (s.id in autoUnlocking) out += RunningTask(
            "unlock:${s.id}", s.id, "Unlocking ${s.name}", "Using the saved disk password",
        )
        val restore = serverRestore.active()?.takeIf { it.lostId == s.id && it.state == "running" }
        if (restore != null) out += RunningTask(
            "restore:${restore.id}", s.id, "Restoring ${restore.name}",
            serverRestore.stepNote.ifBlank { serverRestore.stepOf(restore)?.doing ?: "" },
        )
        val move = serverMove.active()?.takeIf { it.aId == s.id && it.state == "running" }
        if (move != null) out += RunningTask(
            "move:${move.id}", s.id, "Moving ${move.name}",
            serverMove.stepNote.ifBlank { serverMove.stepOf(move)?.doing ?: "" },
        )
        disk.running(s)?.let { out += it }
        tidy.running(s)?.let { out += it }
        diskGrow.running(s)?.let { out += it }

        for (t in activity.tasks[s.id].orEmpty().filter { it.running }) {
            out += RunningTask("task:${t.id}", s.id, t.title, t.step.ifBlank {
                if (t.status == "queued") "Waiting its turn" else "Working"
            })
        }
        return out
    }

    /** A short word for what keeps a server busy, or null when nothing does. */
    fun busyVerb(s: Server): String? {
        // Checks run in priority order, so a restart outranks an unlock, and a system job outranks
        // starting or updating.
        val r = restartPanel?.takeIf { it.serverId == s.id && it.working }
        if (r != null) return if (r.phase == RestartPhase.WAITING_UNLOCK) "Waiting to be unlocked" else "Restarting"
        if (s.id in autoUnlocking) return "Unlocking"
        systemJobs[s.id]?.let { return it }
        if (starting[s.id] == true) return "Starting"
        if (activity.tasks[s.id].orEmpty().any { it.running && it.title.startsWith("Update") }) return "Updating"
        if (reach[s.id] == Reach.WAITING_UNLOCK) return "Waiting to be unlocked"
        return null
    }

    var chipsLimitReached: Boolean by mutableStateOf(false)

    /**
     * Whether a server's chips can be shown. Always true once the chips limit is reached or the
     * server has been moved; otherwise its reach must be known and the network engine must have
     * answered while networks are available.
     */
    fun chipsReady(s: Server): Boolean {
        if (chipsLimitReached) return true
        if (serverMove.movedTo(s) != null) return true
        val r = reach[s.id] ?: return false
        if (r == Reach.CHECKING || r == Reach.UNKNOWN) return false
        if (!networks.engineAnswered && networks.available) return false
        return true
    }

    class RunningTask(val key: String, val serverId: String, val title: String, val step: String)

    companion object {
        /** Whether a response body is a JSON object with one of the keys a ZalvoTix answer carries. */
        fun looksLikeZalvoTix(body: String): Boolean = try {
            // Non-JSON or an empty body makes parsing throw, and arrays or primitives make
            // jsonObject throw. Both end in the catch as false.
            val obj = Json.parseToJsonElement(body).jsonObject
            obj.containsKey("etag") || obj.containsKey("hostedWith") || obj.containsKey("accent")
        } catch (e: Exception) {
            false
        }
    }
}
