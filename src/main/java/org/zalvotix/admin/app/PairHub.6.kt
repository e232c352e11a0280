package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.Links

// This part of the PairHub class covers the accept flow for pasted or typed
// join links, the reachability probing of server addresses, the redeem loop
// over candidate addresses, and the join step timing and state.
// Members used here but declared in other parts:
//   var phase: PairPhase
//   var message: String
//   var pendingJoin
//   fun origin(address: String): String
//   fun probe(s: Server): Reach
//   fun pair(link: AppLink.Pair)
//   fun backup(link: AppLink.Backup)
//   fun invite(link: AppLink.Invite)
//   companion object
class PairHub(p: AppPlatform) {

    internal val controller = Controller(p)

    /**
     * An invitation made from a typed address and a bare code, rather than
     * from a pasted link.
     */
    private var typedInvite: AppLink.Invite? = null

    /** Progress of the one-step join, as the screens show it. */
    var steps: JoinSteps by mutableStateOf(JoinSteps())
    /** The last mark, to log how long each part took. */
    private var lastMark = 0L

    fun accept(text: String, address: String) {
        // Clear the previous attempt's message and steps before parsing.
        message = ""
        steps = JoinSteps()
        // Accept either a recognised link, or a bare code with the address
        // typed in the field above.
        val parsed = Links.parse(text)
        // A recognised link wins. A bare code is only tried when an address was typed.
        val typed = parsed ?: address.takeIf { it.isNotBlank() }?.let { Links.typed(it, text) }
        // A typed address plus a bare code is also kept as an invitation.
        typedInvite = (typed as? AppLink.Pair)?.takeIf { parsed == null }?.let { p ->
            AppLink.Invite(p.serverId, p.name, p.code, p.expires, p.addresses, p.pins)
        }
        val link = typed
        if (link == null) {
            phase = PairPhase.FAILED
            message = if (address.isBlank()) "That isn't a ZalvoTix link. Paste the whole link, or type the server's address and the code." else "The address or the code doesn't look right. The code is twelve letters and numbers, like ABCD-EFGH-JKMN."
            return
        }
        // Every kind of link, Join included, is checked for expiry before anything else happens.
        if (link.expired(controller.p.now())) {
            phase = PairPhase.FAILED
            message = "That code ran out of time (they last ten minutes). Make a new one on the server."
            return
        }
        when (link) {
            is AppLink.Pair -> pair(link)
            is AppLink.Invite -> invite(link)
            is AppLink.Backup -> backup(link)
            is AppLink.Join -> {
                // A join link isn't acted on here. It is kept pending and the phase returns to
                // IDLE.
                pendingJoin = link
                phase = PairPhase.IDLE
            }
        }
    }

    suspend fun answering(s: Server, ways: List<String>): Set<String> {
        return probe(s, ways).filterValues { it == WayState.UP }.keys
    }

    /**
     * Probe every way to one server. A backup server is asked through the
     * backup panel; any other server is probed with its pins, and with its
     * panel hosts when it uses a seamless domain.
     */
    suspend fun probe(s: Server, ways: List<String>): Map<String, WayState> {
        // Backup servers are asked through the backup panel, with no pins or gated hosts.
        if (controller.backupServers.isBackupServer(s)) {
            val alive = controller.backupPanel.answering(ways)
            return ways.associateWith { if (it in alive) WayState.UP else WayState.DOWN }
        }
        val hosts = s.paired?.takeIf { it.seamlessDomain }?.panelHosts.orEmpty().map { it.lowercase() }
        return states(ways, s.paired?.pins.orEmpty(), hosts)
    }

    private suspend fun reachable(addresses: List<String>, pins: Map<String, String> = emptyMap(), gatedHosts: List<String> = emptyList()): List<String> = states(addresses, pins, gatedHosts).filterValues { it == WayState.UP }.keys.toList()

    /**
     * Probe one address: how it answered, and whether it answered at all.
     */
    internal fun probeOne(a: String, pins: Map<String, String>, gatedHosts: List<String>): Pair<WayState, Boolean> {
        val url = a.trimEnd('/') + "/lp/app/v1/capabilities"
        val headers = mapOf("Accept" to "application/json")
        val pin = pins[origin(a)]
        // Compares only the host, with the scheme, path and port removed and the case lowered.
        // probe() lowercases the gated hosts to match.
        val gated = a.substringAfter("://").substringBefore('/').substringBefore(':').lowercase() in gatedHosts
        val r = runCatching {
            // The pin is looked up by the address's origin and only applies to https addresses.
            // Plain http is never pinned.
            if (pin != null && a.startsWith("https://")) controller.p.http.pinned("GET", url, headers, "", pin, 4000)
            else controller.p.http.request("GET", url, headers, "", 4000)
        }.getOrNull() ?: return WayState.DOWN to false
        // A response that arrived counts as answered even when its body isn't JSON or classify
        // throws. In that case its state falls back to DOWN.
        return (runCatching { WayProbe.classify(r.code, runCatching { appJson.parseToJsonElement(r.body) is JsonObject }.getOrDefault(false), gated) } .getOrNull() ?: WayState.DOWN) to true
    }

