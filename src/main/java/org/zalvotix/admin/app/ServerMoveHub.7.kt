package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.platform.RunResult

class ServerMoveHub(private val controller: Controller, private var dns: MoveDns) {

    /** What a CLI run produced. */
    class Out(val run: RunResult?, val obj: JsonObject?, val line: String, val dropped: Boolean,
              val noCli: Boolean) {
        val ok get() = obj != null && MoveCli.bool(obj, "ok")
    }

    /** Where a CLI run says the move stands on one server: the phase, whether it is running, and which steps it allows. */
    class Status(val phase: String, val running: Boolean, val can: List<String> = emptyList())

    /** A step has stopped the move; [step] is the step it stopped at. */
    class Stop(val step: MoveStage, val text: String) : Exception(text)

    /** Checks which web addresses the move can switch and records the result on the move. */
    internal suspend fun checkAddresses(m0: ServerMove): ServerMove {
        /**
         * With the old server gone there is nothing to look up, so the move is only marked as
         * checked, with no note.
         */
        val a = server(m0.aId) ?: return put(m0.copy(addressesChecked = true))
        val b = server(m0.bId)
        // A failure to get the DNS helper ready is ignored here.
        runCatching { dns.ready() }
        val domains = runCatching { controller.dnsWanted.domainsOf(a) }.getOrDefault(emptyList())
        /**
         * The host is tried when the DNS-wanted address gives null; with no new server, newIp
         * stays null.
         */
        val newIp = b?.let { ipv4(controller.dnsWanted.ipOf(it)) ?: ipv4(it.host) }
        // Domains whose records have to be changed by hand.
        val noKey = domains.filter { !dns.canEdit(it) }
        // DNS companies that only take changes from addresses on an allowed list.
        val companies = domains
            .mapNotNull { dns.allowedListCompany(it)?.takeIf { c -> dns.canEdit(it) } }.distinct()
        val note = addressesWords(domains, noKey, companies, newIp)
        /**
         * The move is read again by id because it may have changed while this ran; m0 is used only
         * when it is no longer stored.
         */
        return put((get(m0.id) ?: m0).copy(addressesChecked = true, addressesNote = note))
    }

    /** The sentences that say what will happen to the move's web addresses. */
    internal fun addressesWords(domains: List<String>, byHand: List<String>, listed: List<String>,
                                newIp: String?): String {
        if (domains.isEmpty()) return "No web addresses to switch"
        val problems = ArrayList<String>()
        // For example, 3 domains with 1 to change by hand leaves 2 to switch.
        val mayDo = domains.size - byHand.size
        if (mayDo > 0) problems.add(plural(mayDo, "domain") + " will be switched for you")
        if (byHand.isNotEmpty()) {
            problems.add(byHand.joinToString(", ") + " " + (if (byHand.size == 1) "is" else "are") +
                " not linked to ${if (byHand.size == 1) "its" else "their"} DNS company here, so you would " +
                "change ${if (byHand.size == 1) "its" else "their"} records by hand. " +
                "Link it under Web addresses first to have it done for you")
        }
        for (c in listed) {
            val ip = if (newIp != null) ". To let the new server change them later, add $newIp to that " +
                "list" else ""
            problems.add(c + " only takes changes from addresses on your allowed list there. The " +
                "switch goes through a server it already allows" + ip)
        }
        // Sentences are joined and closed with one full stop, so "A" and "B" become "A. B.".
        return problems.joinToString(". ") + "."
    }

    /** Gets the apps ready on the new server while the old server keeps running. */
    internal suspend fun makeReady(m0: ServerMove): ServerMove {
        var m = m0
        val b = server(m.bId) ?: throw Stop(MoveStage.COPY, "The new server is not in the app any more.")
        // Once prepared or once the final step has begun, the move is returned unchanged and the
        // new server is not run again.
        if (m.prepared || m.finalStarted) return m
        val bs = waitIdle(b)
        // A new server that already reports "prepared" is recorded without running the prepare
        // step.
        if (bs?.phase == "prepared") return put((get(m.id) ?: m).copy(prepared = true))
        if (bs != null && "prepare" !in bs.can) {
            // An older ZalvoTix cannot prepare, so the step is recorded as passed over.
            return put((get(m.id) ?: m).copy(prepared = true, note = "Passed over: ${b.name} runs " +
                "an older ZalvoTix"))
        }
        val pw = password(m.id) ?: throw Stop(MoveStage.COPY,
            "The move's password is missing from this device. Start the move again.")
        val out = long_(b, listOf("move", "apply", "--prepare", "--from", "auto", "--json-progress"),
            pw, m, setOf("prepared"))
        if (!out.ok) {
            val bad = MoveCli.strings(out.obj, "failed")
            val why = if (bad.isNotEmpty())
                "${bad.size} of the apps could not be got ready on ${b.name}: ${bad.joinToString(", ")}."
            else MoveCli.error(out.obj, "${b.name} could not be got ready.")
            throw Stop(MoveStage.COPY, "$why Your server is still running: nothing is offline.")
        }
        val ready = MoveCli.long_(out.obj, "ready").toInt()
        return put((get(m.id) ?: m).copy(prepared = true,
            note = if (ready > 0) "$ready apps ready" else ""))
    }

    /**
     * Records the id the new server stood aside for, together with the carried ids taken
     * from the old server's pairing, and points that pairing at the new id.
     */
    private fun steppedAside(m: ServerMove, a: Server, aside: String) {
        // Anything other than 16 lowercase hex characters is ignored and nothing is recorded.
        if (!aside.matches(Regex("[0-9a-f]{16}"))) return
        val paired = a.paired
        val m1 = get(m.id) ?: m
        // Carried ids already on the move win over the pairing. The pairing is rewritten below to
        // the new id with no former ids, so a repeat call must not read it again.
        val server = if (m1.carriedId.isBlank()) paired?.serverId ?: "" else m1.carriedId
        val former = if (m1.carriedFormer.isEmpty()) paired?.formerIds ?: emptyList() else m1.carriedFormer
        put(m1.copy(carriedId = server, carriedFormer = former, carriedAside = aside))
        val at = controller.servers.indexOfFirst { it.id == a.id }
        // The save happens only when the pairing does not already point at the new id.
        if (at >= 0 && paired != null && paired.serverId != aside) {
            controller.servers[at] = controller.servers[at].copy(
                paired = paired.copy(serverId = aside, formerIds = emptyList()))
            controller.save()
        }
    }

}
