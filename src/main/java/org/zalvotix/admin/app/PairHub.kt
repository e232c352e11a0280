package org.zalvotix.admin.app

import kotlinx.coroutines.runBlocking
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.PanelSession
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

class PairHub(val controller: Controller) {

    /** When set, stands in for the platform's VPN check. */
    internal var vpnUpHook: ((Server) -> Boolean)? = null
    private val lastGood = HashMap<String, String>()

    // Last time a VPN address answered each server.
    private val vpnAnswered = HashMap<String, Long>()

    // Last time each server was checked for a move from http to https. Checks are at least a
    // minute apart unless forced.
    private val schemeLook = HashMap<String, Long>()

    private fun hasNetwork(s: Server): Boolean {
        // With a hook set there is never a network here.
        return vpnUpHook == null &&
               (s.id in controller.settings.sshPrivateLast ||
                runCatching { controller.networks.forServer(s.id) != null }.getOrDefault(false))
    }

    /**
     * Recomputes each server's route and stores the ones that changed, then syncs the ssh names.
     * Returns true when any route changed.
     */
    fun reroute(): Boolean {
        var changed = false
        for (i in controller.servers.indices) {
            val s = controller.servers[i]; val want = routeFor(s)
            if (want != s.route) { controller.servers[i] = s.copy(route = want); changed = true }
        }
        // Names are synced only when a route changed, and a failed sync does not undo the new
        // routes.
        if (changed) runCatching { controller.sshNames.syncRoutes() }
        return changed
    }

    /**
     * Moves each paired server whose host is a private address onto its public one, keeping the
     * old host as privateHost when none is set, and trusts its known host keys at the new host.
     * Returns true when any server moved.
     */
    fun migrateHosts(): Boolean {
        var changed = false
        for (i in controller.servers.indices) {
            val s = controller.servers[i]
            if (s.host.isBlank() || !isPrivateAddress(s.host)) continue
            if (s.paired == null) continue
            val live = publicOf(s) ?: continue
            controller.servers[i] = s.copy(host = live, privateHost = s.privateHost.ifBlank { s.host })
            // A failed trust is ignored; the server still counts as moved.
            runCatching { if (s.hostKeys.isNotEmpty()) controller.ssh.trustHostKeys(live, s.sshPort, s.hostKeys) }
            changed = true
        }
        if (changed) controller.save()
        return changed
    }

    private fun vpnUp(s: Server): Boolean =
        vpnUpHook?.invoke(s) ?: runCatching { controller.networks.upFor(s.id) }.getOrDefault(false)

    fun apiWays(s: Server): List<String> =
        apiOrder(addressesFor(s), s.paired?.panelHosts.orEmpty(), s.paired?.appApiOnHostname == true)

    /** Like [apiWays], with appApiOnHostname taken as false. */
    fun directWays(s: Server): List<String> =
        apiOrder(addressesFor(s), s.paired?.panelHosts.orEmpty(), false)

    /**
     * Opens a panel session at the first direct address that gives one. Returns the address and the
     * session, or null when there is no key or no session.
     */
    fun panelSessionAt(s: Server): Pair<String, PanelSession>? {
        val key = keyOf(s) ?: return null
        for (addr in directWays(s)) when (val r = getApi().panelSession(addr, key, pinFor(s, addr))) {
            is AppResult.Ok -> return addr to r.value
            is AppResult.Err -> if (!r.offline) break   // only a missing answer moves on to the next address
            else -> break
        }
        return null
    }

    /** Runs [f] against the server the same way as [onServer]. */
    fun <T> onServerPublic(s: Server, f: (addr: String, key: String, pin: String?) -> AppResult<T>): AppResult<T> =
        onServer(s, f)

    private fun firstLookOrder(s: Server, ways: List<String>): List<String> {
        // Probing is skipped with a single address or once some address has answered before.
        if (ways.size < 2 || lastGood[s.id] != null) return ways
        val l = runCatching { runBlocking { look(ways, s.paired?.pins.orEmpty()) } }.getOrNull() ?: return ways
        val certain = ways.filter { it in l.up }
        val promising = ways.filter { it !in l.up && it in l.alive }
        // The order is answered first, then alive, then the rest, each group keeping its original
        // order.
        return certain + promising + ways.filter { it !in l.up && it !in l.alive }
    }