    // Probes the addresses on the io dispatcher, all at once.
    private suspend fun states(addresses: List<String>, pins: Map<String, String> = emptyMap(), gatedHosts: List<String> = emptyList()): Map<String, WayState> = withContext(controller.p.io) {
        // Duplicate addresses are probed once, since the result is keyed by address.
        val all = addresses.distinct()
        val n = all.size
            if (n == 0) emptyMap()
            else if (n == 1) {
                val (s, _) = probeOne(all[0], pins, gatedHosts)
                mapOf(all[0] to s)
            } else coroutineScope {
                all.map { a -> async { a to probeOne(a, pins, gatedHosts).first } }.map { it.await() }.toMap()
            }
        }

    private suspend fun look(addresses: List<String>, pins: Map<String, String>): Look = withContext(controller.p.io) {
        val all = addresses.distinct()
        val answers = all.map { a -> async { a to probeOne(a, pins, emptyList()) } }.awaitAll()
        Look(answers.filter { it.second.first == WayState.UP }.map { it.first }, answers.filter { it.second.second }.map { it.first }.toSet())
    }

    /** What one look at a place found: the addresses that look like a
     *  ZalvoTix panel, and every address that answered at all. */
    private class Look(val up: List<String>, val alive: Set<String>)

    /**
     * Walk the addresses of one join and redeem on the first whose answer is
     * not an offline error. The order is: addresses that looked like the
     * panel, then those that answered at all, then the rest. [onSend] runs
     * before each address is tried. Returns the last result, the last
     * address tried, and one line per address that was offline.
     */
    private suspend fun <T> redeemOn(addresses: List<String>, pins: Map<String, String>, patient: Boolean = false, onSend: () -> Unit = {}, call: (String, String, Int) -> AppResult<T>): Triple<AppResult<T>, String, String> {
        val mark = System.nanoTime()
        val look = look(addresses, pins)
        controller.p.log("join look: ${addresses.size} address(es), ${look.up.size} answered ZalvoTix, " + "${look.alive.size} answered at all, ${(System.nanoTime() - mark) / 1000000} ms")
        // Try addresses that looked like the panel first, then those that answered at all, then
        // the rest, keeping the given order within each group. For addresses [a, b, c] with up =
        // [b] and alive = {a, b}, the order is [b, a, c].
        val answering = look.up + addresses.filter { it !in look.up && it in look.alive }
        val order = answering + addresses.filter { it !in look.up && it !in look.alive }
        var last: AppResult<T> = AppResult.Err("offline", "Couldn't reach it.", offline = true)
        // With no addresses the loop never runs, so the result is the default offline Err, an
        // empty address and an empty offline list.
        var end = order.firstOrNull().orEmpty()
        val quiet = StringBuilder()
        for (base in order) {
            end = base
            onSend()
            last = withContext(controller.p.io) {
                // Only an address that looked like the panel, on a call that isn't patient, gets
                // the short 20 s timeout. Every other address gets 60 s.
                call(base, pins[origin(base)].orEmpty(), if (patient || base !in look.up) 60000 else 20000)
            }
            // Any result that isn't an offline error ends the walk, so a refusal from the server
            // stops it just as a success does.
            if ((last as? AppResult.Err)?.offline != true) break
            // Reaching this line means last is an offline Err, because every other result broke
            // out above.
            quiet.append("$base: ${(last as AppResult.Err).message}\n")
        }
        return Triple(last, end, quiet.toString().trim())
    }

    private fun deviceWord() = if (controller.p.device.kind == "android") "phone" else "computer"
    /**
     * The start time becomes the first mark, so the first took() measures from the start of the
     * join.
     */
    private fun beginSteps(network: Boolean) { steps = JoinSteps(network, deviceWord()).also { it.start(controller.p.now()) } ; lastMark = controller.p.now() }
    /** Record how long a step took since the last mark. */
    private fun took(what: String) {
        val now = controller.p.now()
        controller.p.log("join step $what: ${now - lastMark} ms")
        lastMark = now
    }

    /** The join's target, for the screen. */
    var target: String by mutableStateOf("")

    /** The server this device is now a device of, for the success screen's button. */
    var pairedId: String? by mutableStateOf(null)

    private suspend fun <T> onUi(f: suspend () -> T): T = withContext(controller.p.uiDispatcher) { f() }
}
