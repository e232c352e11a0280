package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject

import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.model.DnsBack
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.platform.RunResult

// Members of the class used here, declared elsewhere in the class:
//   var message: String
//   private fun setStepNote(v: String)
//   fun get(id: String): ServerMove?
//   internal fun put(m: ServerMove): ServerMove
//   internal fun server(id: String): Server?
//   private fun note(s: Server, title: String, body: String, ok: Boolean)
//   private fun swapEntries(m: ServerMove, live: Server, old: Server, oldLabel: String, only: List<String>): ServerMove
//   fun forgetPassword(id: String)
//   internal suspend fun cmd(server: Server, list: List<String>, timeout: Int, text: String? = null): Out
class ServerMoveHub(private val controller: Controller) {
    private var dns: MoveDns = MoveDns(controller)

    /** One box's answer, read. */
    class Out(
        val run: RunResult?,
        val obj: JsonObject?,
        val line: String,
        val dropped: Boolean,
        val noCli: Boolean,
    ) {
        // True only when the answer parsed as JSON and its "ok" field is true; a run with no JSON
        // object always counts as failed.
        val ok: Boolean get() = obj != null && MoveCli.bool(obj, "ok")
    }

    /** Where the trouble was, for the report. */
    class Stop(val step: MoveStage, val text: String) : Exception(text)

    /**
     * Undo a move: the old server's apps are started again, its web addresses are put back and
     * its entries are handed back to it. A web address that cannot be put back is reported and
     * kept on the move to be put back later.
     */
    private suspend fun doBack(m0: ServerMove) {
        var m = m0
        val a = server(m.aId) ?: throw Stop(MoveStage.CHECK, "The old server is not in the app any more.")
        setStepNote("Starting the old server's apps")
        /**
         * The old server's apps must be running again before any DNS or ID is handed back; if this
         * fails, the move throws here and nothing else is undone.
         */
        val st = cmd(a, listOf("move", "back", "--json"), 600)
        if (!st.ok) throw Stop(MoveStage.CHECK, MoveCli.error(st.obj, "${a.name} could not start its apps again. Try again in a minute."))
        val b = server(m.bId)
        val failed = mutableListOf<String>()
        // Each record is put back the way it was: one with an old value gets it again, one that
        // had no old value is deleted.
        val leftWrong = mutableListOf<DnsBack>()
        m.dnsBack.groupBy { it.domain }.forEach { (domain, entries) ->
            val edits = entries.map { e ->
                if (e.before.isEmpty()) Edit(e.name, e.type, EditMode.DELETE, replace = true)
                else Edit(e.name, e.type, EditMode.SET, 300, e.before, true)
            }
            // A domain whose DNS company is not connected is skipped whole, and all its records
            // stay on the move.
            if (!dns.canEdit(domain)) { failed += "$domain (its DNS company is not connected here)"; leftWrong += entries; return@forEach }
            val err = dns.write(domain, edits, "Move ${m.name} back to ${a.name}")
            if (err != null) { failed += "$domain ($err)"; leftWrong += entries }
        }
        if (b != null && m.entriesSwapped) {
            // WireGuard peers that point at the new server get the old server's endpoint back.
            if (m.newEndpoint.isNotBlank() || m.oldEndpoint.isNotBlank()) {
                val devices = controller.settings.vpnDevices.map { d ->
                    d.copy(peers = d.peers.map { p -> when {
                        // Only peers of the new server are changed, matched by the exact new
                        // endpoint or by its host alone.
                        p.serverId == b.id && p.endpoint != null && (p.endpoint == m.newEndpoint ||
                            NetworksHub.endpointHost(p.endpoint) == m.newHost) ->
                            // Without a recorded old endpoint, the old host keeps this peer's own port.
                            p.copy(endpoint = m.oldEndpoint.ifBlank { m.oldHost + ":" + p.endpoint.substringAfterLast(':') })
                        else -> p
                    } })
                }
                controller.updateSettings(controller.settings.copy(vpnDevices = devices))
            }
            // The entries are handed back to the old server.
            m = swapEntries(m.copy(entriesSwapped = false), a, b, "${m.name} (new)", m.sshMoved)
        }
        if (m.asideId.isNotBlank() && m.carriedId.isNotBlank()) {
            // The new server is given an ID of its own, and the old one gets back the ID it carried.
            if (b != null) {
                // A failure here is logged, and the move back still goes on.
                runCatching { cmd(b, listOf("move", "aside", "--json"), 120) }
                    .onFailure { controller.p.log("move back: ${b.name} could not be given an ID of its own: ${it.message}") }
            }
            // If the old server is gone, the index is -1; getOrNull then yields null and nothing
            // is written.
            val si = controller.servers.indexOfFirst { it.id == a.id }
            val pp = controller.servers.getOrNull(si)?.paired
            if (pp != null) {
                controller.servers[si] = controller.servers[si].copy(paired = pp.copy(
                    internalId = m.carriedId, calledId = m.carriedFormer))
                controller.save()
            }
            // The stored copy is read again so newer saved fields are kept; clearing asideId stops
            // the ID swap from running twice.
            m = put((get(m.id) ?: m).copy(asideId = ""))
        }
        forgetPassword(m.id)
        val latest = get(m.id) ?: m
        val complete = failed.isEmpty()
        put(latest.copy(
            movePause = "back",
            note = if (complete) "" else "Not put back: " + failed.joinToString("; "),
            dnsBack = leftWrong,
            dnsManual = (get(m.id) ?: m).dnsManual + failed.map { "Put back by hand: $it" }))
        val aNow = server(m.aId)
        aNow?.let { ao ->
            note(ao, "${m.name} is back on its old server",
                "The new server is still there: delete it when you like." +
                (if (failed.isEmpty()) "" else " These web addresses were NOT put back: ${failed.joinToString("; ")}."),
                true)
        }
        if (failed.isNotEmpty()) message =
            "${m.name} is back on its old server, but these web addresses still point at the new one: ${failed.joinToString("; ")}. Connect the DNS company and use Move back again, or change them by hand."
        controller.say(
            "${m.name} is back on its old server." +
            (if (failed.isEmpty()) " The new one is still there: delete it when you like." else " Not put back: ${failed.joinToString("; ")}."),
            failed.isNotEmpty()
        )
        // Leave the move screen for the old server.
        if (controller.screen is Screen.MoveServer) {
            controller.screen = Screen.Home
            controller.select(m.aId)
        }
    }

}