    /**
     * Checks over ssh whether this server's http addresses now serve https, and if so moves its
     * addresses, pins and URLs to https. Checks at most once a minute unless forced. Returns true
     * when something changed.
     */
    fun followHttps(s: Server, force: Boolean = false): Boolean {
        val paired = s.paired ?: return false
        val candidates = paired.addresses.filter { it.startsWith("http://") }
        if (candidates.isEmpty() || !controller.hasSsh(s)) return false
        val t = controller.p.now()
        // A missing entry counts as 0, so the first check always runs.
        if (!force && t - (schemeLook[s.id] ?: 0L) < 60_000L) return false
        // This is stamped before probing, so a pass that finds nothing still waits a minute.
        schemeLook[s.id] = t
        // Changes go into copies. A pass that moves nothing leaves the stored pins alone.
        val pins = HashMap(paired.pins); val swap = HashMap<String, String>()
        for (http in candidates) {
            // Only addresses with an explicit port are probed. Without one, the text after the
            // last ':' is not a number and the address is skipped.
            val port = origin(http).substringAfterLast(':', "").toIntOrNull() ?: continue
            val script = "PATH=/usr/bin:/bin:/usr/sbin:/sbin; export PATH\n" +
                "printf '' | timeout 8 openssl s_client -connect 127.0.0.1:$port 2>/dev/null | " +
                "openssl x509 -noout -fingerprint -sha256 2>/dev/null\n"
            val r = controller.ssh.run(SshCall(SshTo.OfServer(s), controller.bank.who(s), "sh -s", script, 30_000))
            // A colon-separated SHA-256 fingerprint is 32 hex pairs and 31 colons, 95 characters
            // in all. Any other output skips this address.
            val fp = Regex("""Fingerprint=([0-9A-Fa-f:]{95})""").find(r.out)?.groupValues?.get(1) ?: continue
            // Pins are kept as 64 lowercase hex characters with no colons.
            val pin = fp.replace(":", "").lowercase()
            val https = "https://" + http.removePrefix("http://")
            swap[http] = https
            pins[origin(https)] = pin
        }
        if (swap.isEmpty()) return false
        val idx = controller.servers.indexOfFirst { it.id == s.id }
        if (idx < 0) return false
        val cur = controller.servers[idx]
        // An exact match is swapped whole. Otherwise a URL sharing an origin with a moved address
        // keeps everything after that origin on the new https origin.
        fun moved(u: String?): String? = u?.let { swap[it] ?: swap.entries.find { (k, _) -> origin(k) == origin(it) }
            ?.let { (from, to) -> to.trimEnd('/') + it.removePrefix(origin(from)) } ?: it }
        controller.servers[idx] = cur.copy(
            webUrl = moved(cur.webUrl),
            paired = paired.copy(addresses = paired.addresses.map { moved(it)!! }.distinct(),
                pins = pins, panelUrl = moved(paired.panelUrl)))
        // This drops the remembered address so the next pass reorders its addresses by probing
        // again.
        lastGood.remove(s.id)
        controller.save()
        controller.p.log("follow https ${s.name}: ${swap.size} address(es) moved to https")
        return true
    }

    private class Look(val up: List<String>, val alive: Set<String>)

    /** Runs [f] at the server's addresses, following a move to https when none answers. */
    private fun <T> onServer(s: Server, f: (addr: String, key: String, pin: String?) -> AppResult<T>): AppResult<T> =
        onServer(s, mayFollow = true, f)

    /**
     * One pass over the server's addresses. When none answers and [mayFollow] is set, a server with
     * http addresses is checked for a move to https and, if it moved, tried once more.
     */
    private fun <T> onServer(s: Server, mayFollow: Boolean,
                             f: (addr: String, key: String, pin: String?) -> AppResult<T>): AppResult<T> {
        val direct = onServerOnce(s, f)
        /**
         * Only a missing answer leads to the https follow. Any other result is returned as it is.
         */
        if (!mayFollow || direct !is AppResult.Err || !direct.offline) return direct
        val paired = s.paired ?: return direct
        val httpStart = paired.addresses.orEmpty().any { it.startsWith("http://") }
        if (!httpStart) return direct
        val moved = runCatching { followHttps(s) }.getOrDefault(false)
        /**
         * The server is re-read because followHttps replaced its entry. The retry uses
         * onServerOnce, so there is at most one follow.
         */
        return if (moved) onServerOnce(controller.servers.firstOrNull { it.id == s.id } ?: s, f) else direct
    }

    /** One pass, without the follow. */
    private fun <T> onServerOnce(s: Server, f: (addr: String, key: String, pin: String?) -> AppResult<T>): AppResult<T> {
        val key = keyOf(s)
            ?: return AppResult.Err("no_key", "This computer has lost its key for ${s.name}. Pair it again.")
        var last: AppResult<T> = AppResult.Err("offline", "Couldn't reach ${s.name}.", offline = true)
        val ways = firstLookOrder(s, apiWays(s))
        for (a in ways) {
            val t0 = controller.p.now()
            val r = f(a, key, pinFor(s, a))
            val outcome = if (r is AppResult.Ok) "ok"
                else if (r is AppResult.Err && r.offline) "no answer" else "answered"
            controller.p.log("check ${s.name} addr=${origin(a)} ${controller.p.now() - t0}ms $outcome")
            // Not the panel, or no answer: try the rest. A not_panel answer is kept over a missing one.
            if (r is AppResult.Err && r.code == "not_panel") { last = r; continue }
            if (r is AppResult.Err && r.offline) {
                if ((last as? AppResult.Err)?.code != "not_panel") last = r
                continue
            }
            if (r is AppResult.Ok) { lastGood[s.id] = a; if (isVpnAddress(a)) vpnAnswered[s.id] = controller.p.now() }
            return r
        }
        return last
    }
}
