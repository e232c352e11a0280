package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.platform.RunResult

object ServerMoveHub {

    /** Where a move stands on a server right now. */
    class Status(val phase: String, val running: Boolean, val can: List<String> = emptyList())

    /** A move that has to stop. The text is plain words for a person. */
    class Stop(val step: MoveStage, val text: String) : Exception(text)

    /**
     * Step one: A makes this move's one-time key, and B gets ready to receive
     * with it and reports its free room. No password yet.
     */
    @Suppress("ThrowsCount")
    internal suspend fun prepareReceive(m: ServerMove): ServerMove {
        val a = server(m.aId) ?: throw Stop(MoveStage.COPY, "The old server is not in the app any more.")
        val b = server(m.bId) ?: throw Stop(MoveStage.COPY, "The new server is not in the app any more.")
        /**
         * A saved receive address means step one already ran. Return early so no second one-time
         * key is made. The server lookups above still run first, so a removed server stops the
         * move even on a rerun.
         */
        if (m.receive.isNotBlank()) return m
        val key = cmd(a, listOf("move", "key", "--json"), 120)
        val pk = MoveCli.str(key.obj, "publicKey")
        /**
         * A reply that says ok but has a blank key also stops the move.
         */
        if (!key.ok || pk.isBlank()) {
            throw Stop(MoveStage.COPY, MoveCli.error(key.obj, "${a.name} could not make the move's one-time key."))
        }
        val rx = cmd(
            b,
            listOf("move", "receive", "--json") +
                (addressFor(b)?.let { listOf("--host", it) } ?: emptyList()),
            120,
            input = pk,
        )
        if (!rx.ok || MoveCli.str(rx.obj, "host").isBlank()) {
            throw Stop(MoveStage.COPY, MoveCli.error(rx.obj, "${b.name} could not get ready to receive the move."))
        }
        // Only checked when B reports its free space and the move's size is known.
        val free = MoveCli.long_(rx.obj, "freeBytes")
        if (free > 0 && m.bytesTotal > 0 && free < room(m.bytesTotal)) {
            throw Stop(
                MoveStage.COPY,
                "${b.name} has ${bytesWords(free)} free. " +
                    "${bytesWords(m.bytesTotal)} moves, and the move needs room for it twice while it runs.",
            )
        }
        /**
         * Re-read the stored move so fields saved since `m` was read are kept. Fall back to `m`
         * when nothing is stored.
         */
        return put((get(m.id) ?: m).copy(receive = rx.line, bHost = hostOf(b), publicKey = pk))
    }

    /**
     * Step two: A sends a live copy to B's receive address.
     */
    @Suppress("ThrowsCount")
    internal suspend fun copyLive(m: ServerMove): ServerMove {
        val a = server(m.aId) ?: throw Stop(MoveStage.COPY, "The old server is not in the app any more.")
        val b = server(m.bId) ?: throw Stop(MoveStage.COPY, "The new server is not in the app any more.")
        if (m.liveDone) return m
        val current = waitIdle(a)
        // A already holds at least a live copy, so only record it. Nothing is sent again.
        if (current?.phase in setOf("live-copied", "final-copied")) {
            return put(m.copy(liveDone = true))
        }
        val args = listOf("move", "send", "--to", m.receive, "--json-progress")
        val password = password(m.id)
            ?: throw Stop(MoveStage.COPY, "The move's password is missing from this device. Start the move again.")
        val done = long_(a, args, password, m, setOf("live-copied", "final-copied"))
        if (!done.ok) throw Stop(MoveStage.COPY, MoveCli.error(done.obj, "The copy to ${b.name} did not finish."))
        return put(
            (get(m.id) ?: m).copy(liveDone = true, appsDone = maxOf(m.appsDone, MoveCli.long_(done.obj, "apps").toInt())),
        )
    }

    /**
     * Step three: the final copy from A to B, after which A steps aside.
     */
    @Suppress("ThrowsCount")
    internal suspend fun copyFinal(m: ServerMove): ServerMove {
        val a = server(m.aId) ?: throw Stop(MoveStage.FINAL, "The old server is not in the app any more.")
        val b = server(m.bId) ?: throw Stop(MoveStage.FINAL, "The new server is not in the app any more.")
        val password = password(m.id)
            ?: throw Stop(MoveStage.FINAL, "The move's password is missing from this device. Start the move again.")
        if (m.finalDone) return m
        var cur = m
        // Send again unless the final copy was marked started and A now reports "final-copied". A
        // started copy that never got there is sent a second time.
        if (!cur.finalStarted || waitIdle(a)?.phase != "final-copied") {
            // Marked as started before the final copy is sent.
            cur = put((get(cur.id) ?: cur).copy(finalStarted = true))
            val args = listOf("move", "send", "--final", "--to", cur.receive, "--json-progress")
            val done = long_(a, args, password, cur, setOf("final-copied"))
            if (!done.ok) {
                throw Stop(MoveStage.FINAL, MoveCli.error(done.obj, "The final copy to ${b.name} did not finish."))
            }
            // A reports the id under which it stepped aside.
            val aside = MoveCli.str(done.obj, "asideId").removePrefix("id:")
            steppedAside(cur, a, aside)
        }
        return put((get(cur.id) ?: cur).copy(finalDone = true))
    }

    /**
     * `ok` is true only when the output parsed to JSON and that JSON says "ok". A run with no JSON
     * is never ok.
     */
    class Out(val run: RunResult?, val obj: JsonObject?, val line: String, val dropped: Boolean, val noCli: Boolean) {
        val ok get() = obj != null && MoveCli.bool(obj, "ok")
    }
}
