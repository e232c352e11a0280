package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.platform.RunResult

class ServerMoveHub(internal val c: Controller, private val rows: SnapshotStateList<MoveRow>) {

    /** What the CLI said: the raw run, the parsed body, and the one line to show. */
    class Out(val run: RunResult?, val obj: JsonObject?, val line: String, val dropped: Boolean, val noCli: Boolean) {
        val ok: Boolean get() = obj != null && MoveCli.bool(obj, "ok")
    }

    class Stop(val step: MoveStage, val text: String) : Exception(text)

    /**
     * Moves this device's pairing from the old server to the new one, when the new one
     * has no pairing of its own yet.
     */
    internal suspend fun takeOverPairing(m: ServerMove) {
        val b = server(m.bId) ?: return
        if (b.paired != null) return
        val a = server(m.aId) ?: return
        val paired = a.paired ?: return
        if (paired.isMember) return
        // A carried ID wins over the old server's ID.
        val id = m.carriedId.ifBlank { paired.serverId }
        val bi = c.servers.indexOfFirst { it.id == b.id }
        if (bi < 0) return
        val keepFormer = if (m.carriedId.isNotBlank()) m.carriedFormer else paired.formerIds
        /**
         * Addresses, aliases and the check time are cleared so they belong to the new server only,
         * and success below is judged by the repair filling addresses back in.
         */
        c.servers[bi] = b.copy(
            paired = paired.copy(
                serverId = id,
                addresses = emptyList(),
                aliases = emptyMap(),
                checkedAt = null,
                formerIds = keepFormer,
            ),
        )
        val repaired = try {
            withContext(c.p.io) { c.pair.health.repair(c.servers[bi]) }
        } catch (e: Throwable) {
            AppResult.Err("error", e.message ?: "it failed")
        }
        // Look the new server up again, the list may have changed during the repair.
        val now = c.servers.indexOfFirst { it.id == b.id }
        /**
         * An Ok result with no addresses still counts as failed and is rolled back.
         */
        if (repaired is AppResult.Ok && c.servers.getOrNull(now)?.paired?.addresses?.isNotEmpty() == true) {
            c.save()
            c.p.log("move: this device's pairing went to ${b.name}")
            return
        }
        // The repair did not take, so the new server's entry goes back to having no pairing.
        if (now >= 0) {
            c.servers[now] = c.servers[now].copy(paired = null)
            c.save()
        }
        c.p.log(
            "move: this device's pairing could not go to ${b.name}: " +
                ((repaired as? AppResult.Err)?.message ?: "the server did not say where its panel answers"),
        )
    }

    /** Once the move's DNS is done, switches web addresses still left on the old server. */
    private suspend fun switchLeftovers(m0: ServerMove, b: Server) {
        if (!m0.dnsDone) return
        val a = server(m0.aId) ?: return
        try {
            switchDns(get(m0.id) ?: m0, a, b)
        } catch (e: Throwable) {
            c.p.log("move: looking for web addresses left on the old server failed: " + e.message)
        }
    }

    /**
     * Runs the move check on the new server, fills the rows from it and records how the
     * server ID item went.
     */
    internal suspend fun verify(m0: ServerMove): ServerMove {
        val b = server(m0.bId) ?: throw Stop(MoveStage.CHECK, "The new server is not in the app any more.")
        switchLeftovers(m0, b)
        // A failed pairing takeover never stops the check. The move is read again because
        // switchLeftovers may have stored a newer copy.
        runCatching {
            takeOverPairing(get(m0.id) ?: m0)
        }
        val out = cmd(b, listOf("move", "verify", "--json"), 300)
        val items = MoveCli.list(out.obj, "items")
        if (out.obj == null || items.isEmpty())
            throw Stop(MoveStage.CHECK, MoveCli.error(out.obj, b.name + " did not say how the check went."))
        // Rows are replaced only after the reply has items, so a missing or empty reply keeps the
        // earlier rows.
        rows.clear()
        items.mapTo(rows) { rowOf(it) }
        val red = rows.filter { it.tone == MoveTone.RED }
        if (red.isNotEmpty())
            // Any red row stops the check, e.g. two red rows give "A, B need a look on X."
            throw Stop(MoveStage.CHECK, red.joinToString(", ") { it.title } + " ${if (red.size == 1) "needs" else "need"} a look on ${b.name}.")
        // The server ID item, if the check reported one.
        val idItem = items.firstOrNull { MoveCli.str(it, "item") == "serverId" }
        // Built on the latest stored copy of the move, or m0 if none, so earlier steps' changes
        // are kept.
        return put((get(m0.id) ?: m0).copy(
            verified = true,
            serverIdFound = idItem != null,
            serverIdPassed = idItem != null && MoveCli.bool(idItem, "pass"),
            serverIdDetail = MoveCli.str(idItem, "detail"),
        ))
    }
}
