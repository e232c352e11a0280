package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.Links
import org.zalvotix.admin.oneapp.SshGrant

class PairHub(private val controller: Controller) {

    /** What an SSH heal came to: whether the check should be tried again, and why not when it gave up. */
    class Heal(val retry: Boolean, val reason: String? = null)

    private val healAt = HashMap<String, Long>() // server id -> when the heal last asked the server
    private val lastGood = HashMap<String, String>() // server id -> the URL that last answered

    /** The public host (an IP literal first) and the first private host among the given addresses. */
    internal fun sshHostsOf(addresses: List<String>): Pair<String?, String?> {
        val hosts = addresses.mapNotNull(::hostOf).distinct()
        val ip = { h: String -> h.all { it.isDigit() || it == '.' } || h.contains(':') }
        val wire = hosts.filterNot(::isPrivateAddress)
        val public = wire.firstOrNull(ip) ?: wire.firstOrNull()
        return public to hosts.firstOrNull(::isPrivateAddress)
    }

    /** Just the host part of an address, or null for something that has none (half-typed, empty). */
    private fun hostOf(address: String): String? {
        val clean = Links.cleanAddress(address) ?: return null
        val rest = clean.substringAfter("://").substringBefore('/')
        val host = if (rest.startsWith("[")) rest.substringAfter('[').substringBefore(']') else rest.substringBefore(':')
        return host.ifBlank { null }
    }

    /** Rebuilds a paired server's missing SSH entry from the address that last answered, or else from
     *  its known addresses. A private host goes into privateHost, and the public address is used as
     *  the host when there is one. */
    internal fun repairSshEntry(s: Server): Boolean {
        if (s.paired == null || !controller.p.device.canRunSsh || controller.hasSsh(s)) return false
        if (!sshExpected(s)) return false
        val host = lastGood[s.id]?.let(::hostOf) ?: addressesFor(s).firstNotNullOfOrNull(::hostOf) ?: return false
        val i = controller.servers.indexOfFirst { it.id == s.id }
        if (i < 0) return false
        val keep = publicOf(controller.servers[i])?.takeIf { isPrivateAddress(host) } ?: host
        val servers = controller.servers
        val r = servers[i].copy(host = keep, privateHost = if (isPrivateAddress(host)) host else servers[i].privateHost)
        servers[i] = r.copy(route = routeFor(r))
        controller.save()
        sshAsked.remove(s.id) // the entry is new: give it the key again
        controller.p.log("check ${s.name} rebuilt its SSH address ($host)")
        return true
    }

    // Servers we already tried to give SSH this session, so a failed check
    // doesn't try to push the same key at the panel again and again.
    private val sshAsked = HashSet<String>()

    /** Gives this device SSH on the server in the background, once per session. */
    private fun giveSsh(id: String, grant: SshGrant) {
        if (!controller.p.device.canRunSsh || !sshAsked.add(id)) return // not capable, or already tried
        controller.scope.launch { giveSshNow(id, grant) }
    }

    private val issue = mutableStateMapOf<String, String>() // serverId -> reason the device's pairing was refused (e.g. revoked)

    /** The server no longer accepts us: it was unpaired from this device, so the key is refused. */
    internal fun revoked(err: AppResult.Err): Boolean = !err.offline && err.code == "device_revoked"

    /** Whether LibreVPN reports the server's private network as wrong or blocked (or the test hook says it is down). */
    private fun vpnNotAnswering(s: Server): Boolean =
        vpnDownHook?.let { return it(s) }
            ?: (runCatching { controller.networks.forServer(s.id)?.let { controller.networks.state(it) } }.getOrNull().let { it is NetState.Wrong || it is NetState.Blocked })

    /** The message shown when the server's app could not be reached. */
    internal fun unreachableWords(s: Server, err: AppResult.Err): String = when {
        vpnNotAnswering(s) ->
            "Can't reach ${s.name} over LibreVPN · LibreVPN says it isn't answering. Check again once the private network is back."
        err.code == "not_panel" ->
            "Can't reach ${s.name}'s app: the address answered, but not as ZalvoTix. Check again in a moment."
        err.offline || err.code == "offline" ->
            "Can't reach ${s.name}'s app, so SSH can't be set up from here yet. Check again in a moment."
        else -> "Can't get an answer from ${s.name}'s app (${err.message.trimEnd('.')}). Check again in a moment."
    }

    /** Forgets when each server was last asked by the heal. */
    internal fun forgetHeals() { healAt.clear() }

    /** Whether this server should have an SSH entry: it has host keys or logins, or a non-default port and a host. */
    private fun sshExpected(s: Server): Boolean =
        s.hostKeys.isNotEmpty() || s.paired?.logins?.isNotEmpty() == true || (s.sshPort != 22 && s.host.isNotBlank())

    /**
     * Asks the server's app how SSH is set up and gives this device's key again, at most once
     * every three minutes per server (one minute after a skip).
     */
    suspend fun healSsh(s: Server, afterSkip: Boolean = false): Heal {
        val paired = s.paired ?: return Heal(false)
        if (paired.isMember || !controller.p.device.canRunSsh) return Heal(false)
        if (!sshExpected(s) && !controller.hasSsh(s)) return Heal(false)
        val now = controller.p.now()
        val wait = if (afterSkip) 60_000L else 180_000L
        if (now - (healAt[s.id] ?: -wait) < wait) return Heal(false)
        healAt[s.id] = now
        controller.p.log("check ${s.name} ssh heal: asking the server about this device's key")
        repairSshEntry(s)
        val fresh = controller.servers.firstOrNull { it.id == s.id } ?: s
        val r = withContext(controller.p.io) {
            onServer(fresh) { address, id, key -> api.capabilities(address, id, key) }
        }
        val ssh = when (r) {
            is AppResult.Err -> {
                controller.p.log("check ${s.name} ssh heal: the app answered ${r.code}")
                if (revoked(r)) {
                    issue[s.id] = r.code
                    return Heal(false, "The server no longer accepts this device's app key. Pair this device again (Get me back in).")
                }
                return Heal(false, unreachableWords(fresh, r))
            }
            is AppResult.Ok -> r.value.ssh
        } ?: return Heal(false, "The server didn't say how SSH is set up. Update ZalvoTix on it.")
        giveSshNow(s.id, ssh, true)
        controller.p.log("check ${s.name} ssh heal: entry rebuilt, trying again")
        return Heal(true)
    }

    /** Whether the host is an IPv4 address in 10/8, 172.16/12, 192.168/16 or 100.64/10. */
    internal fun isPrivateAddress(host: String): Boolean {
        val parts = host.split('.').mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return false
        return parts[0] == 10 || (parts[0] == 192 && parts[1] == 168) ||
            (parts[0] == 172 && parts[1] in 16..31) || (parts[0] == 100 && parts[1] in 64..127)
    }

    internal var vpnDownHook: ((Server) -> Boolean)? = null

}
