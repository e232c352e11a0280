package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.Locale
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppPerson
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.AppTile
import org.zalvotix.admin.oneapp.BackupRedeemed
import org.zalvotix.admin.oneapp.Capabilities
import org.zalvotix.admin.oneapp.DashboardAt
import org.zalvotix.admin.oneapp.AccessInvite
import org.zalvotix.admin.oneapp.AppApi
import org.zalvotix.admin.oneapp.DashboardLink
import org.zalvotix.admin.oneapp.Dashboards
import org.zalvotix.admin.oneapp.DeviceRow
import org.zalvotix.admin.oneapp.InviteRedeemed
import org.zalvotix.admin.oneapp.InviteVpn
import org.zalvotix.admin.oneapp.LeftBehind
import org.zalvotix.admin.oneapp.Links
import org.zalvotix.admin.oneapp.Machine
import org.zalvotix.admin.oneapp.PanelSession
import org.zalvotix.admin.oneapp.Redeemed
import org.zalvotix.admin.oneapp.RedeemedSsh
import org.zalvotix.admin.oneapp.SetupItem
import org.zalvotix.admin.oneapp.SharedInfo
import org.zalvotix.admin.oneapp.SshGrant
import org.zalvotix.admin.oneapp.VpnInfo
import org.zalvotix.admin.oneapp.VpnMade
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.ui.ServerAppIcons
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.PeerChecks
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgKeys
import org.zalvotix.admin.app.pinHostKeys as pinHostKeysHere

class PairHub(internal val c: Controller) {
    val controller: Controller get() = c
    /** When set, stands in for the platform's VPN check. */
    internal var vpnUpHook: ((Server) -> Boolean)? = null

    private val lastGood = HashMap<String, String>()
    // Last time a VPN address answered each server.
    private val vpnAnswered = HashMap<String, Long>()

    /** The app key this device holds for [s], once paired. */
    fun keyOf(s: Server): String? = s.paired?.serverId?.let { id -> runCatching { c.p.secrets.get(KEY + id) }.getOrNull() }

    /** Keeps the app key a server with id [serverId] gave this device. */
    internal fun storeKey(serverId: String, key: String) { c.p.secrets.put(KEY + serverId, key) }
    internal fun forgetKey(serverId: String) { runCatching { c.p.secrets.delete(KEY + serverId) } }

    /** Drops the app key kept for the server with id [serverId] ([s] locally). */
    fun forgetKeyFor(serverId: String, s: Server) {
        runCatching { c.p.secrets.delete(KEY + serverId) }
        lastGood.remove(s.id); vpnAnswered.remove(s.id)
    }

    /** The scheme and host of an address, the key its certificate pin is kept under. */
    fun origin(address: String): String {
        val a = address.trim().let { if ("://" in it) it else "https://$it" }
        return a.substringBefore("://").lowercase() + "://" + a.substringAfter("://").substringBefore('/').lowercase()
    }

    /** The addresses [s]'s app answers at, the one that answered last first. */
    fun addressesFor(s: Server): List<String> =
        (listOfNotNull(lastGood[s.id]) + s.paired?.addresses.orEmpty()).distinct()

    /** [s] last answered on its private-network address. */
    fun answeredOnVpn(serverId: String): Boolean = lastGood[serverId]?.let { isVpnAddress(it) } == true

    /** The public address [s] reports for itself. */
    fun publicOf(s: Server): String? =
        s.paired?.publicAddresses?.v4?.firstOrNull() ?: c.status[s.id]?.publicV4

    /** [s]'s address on its private network, if it has one. */
    fun privateAddressOf(s: Server): String? =
        s.paired?.addresses.orEmpty().firstOrNull { isVpnAddress(it) }?.let(::hostOf)

    /** The address this device takes to [s]: its private one while the network is up, else none. */
    fun routeFor(s: Server): String =
        privateAddressOf(s)?.takeIf { runCatching { c.networks.upFor(s.id) }.getOrDefault(false) } ?: ""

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
        for (addr in directWays(s)) when (val r = api.panelSession(addr, key, pinFor(s, addr))) {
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

    internal class Look(val up: List<String>, val alive: Set<String>)
    /** Runs [f] at the server's addresses, following a move to https when none answers. */
    internal fun <T> onServer(s: Server, f: (addr: String, key: String, pin: String?) -> AppResult<T>): AppResult<T> =
        onServer(s, mayFollow = true, f)

    /**
     * One pass over the server's addresses. When none answers and [mayFollow] is set, a server with
     * http addresses is checked for a move to https and, if it moved, tried once more.
     */
    internal fun <T> onServer(s: Server, mayFollow: Boolean,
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
    /** The certificate pin kept for [s] at [address], if any. */
    internal fun pinFor(s: Server, address: String): String? = s.paired?.pins?.get(origin(address))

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
            if (r is AppResult.Ok) synchronized(lastGood) { lastGood[s.id] = a; if (isVpnAddress(a)) vpnAnswered[s.id] = controller.p.now() }
            return r
        }
        return last
    }

    /** The machine details each server last reported. */
    val machine = mutableStateMapOf<String, Machine>()

    /** A server's current problem code, keyed by server id. */
    val issue = mutableStateMapOf<String, String>()

    /** When an apparently-live oneapp stopped calling itself one, and how many times we've seen it. */
    private class NotPanel(val since: Long, var looks: Int)

    /**
     * Keyed by server id. An entry is dropped only by a successful probe, so looks keep counting
     * across failed probes.
     */
    private val notPanelSince = HashMap<String, NotPanel>()

    /**
     * Minimum span between the first and a believed "not_panel" answer; at 0, three looks are
     * enough.
     */
    internal var notPanelMs: Long = 0L

    /** A server's own reason for refusing this device an SSH login. */
    val sshRefused = mutableStateMapOf<String, String>()

    /** Why this device's SSH key failed on a server, kept apart from [sshRefused]. */
    val sshKeyFailed = mutableStateMapOf<String, String>()

    /** When a server said its disk-unlock set-up was pending, keyed by server id. */
    val unlockPending = mutableStateMapOf<String, Long>()

    /** The server's reason its disk-unlock set-up failed, keyed by server id. */
    val unlockFailed = mutableStateMapOf<String, String>()

    /**
     * Runs [f] on the UI dispatcher and returns its result, blocking the caller when it is on
     * another thread. When already on the UI thread, this is a plain call.
     */
    private fun <T> uiNow(f: () -> T): T {
        val ui = c.p.uiDispatcher
        // From another thread this blocks until the UI runs f; on the UI thread it calls f
        // directly, so it never waits on itself.
        return if (ui.isDispatchNeeded(EmptyCoroutineContext)) {
            runBlocking(ui) { f() }
        } else {
            f()
        }
    }

    /**
     * Record on a server's pairing whether this device keeps its keyring, and since when.
     */
    fun noteKeyring(s: Server, kept: Boolean, at: String?) {
        uiNow {
        val i = c.servers.indexOfFirst { it.id == s.id }
        // An index of -1 gives null here, so an unknown or unpaired server is left untouched.
        val cur = c.servers.getOrNull(i)?.paired ?: return@uiNow
        // Only a device that holds its own keyring notes it.
        if (cur.isMember && !cur.ownKeyring) return@uiNow
        // Write only when the note has not been checked yet or has changed.
        if (!cur.keyringChecked || cur.keyringKept != kept ||
            (kept && at != null && cur.keyringAt != at)
        ) {
            // When kept with no new time, the stored time stays; when not kept, the time is
            // cleared.
            c.servers[i] = c.servers[i].copy(
                paired = cur.copy(keyringKept = kept, keyringAt = if (kept) at ?: cur.keyringAt else null, keyringChecked = true),
            )
            c.save()
        }
        }
    }

    /**
     * Whether a server's "not_panel" answer is believed: only after three looks spread over
     * at least [notPanelMs].
     */
    internal fun notPanelBelieved(id: String): Boolean {
        val now = c.p.now()
        // The first look stores the current time as since. With notPanelMs 60000 and looks at 0s,
        // 30s and 70s, the third look is believed because 70s is at least 60s.
        val nf = notPanelSince.getOrPut(id) { NotPanel(now, 0) }
        nf.looks++
        return nf.looks >= 3 && now - nf.since >= notPanelMs
    }

    fun probe(s: Server): Reach {
        val r = onServer(s) { b, k, ts -> api.capabilities(b, k, ts) }
        if (r is AppResult.Ok) {
            // Success restarts the "not_panel" count, so a later refusal needs three new looks.
            notPanelSince.remove(s.id)
            uiNow {
                issue.remove(s.id)
                applyCaps(s, r.value)
            }
            return Reach.ONLINE
        }
        // A result that is neither Ok nor Err counts as unreachable.
        val e = r as? AppResult.Err ?: return Reach.UNREACHABLE
        return when {
            e.offline -> Reach.UNREACHABLE
            // Until "not_panel" is believed, keep the last verdict.
            e.code == "not_panel" && !notPanelBelieved(s.id) ->
                if (c.reach[s.id] == Reach.ONLINE) Reach.ONLINE else Reach.UNREACHABLE
            else -> {
                // It answered, so it is reachable; record why it no longer lets this device in.
                if (revoked(e) || e.code == "no_key") uiNow { issue[s.id] = e.code }
                // The server dropped us: repair a stale sign-in now and probe again.
                if ((e.code == "device_revoked" || e.code == "no_key") && health.repairIfStale(s)) return probe(s)
                // Any error that is not offline still proves the server answered.
                Reach.ONLINE
            }
        }
    }

    /**
     * Apply a server's capabilities to its stored record. A reply from another server id is
     * dropped unless it lists ours among its former ids.
     */
    internal fun applyCaps(s: Server, caps: Capabilities) {
        val i = c.servers.indexOfFirst { it.id == s.id }
        if (i < 0) return
        val server = c.servers[i]
        val cur = server.paired ?: return
        if (caps.serverId != cur.serverId && cur.serverId !in caps.formerIds) {
            issue[s.id] = "other_server"
            return
        }
        // On migration the key is stored under the new id before the old id is forgotten. With no
        // key on record, the whole reply is dropped and nothing is saved.
        val migrated = caps.serverId != cur.serverId
        if (migrated) {
            storeKey(caps.serverId, keyOf(server) ?: return)
            forgetKey(cur.serverId)
        }
        val need = caps.section("unlock")
        // Someone asked for a vault reset: reload the people and tell the owner.
        if (caps.vaultAsks > cur.vaultAsks && !cur.isMember) {
            c.scope.launch { loadAppPeople(server) }
            // A notifier failure must not stop the capabilities from being applied.
            runCatching {
                c.p.notifier.notify(
                    "A vault reset was asked for",
                    "Someone on ${server.name} lost their Keyring password and asks you " +
                        "to reset their private vault. You can't open it either way.",
                    "Open",
                ) {
                    c.openSection(server, ServerSection.PEOPLE)
                    c.bringToFront?.invoke()
                }
            }
        }
        // The server's retired ids, plus our old one after a migration, minus its current id.
        val formerIds = (if (migrated) (caps.formerIds + cur.serverId).distinct()
            else caps.formerIds.ifEmpty { cur.formerIds })
            .filter { it != caps.serverId }
        // Where the server omits a field, "?:" keeps the stored value. Keyring and backup fields
        // fall back to stored values only for admins; otherwise they are cleared.
        val paired = cur.copy(
            serverId = caps.serverId,
            role = caps.role,
            person = caps.person,
            personName = caps.personName,
            sections = caps.sections.map { it.id },
            panelUrl = caps.panel ?: cur.panelUrl,
            version = caps.serverVersion,
            updateAvailable = caps.updateAvailable,
            unlockPorts = need?.unlockPorts ?: emptyList(),
            unlockFingerprints = need?.unlockFingerprints ?: emptyList(),
            sshPort = caps.section("terminal")?.sshPort,
            phoneApps = caps.phoneApps,
            theme = caps.theme,
            seamlessDomain = caps.seamlessDomain,
            panelHosts = caps.panelHosts,
            appApiOnHostname = caps.appApiOnHostname,
            diskUnlock = caps.ssh?.diskUnlock ?: cur.diskUnlock,
            keyInUnlock = caps.ssh?.keyInUnlock ?: cur.keyInUnlock,
            logins = caps.ssh?.logins ?: cur.logins,
            rootAvailable = caps.ssh?.rootAvailable ?: cur.rootAvailable,
            publicAddresses = caps.publicAddresses ?: cur.publicAddresses,
            dnsScope = caps.dnsScope ?: cur.dnsScope,
            appsPrivate = caps.appsPrivate ?: cur.appsPrivate,
            needsPassword = caps.needsPassword,
            vaultPort = caps.machine.let { m -> if (m != null) m.vaultPort else cur.vaultPort },
            vaultHttps = caps.machine?.vaultHttps ?: cur.vaultHttps,
            // Known addresses are only added to, keeping those that parse, at most eight.
            addresses = (
                cur.addresses +
                    caps.addresses.map { it.second }.filter { Links.cleanAddress(it) != null }
                ).distinct().take(8),
            formerIds = formerIds,
            keyringKept = caps.keyring?.kept ?: if (caps.isAdmin()) cur.keyringKept else false,
            keyringAt = caps.keyring.let { k -> if (k != null) k.at else if (caps.isAdmin()) cur.keyringAt else null },
            keyringChecked = true,
            ownKeyring = !caps.isAdmin() && caps.keyring != null,
            vaultAsks = caps.vaultAsks,
            remoteBackup = caps.backup?.remote ?: if (caps.isAdmin()) cur.remoteBackup else false,
            remoteBackupAt = caps.backup.let { b -> if (b != null) b.lastCopyAt else if (caps.isAdmin()) cur.remoteBackupAt else null },
            backupServerId = caps.backup.let { b -> if (b != null) b.backupServerId else if (caps.isAdmin()) cur.backupServerId else null },
        )
        // Ports outside 1..65535 and 22 itself are ignored.
        val sshPort = paired.sshPort?.takeIf { it in 1..65535 && it != 22 }
        // Adopt the reported SSH port while the server is still on 22 and SSH isn't known to work there.
        val port = if (server.sshPort == 22 && sshPort != null &&
            c.sshMode[s.id] != SshMode.OK) sshPort else server.sshPort
        // Saving only on a change avoids a write on every probe.
        if (paired != cur || port != server.sshPort) {
            c.servers[i] = server.copy(sshPort = port, runsZalvoTix = true, paired = paired)
            c.save()
        }
        // The DNS scope and public addresses feed the VPN networks, so resync them on a change.
        if (paired.dnsScope != cur.dnsScope ||
            paired.publicAddresses != cur.publicAddresses
        ) c.scope.launch { runCatching { c.networks.sync() } }
        // With no machine in the reply, the last reported details stay.
        caps.machine?.let { machine[s.id] = it }
        caps.ssh?.let {
            if (it.keyInUnlock == true) {
                unlockPending.remove(s.id); unlockFailed.remove(s.id)
            } else when {
                it.unlockState == "failed" -> {
                    unlockPending.remove(s.id)
                    unlockFailed[s.id] = it.unlockWhy
                        ?: "The server couldn't finish its unlock set-up. It tries again by itself."
                }
                // The time is set only once, so it marks when pending began.
                it.unlockPending && s.id !in unlockPending -> unlockPending[s.id] = c.p.now()
            }
        }
        migrateHosts()
        reroute()
        // A refusal counts only when no SSH grant came with it.
        if (caps.ssh == null && caps.sshRefused != null) {
            val (state, why) = caps.sshRefused
            sshRefused[s.id] = why.ifBlank { "${s.name} gives this device no SSH login ($state)." }
        } else sshRefused.remove(s.id)
        caps.ssh?.let { g -> giveSsh(s.id, g) }
    }

    /**
     * Why SSH is unavailable for a server: its own refusal first, else a key failure.
     */
    fun sshWhyNot(s: Server): String? = sshRefused[s.id] ?: sshKeyFailed[s.id]

    /** What an SSH heal came to: whether the check should be tried again, and why not when it gave up. */
    class Heal(val retry: Boolean, val reason: String? = null)

    private val healAt = HashMap<String, Long>() // server id -> when the heal last asked the server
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
    // The people the app lists, per server.
    val appPeople = mutableStateMapOf<String, List<AppPerson>>()

    // What the app reports as left behind, per server.
    val appLeft = mutableStateMapOf<String, List<LeftBehind>>()

    /** Give the server this device's SSH key (unless the grant is already settled) and record
     *  the connection details — user, port, addresses and host keys — on the stored server. */
    private suspend fun giveSshNow(id: String, grant: SshGrant, force: Boolean = false) {
        var g = grant
        // A key already installed (and not still missing from a disk unlock) on a server whose
        // host keys are known: no need to send the key again, only record the details.
        val settled = !force && g.keyInstalled && (g.diskUnlock != true || g.keyInUnlock != false) &&
            c.servers.firstOrNull { it.id == id }?.hostKeys?.isNotEmpty() == true
        if (!settled) {
            // Without this device's public key there is nothing to send, so return before
            // recording any details.
            val key = withContext(c.p.io) { runCatching { c.enroll.devicePublic(true) }.getOrNull() } ?: return
            val s = c.servers.firstOrNull { it.id == id } ?: return
            val r = withContext(c.p.io) {
                onServer(s) { host, user, pass -> api.sshKey(host, user, key, pass) }
            }
            when (r) {
                is AppResult.Ok -> {
                    sshKeyFailed.remove(id)
                    // Take user and ports from the reply, falling back to the earlier grant, and
                    // mark the key installed.
                    g = SshGrant(r.value.user ?: g.user, r.value.ports.ifEmpty { g.ports }, true, r.value.hostKeys)
                    c.enroll.recordKey(s, key)
                }
                is AppResult.Err -> {
                    // Forget the request so the grant can be asked for again. An offline failure
                    // is not recorded as a refusal.
                    sshAsked.remove(id)
                    if (!r.offline) {
                        sshKeyFailed[id] = r.message
                        c.p.log("check " + s.name + " ssh: the server refused this device's key (" +
                            r.code + "): " + r.message)
                    }
                }
            }
        }
        // Look the index up again, because the list may have changed while the calls above were
        // suspended.
        val i = c.servers.indexOfFirst { it.id == id }
        if (i < 0) return
        val server = c.servers[i]
        val seen = lastGood[id]?.let { hostOf(it) }
        val seenPrivate = seen?.takeIf { isPrivateAddress(it) }
        // The public address: the stored host if it is one, else the last good one, else the
        // server's own public address.
        val publicHost = (server.host.takeUnless { it.isBlank() || isPrivateAddress(it) }
            ?: seen?.takeUnless { isPrivateAddress(it) }
            ?: publicOf(server)
            ?: "")
            .ifBlank { server.host.ifBlank { seen ?: "" } }
        // Use the last good address if it is private, else the stored private host. Failing both,
        // use the stored host when it is private and not the public one, else empty.
        val privateHost = seenPrivate ?: server.privateHost.ifBlank {
            server.host.takeIf { it.isNotBlank() && isPrivateAddress(it) && it != publicHost } ?: ""
        }
        val port = g.ports.firstOrNull() ?: server.sshPort
        if (g.hostKeys.isNotEmpty()) {
            // Record the host keys the server reported for its addresses.
            withContext(c.p.io) { giveSshNowTrustHosts(publicHost, privateHost, port, g) }
        }
        val updated = server.copy(
            host = publicHost,
            privateHost = privateHost,
            sshUser = g.user ?: server.sshUser,
            sshPort = port,
            hostKeys = g.hostKeys.ifEmpty { server.hostKeys }
        )
        // Save only on a real change, and recompute the route from the new addresses.
        if (updated != server) {
            c.servers[i] = updated.copy(route = routeFor(updated))
            c.save()
        }
    }

    /**
     * Use the fallback when the people are not loaded or the username is not listed.
     */
    fun roleOf(s: Server, username: String, fallback: String): String =
        appPeople[s.id]?.firstOrNull { it.username == username }?.role ?: fallback

    suspend fun loadAppPeople(s: Server) {
        if (c.demo) return
        val paired = s.paired
        // Only non-member pairings load the lists.
        if (paired == null || paired.isMember) return
        // A failed call leaves the previous list in place.
        withContext(c.p.io) { onServer(s) { host, user, pass -> api.people(host, user, pass) } }
            .okOrNull?.let { appPeople[s.id] = it }
        withContext(c.p.io) { onServer(s) { host, user, pass -> api.peopleLeft(host, user, pass) } }
            .okOrNull?.let { appLeft[s.id] = it }
    }

    // Set the default way to reach a server, without a trailing slash.
    fun setDefaultWay(s: Server, way: String?) {
        val i = controller.servers.indexOfFirst { it.id == s.id }
        // The server may have been removed meanwhile; then nothing is changed or saved.
        if (i < 0) return
        controller.servers[i] =
            controller.servers[i].copy(defaultWay = way?.trimEnd('/'))
        controller.save()
    }

    // Wipe what an old member left on the server. Returns null on success,
    // or the line to show on failure.
    suspend fun wipeLeft(s: Server, id: String, username: String): String? {
        val r = withContext(controller.p.io) {
            onServer(s) { base, user, pass ->
                api.wipeLeft(base, user, id, username, pass)
            }
        }
        // Reloads whether the call worked or not, so the list shows the server's state after a
        // failed wipe as well.
        loadAppPeople(s)
        return when {
            (r is AppResult.Ok) -> null
            (r is AppResult.Err && r.code == "owner_only") -> "Only an Owner can wipe it."
            (r is AppResult.Err && r.code == "still_here") ->
                "That person is still here. Reset their vault instead."
            // Nothing of theirs is left on the server.
            (r is AppResult.Err && (r.code == "not_found" || r.status == 404)) ->
                "Nothing of theirs is left on ${s.name}."
            // Specific codes are checked first, so a known refusal wins over the generic offline
            // line.
            r is AppResult.Err && r.offline -> "Couldn't reach ${s.name}."
            r is AppResult.Err -> r.message
            else -> null
        }
    }

    // Turn root login on or off for a person. Returns a friendly line on
    // failure, null on success.
    suspend fun setRootLogin(s: Server, id: String, enabled: Boolean): String? {
        val r = withContext(controller.p.io) {
            onServer(s) { base, user, pass ->
                api.setRootLogin(base, user, id, enabled, pass)
            }
        }
        loadAppPeople(s)
        return when {
            r is AppResult.Ok -> null
            r is AppResult.Err && r.code == "root_locked" -> "The first Owner always has root login."
            r is AppResult.Err && r.offline -> "Couldn't reach ${s.name}."
            r is AppResult.Err -> r.message
            else -> null
        }
    }

    /**
     * Reset this person's vault on the server. Returns null on success, or the line to show on
     * failure.
     */
    suspend fun resetVault(s: Server, id: String, username: String): String? {
        val r = withContext(controller.p.io) {
            onServer(s) { base, user, pass ->
                api.vaultReset(base, user, id, username, pass)
            }
        }
        loadAppPeople(s)
        return when {
            r is AppResult.Ok -> null
            r is AppResult.Err && r.code == "owner_only" -> "Only an Owner can reset a vault."
            r is AppResult.Err && r.code == "nothing_to_reset" -> "They have no vault to reset."
            r is AppResult.Err && r.code == "not_a_member" -> "Only another person's vault can be reset."
            r is AppResult.Err && r.offline -> "Couldn't reach ${s.name}."
            r is AppResult.Err -> r.message
            else -> null
        }
    }

    // Add this phone's key to the server. Returns null on success, or the
    // line to show on failure.
    suspend fun addPhoneKey(s: Server): String? {
        if (s.paired == null) return "This server isn't paired with this phone."
        // Members are turned away before this phone's key is made or read.
        if (s.paired.isMember)
            return "Only the owner's devices can add a key. Ask the owner."
        val pub = withContext(controller.p.io) { controller.enroll.devicePublic(true) }
            ?: return "This phone couldn't make or read its key."
        val r = withContext(controller.p.io) { onServer(s) { a, k, pin -> api.sshKey(a, k, pub, pin) } }
        return when (r) {
            is AppResult.Ok -> {
                // Remember what the server reported about disk unlock and the
                // key in the unlock step.
                val i = controller.servers.indexOfFirst { it.id == s.id }
                // Skipped if the server was removed or unpaired while the call ran. Fields the
                // server didn't report keep their old values.
                if (i >= 0) controller.servers[i].paired?.let { sp ->
                    controller.servers[i] = controller.servers[i].copy(
                        paired = sp.copy(
                            diskUnlock = r.value.diskUnlock ?: sp.diskUnlock,
                            keyInUnlock = r.value.keyInUnlock ?: sp.keyInUnlock
                        )
                    )
                    controller.save()
                }
                // Set on every report of a pending unlock. Cleared only when the key is confirmed
                // in the unlock step; any other answer leaves an earlier entry as it was.
                if (r.value.unlockPending) unlockPending[s.id] = controller.p.now()
                else if (r.value.keyInUnlock == true) unlockPending.remove(s.id)
                controller.enroll.recordKey(s, pub)
                controller.tryAgain(s)
                null
            }
            is AppResult.Err ->
                if (r.offline) "Couldn't reach ${s.name}."
                else { sshKeyFailed[s.id] = r.message; r.message }
        }
    }

    /**
     * An invitation made from a typed address and a bare code, rather than
     * from a pasted link.
     */
    private var typedInvite: AppLink.Invite? = null

    /** Progress of the one-step join, as the screens show it. */
    var steps: JoinSteps by mutableStateOf(JoinSteps())

    /** The last mark, to log how long each part took. */
    private var lastMark = 0L

    fun accept(text: String, address: String = "") {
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
    val vpn: SnapshotStateMap<String, VpnInfo> = mutableStateMapOf()
    /**
     * Pair this phone to a server from a pairing link: redeem the code, save the pairing, fetch
     * the keys (`afterPairing`) and settle the first connection. A typed code that the server
     * rejects as a pairing code is tried again as an invite.
     */
    fun pair(link: AppLink.Pair) {
        // A second call while a pairing is in progress is ignored, so only one redeem runs at a
        // time.
        if (phase == PairPhase.WORKING) return
        phase = PairPhase.WORKING
        message = "Looking for ${link.name.ifBlank { "the server" }}"
        target = link.name
        pairedId = null

        beginSteps(controller.networks.available)

        controller.scope.launch(controller.p.uiDispatcher) {
            detail = ""
            // On the IO dispatcher: this phone's WireGuard keys (if any) and its SSH public key,
            // both sent with the pair request.
            var pair = withContext(controller.p.io) { pairKeys() }
            var wg: WgKeys? = pair.first
            var sshPub: String? = pair.second
            val addrs = link.addresses
            val pins = link.pins

            val keyAsked = wg != null
            val tick = {
                // Marks step 1 done and records when the request was sent.
                if (steps.at < 1) took("1 reaching the server")
                steps.sent(controller.p.now())
            }
            val send = { host: String, box: String, port: Int ->
                api.pairRedeem(
                    host, link.code, wg?.publicKey, sshPub, deviceName ?: controller.enroll.deviceName(),
                    controller.p.device.kind, "0.41.61",
                    if (wg != null) controller.enroll.deviceId() else null, box, port,
                )
            }
            var (redeem, used, offlineNote) = redeemOn(addrs, pins, keyAsked, tick, send)
            // A typed code may be an invite token: if the server rejects it as a pairing code,
            // redeem it as an invite instead.
            val asInvite = typedInvite?.takeIf { it.code == link.code }
            // The typed invite is used for one attempt only, so a later pair with the same code is
            // not retried as an invite.
            typedInvite = null

            // Only a real server answer of "bad_code" falls back to the invite path. Offline
            // errors and other rejections end as failures.
            if (asInvite != null && redeem is AppResult.Err && !redeem.offline
                && redeem.code == "bad_code") {
                controller.p.log("pair: the typed code is not a pairing code, trying it as an invite")
                // This attempt ends without FAILED or steps.fail(), so no failure is shown before
                // the invite runs.
                phase = PairPhase.IDLE
                invite(asInvite)
                return@launch
            }

            when (val r = redeem) {
                is AppResult.Err -> {
                    phase = PairPhase.FAILED
                    steps.fail()
                    if (r.offline) {
                        message = cantReach(link.name)
                        detail = offlineNote
                        // The request may have reached the server even though the reply did not.
                        // Keeping the keys lets a new code reuse the same device.
                        if (keyAsked) {
                            detail = buildString {
                                append(detail)
                                append("\n\n")
                                append("If ${link.name.ifBlank { "the server" }} now lists this ")
                                append("phone, make a new code there: this phone keeps its keys, ")
                                append("so the same device is used again.")
                            }.trim()
                        }
                    } else message = r.message
                }
                is AppResult.Ok -> {
                    controller.p.log(
                        "redeem ok vpn=${r.value.vpn?.let { it.failed ?: "ok" } ?: "none"} " +
                            "ssh=${r.value.ssh?.let { it.failed ?: "ok" } ?: "none"} keyAsked=$keyAsked",
                    )
                    took("2 code checked, private connection and SSH key made by the server")
                    steps.accepted(controller.p.now())
                    val saved = finish(
                        AppResult.Ok(r.value.redeemed), link.serverId,
                        addrs.ifEmpty { listOf(used) }, pins, used,
                        false, r.value.ssh, attachTo == null,
                    )
                    if (!saved) return@launch

                    // The stored WireGuard keys are dropped once the pairing is saved. A failed
                    // delete does not stop pairing.
                    runCatching { controller.p.secrets.delete("pair:wg") }

                    // The server record saved for this pairing.
                    val paired = controller.servers.firstOrNull {
                        it.paired?.serverId == r.value.redeemed.serverId
                    }
                    if (paired == null) {
                        // No server record to finish: only mark the step.
                        steps.saved(controller.p.now())
                    } else {
                        finishing[paired.id] = "Finishing setup"
                        controller.noteJoined(paired.id)
                        controller.firstRun.begin(
                            paired.id, r.value.vpn != null && r.value.vpn?.failed == null && wg != null,
                        )
                        afterPairing(r.value, wg, sshPub)
                        took("3 keys saved, private connection up")
                        steps.saved(controller.p.now())
                        // Expect the private network only when the server made it and this phone
                        // sent its key.
                        settle(paired, r.value.vpn != null && r.value.vpn?.failed == null && wg != null)
                    }

                    took("4 first look at the server")
                    steps.connected(controller.p.now())
                    phase = PairPhase.DONE
                    // Refresh the server and ask for its password; while it is not finishing,
                    // auto setup runs first.
                    paired?.let {
                        // The entry is set above when the record is found. Auto setup runs only if
                        // it has been removed by this point.
                        if (finishing[it.id] != null) {
                            controller.checkOne(it)
                            askPassword(it.id)
                        } else {
                            // Run auto setup on the freshest copy of the server.
                            runCatching {
                                // This falls back to the record found earlier if it is no longer
                                // in the list.
                                val current = controller.servers.firstOrNull { s -> s.id == it.id } ?: it
                                controller.autoSetup.run(current)
                            }
                            controller.checkOne(it)
                            askPassword(it.id)
                        }
                    }
                }
            }
        }
    }

    /**
     * Pair to a LibreBackup: the code is redeemed at the link's addresses and the
     * server it answers as is saved.
     */
    fun backup(link: AppLink.Backup) {
        // A second call while a pairing is running is ignored, so only one redeem is ever in
        // flight.
        if (phase == PairPhase.WORKING) return
        val name = link.name.ifBlank { "the LibreBackup" }
        phase = PairPhase.WORKING
        message = "Looking for $name"
        c.scope.launch {
            detail = ""
            message = "Pairing"

            val wg = pendingWg()
            val ssh = runCatching { c.enroll.devicePublic(true) }
            val enrollPublic = ssh.getOrNull()
            if (enrollPublic == null) {
                phase = PairPhase.FAILED
                message = "This device could not make an SSH key for the LibreBackup. Try again."
                return@launch
            }

            // A source address is sent only for a server already known by the link's id. A lookup
            // failure sends none.
            val prior = c.servers.firstOrNull { it.id == link.serverId }
            val sourceAddress =
                prior?.let { runCatching { c.privateNet.addressFor(it)?.address }.getOrNull() }

            val (redeemed, used, firstError) =
                redeemOn(link.addresses, link.pins, true) { base, pin, timeout ->
                    var got =
                        api.backupRedeem(
                            base, link.code, wg.publicKey, enrollPublic, deviceName ?: c.enroll.deviceName(),
                            c.p.device.kind, "0.41.61", c.enroll.deviceId(), pin, timeout,
                            sourceAddress,
                        )
                    // A backup that rejects the source address gets one retry without it.
                    if (sourceAddress != null) {
                        // The retry happens only when the backup answered with a 4xx and a
                        // bad_request or bad_source_address code. Offline errors and other
                        // statuses are passed on as they are.
                        val err = got as? AppResult.Err
                        val unknownField =
                            err != null && !err.offline && err.status in 400..499 &&
                                err.code in listOf("bad_request", "bad_source_address")
                        if (unknownField) {
                            got =
                                api.backupRedeem(
                                    base, link.code, wg.publicKey, enrollPublic, deviceName ?: c.enroll.deviceName(),
                                    c.p.device.kind, "0.41.61", c.enroll.deviceId(), pin, timeout, null,
                                )
                        }
                    }
                    got
                }
            when (redeemed) {
                is AppResult.Err -> {
                    phase = PairPhase.FAILED
                    if (!redeemed.offline) {
                        message = redeemed.message
                    } else {
                        message = cantReach(link.name.ifBlank { name })
                        detail = firstError
                        detail =
                            (
                                detail +
                                    "\n\nIf $name now lists this device, make a new code there: this " +
                                    "device keeps its keys, so the same device is used again."
                                ).trim()
                    }
                }
                is AppResult.Ok -> saveBackup(link, redeemed.value, wg, enrollPublic, used)
            }
        }
    }

    private suspend fun pinHostKeys(s: Server) =
        withContext(c.p.io) {
            pinHostKeysHere(s)
        }

    private suspend fun saveBackup(
        link: AppLink.Backup,
        redeemed: BackupRedeemed,
        wg: WgKeys,
        sshPub: String,
        used: String,
    ) {
        // A link that names a server only accepts an answer from that same server id. On a
        // mismatch nothing is saved.
        if (link.serverId != null && redeemed.serverId != link.serverId) {
            phase = PairPhase.FAILED
            message = "That address answered as a different server, so nothing was kept."
            return
        }
        // The SSH login must be present and not marked failed. Otherwise pairing stops before any
        // server is saved.
        val ssh = redeemed.ssh?.takeIf { it.failed == null }
        if (ssh == null) {
            phase = PairPhase.FAILED
            val failed = redeemed.ssh?.failed ?: "no login given"
            message = "The LibreBackup paired but would not let this device's SSH key in ($failed" +
                "). Make a new code on it and try again."
            return
        }
        // Without an SSH address from the backup, the host of the address that answered is used.
        val sshAddress =
            redeemed.sshAddress
                ?: origin(used).substringAfter("://").substringBeforeLast(':').trim('[', ']')

        val panel = redeemed.panels.firstOrNull()
        val pin = link.pins.values.firstOrNull()
        // Only the first panel gets a pin, and only if it is https; the first pin from the link is
        // reused for its origin.
        val panelPins =
            if (panel != null && pin != null && panel.startsWith("https://")) {
                mapOf(origin(panel) to pin)
            } else {
                null
            }
        // On a shared key, the panel pin overrides the link's pin. In webPins, these pins also
        // override the ones already stored.
        val pins = link.pins + (panelPins ?: emptyMap())

        // An existing backup entry that matches by host or by backup id is updated in place
        // instead of being added a second time.
        val existing =
            c.servers.firstOrNull {
                c.backupServers.isBackupServer(it) &&
                    (it.host == sshAddress || it.backupId == redeemed.serverId)
            }
        val base =
            existing
                ?: Server(newId(), redeemed.serverName.ifBlank { "LibreBackup" }, "server", host = sshAddress)

        // The id is kept only if it is 16 hex digits after lowercasing, so "ABCDEF0123456789" is
        // stored as "abcdef0123456789". Any other value keeps the entry's previous backupId.
        val backupId =
            redeemed.serverId.lowercase(Locale.ROOT).takeIf { Regex("[0-9a-f]{16}").matches(it) }
                ?: base.backupId
        val server =
            base.copy(
                host = sshAddress,
                sshUser = ssh.user ?: base.sshUser,
                sshPort = ssh.port ?: base.sshPort,
                webUrl = redeemed.panels.firstOrNull() ?: base.webUrl,
                apps = ((base.apps ?: emptyList()) + Product.BACKUP.id).distinct(),
                hostKeys = ssh.hostKeys.ifEmpty { base.hostKeys },
                webPins = base.webPins + pins,
                backupId = backupId,
            )
        // The server must be saved before its host keys are pinned and the device key is recorded
        // against it. Failing to delete the pending WireGuard secret does not undo the pairing.
        c.upsert(server)
        pinHostKeys(server)
        c.enroll.recordKey(server, sshPub)
        runCatching { c.p.secrets.delete("pair:wg") }
        c.select(server.id)
        c.screen = Screen.Home
        phase = PairPhase.DONE
        message = "Paired with ${server.name}."
        finishing[server.id] = "Finishing setup"
        c.noteJoined(server.id)

        val vpn = redeemed.vpn
        val note =
            when {
                vpn == null ->
                    "The LibreBackup gave no private network, so it is reached over its public address only."
                vpn.failed != null -> vpnWhy(vpn.failed)
                else -> joinVpn(server, wg, vpn, true)
            }
        // A missing or failed private network ends setup here and clears the finishing line. A
        // note from joinVpn is shown, but joining still goes ahead.
        if (note != null) {
            message = note
            if (vpn == null || vpn.failed != null) {
                finishing.remove(server.id)
                return
            }
        }
        message = "Joining ${server.name}'s private network"
        c.networks.connectAll()
        c.networks.announce(server)
        awaitBackup(server)
    }

    /** Waits for the private network to come up, then for the backup to answer over SSH. */
    internal suspend fun awaitBackup(s: Server) {
        var polled = 0
        // This waits at most 30 s for the network, in 60 steps of 500 ms. After a timeout it still
        // goes on to poll SSH.
        for (elapsed in 0 until 30000 step 500) {
            val row = c.networks.rows().firstOrNull { it.serverId == s.id }
            if (row != null && c.networks.state(row) == NetState.Done) break
            if (c.networks.blockedBy != null) {
                message = c.networks.blockedNotice() ?: ""
                finishing[s.id] = message
                return
            }
            c.p.sleep(500L)
        }
        // This makes up to 12 checks, 2.5 s apart. Reach is read after each sleep, so the earliest
        // success is seen at about 2.5 s.
        while (polled < 30000) {
            c.checkOne(s)
            c.p.sleep(2500L)
            polled += 2500
            if (c.reach[s.id] == Reach.ONLINE) {
                finishing.remove(s.id)
                message = "Connected to ${s.name}."
                c.backupServers.refresh(s)
                return
            }
        }
        finishing[s.id] = "The private network is on, but ${s.name} has not answered over SSH yet."
    }

    val finishing = mutableStateMapOf<String, String>()        // server id → setup status or error
    /** An unlock set-up still counts as pending for 15 minutes, until the key is in the unlock or it failed. */
    internal fun unlockIsPending(s: Server): Boolean {
        val since = unlockPending[s.id] ?: return false
        // 900_000 ms is 15 minutes.
        return c.p.now() - since < 900_000L &&
            s.paired?.keyInUnlock != true &&
            !unlockFailed.containsKey(s.id)
    }

    /** Waits, backing off, for the server to report its key in the unlock. Returns the failure, if any. */
    internal suspend fun awaitUnlock(s: Server): String? {
        var waited = 0L
        // The waits add up to 171 seconds (2+3+5+8+13+20+4×30) before giving up with whatever
        // failure is recorded.
        for (wait in listOf(2000L, 3000L, 5000L, 8000L, 13000L, 20000L, 30000L, 30000L, 30000L, 30000L)) {
            // A server removed from the list ends the wait with no failure reported.
            val current = c.servers.firstOrNull { it.id == s.id } ?: return null
            if (current.paired?.keyInUnlock == true) {
                unlockPending.remove(current.id)
                return null
            }
            // A recorded failure ends the wait early instead of sleeping on.
            unlockFailed[current.id]?.let { return it }
            withContext(c.p.io) { c.p.sleep(wait) }
            waited += wait
            val fresh = c.servers.firstOrNull { it.id == s.id } ?: return null
            withContext(c.p.io) { load(fresh) }
            c.p.log("unlock set-up " + s.name + ": still pending after " + waited / 1000 + "s")
        }
        val last = c.servers.firstOrNull { it.id == s.id } ?: return null
        // If the key never arrived, the pending mark stays and stops counting after 15 minutes in
        // unlockIsPending.
        if (last.paired?.keyInUnlock == true) unlockPending.remove(last.id)
        return unlockFailed[last.id]
    }

    fun retryFinish(s: Server) {
        // Only the in-progress status blocks a second launch; an error message left in finishing
        // allows a retry.
        if (finishing[s.id] == "Finishing setup") return
        finishing[s.id] = "Finishing setup"
        c.scope.launch { settle(s, true) }
    }

    /** When the private network is expected, waits up to 30 seconds for the server to answer on one
     * of its VPN addresses before finishing the set-up. */
    internal suspend fun settle(s: Server, expectNetwork: Boolean) {
        val server = c.servers.firstOrNull { it.id == s.id } ?: return
        if (expectNetwork) {
            val vpn = addressesFor(server).filter { isVpnAddress(it) }
            var answered = false
            var waited = 0
            // Checks every 250 ms from 0 to 30_000 inclusive, so at most 121 checks; no VPN
            // addresses counts as answered.
            while (waited <= 30_000) {
                if (vpn.isEmpty() || answering(server, vpn).isNotEmpty()) {
                    answered = true
                    break
                }
                withContext(c.p.io) { c.p.sleep(250) }
                waited += 250
            }
            if (!answered) {
                finishing[server.id] = "The private network is on, but " + server.name + " has not answered on it yet."
                return
            }
        }
        withContext(c.p.io) { c.checkAsked(server) }
        load(server)
        finishing.remove(server.id)
    }

    /** This device's WireGuard keys: its own VPN device's if it has one, else a stored pending pair,
     * else a newly generated pair that is stored for next time. */
    internal fun pendingWg(): WgKeys {
        val device = c.networks.me()
        if (device != null) {
            val key = c.devices.privateKey(device)
            if (key != null) return WgKeys(key, device.publicKey)
        }
        // Stored as "private|public"; an unreadable or malformed entry falls through to a fresh
        // pair.
        val stored = runCatching { c.p.secrets.get("pair:wg") }.getOrNull()
            ?.split('|')
            ?.takeIf { it.size == 2 && it[0].isNotBlank() && it[1].isNotBlank() }
        if (stored != null) return WgKeys(stored[0], stored[1])
        val keys = Wg.generate(c.p.crypto)
        // If storing fails, the keys are still used now but a new pair is generated next time.
        runCatching { c.p.secrets.put("pair:wg", keys.privateKey + "|" + keys.publicKey) }
        return keys
    }

    /**
     * Unknown codes get the generic message.
     */
    fun vpnWhy(code: String): String = "Paired, but " + when (code) {
        "host_busy", "lane_busy" -> "the server was busy. Add this device to its private network from Networks in a minute."
        "vpn_off" -> "the private network is switched off on this server. Turn it on there, then add this device from Networks."
        else -> "the private network could not be set up. Try again from Networks."
    }

    /**
     * Blank parts are dropped so no empty paragraph is joined in.
     */
    fun advice(): String =
        listOf("Go back to change the link or the code.", detail)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")

    fun cantReach(name: String): String =
        "Couldn't reach " + name.ifBlank { "the server" } +
            ". Check the server is online and the code is still open, then try again."

    /**
     * What follows a successful pairing.
     *
     * Stores the SSH login details and host keys the pairing answer carried, records why no SSH login
     * or no private network was given, joins the server's private network, and then waits up to
     * 30 seconds for that network to connect before telling how it went.
     */
    internal suspend fun afterPairing(redeemed: InviteRedeemed, wg: WgKeys?, sshPub: String?) {
        val paired = controller.servers.firstOrNull { it.paired?.serverId == redeemed.redeemed.serverId } ?: return
        // Store the SSH login the server gave this device.
        redeemed.ssh?.let { ssh ->
            if (ssh.failed == null) {
                // Looks the server up again by id so the update starts from its latest stored
                // state; falls back to the earlier match if it is no longer listed.
                val current = controller.servers.firstOrNull { it.id == paired.id } ?: paired
                val sshUser = ssh.user ?: current.sshUser
                val sshPort = ssh.port ?: current.sshPort
                // An empty host key list in the answer counts as none, so keys already stored are
                // kept.
                val hostKeys = ssh.hostKeys.takeIf { it.isNotEmpty() } ?: current.hostKeys
                var sshPaired = current.copy(sshUser = sshUser, sshPort = sshPort, hostKeys = hostKeys)
                if (ssh.unlockPending) unlockPending[paired.id] = controller.p.now()
                // The answer's unlock details win; where it has none, the earlier values stand.
                sshPaired.paired?.let { p ->
                    sshPaired = sshPaired.copy(paired = p.copy(
                        diskUnlock = ssh.diskUnlock ?: p.diskUnlock,
                        keyInUnlock = ssh.keyInUnlock ?: p.keyInUnlock,
                    ))
                }
                controller.upsert(sshPaired)
                // Pin the SSH host keys from the pairing answer now rather than at the first SSH connection.
                pinHostKeys(sshPaired)
                // Record the key the server was given, unless it reports that it got none.
                if (sshPub != null && ssh.status != "no-key") {
                    // Recorded against the server as it was before this update.
                    controller.enroll.recordKey(current, sshPub)
                }
            }
        }

        // Keep the reason no SSH login was given where the server screen can show it.
        redeemed.ssh?.let { ssh ->
            ssh.failed?.let { failed ->
                sshKeyFailed[paired.id] = ssh.why ?: "${paired.name} gave this device no SSH login ($failed)."
                controller.p.log("afterPairing: the server gave no SSH login ($failed)")
            }
        }

        // An answer without network details ends here with no message set.
        val vpn = redeemed.vpn ?: return

        // The answer carried no tunnel keys, so there is no network to join.
        if (wg == null) return

        // A server that would not make this device's network is noted and notified about.
        if (vpn.failed != null) {
            // Any device kind other than "android" is called a computer.
            val who = if (controller.p.device.kind == "android") "phone" else "computer"
            vpnNote[paired.id] = "Paired, but ${paired.name} didn't make this $who's private network." to
                listOfNotNull(vpn.error, vpnWhy(vpn.failed)).joinToString("\n\n")
            controller.p.log("afterPairing: the server refused the network (${vpn.failed})")
            controller.p.notifier.notify(
                "${paired.name} couldn't add this $who's private network",
                "Open ${paired.name} and press Fix it.")
        }

        // A refusal with a known explanation is shown instead of joining.
        var failure: String? = vpn.failed?.let { vpnWhy(it) }

        // Joining is tried only when no explanation was found, so a refusal that vpnWhy cannot
        // explain still reaches joinVpn.
        if (failure == null) failure = joinVpn(paired, wg, vpn, vpn.admin)
        controller.p.log("afterPairing: ${if (failure != null) "no network" else "network stored"}")
        if (failure != null) {
            message = failure
            return
        }

        message = "Joining ${paired.name}'s private network"

        controller.networks.connectAll()
        // Cleared before announcing, so the add below returns false only if announce put this id
        // back.
        controller.networks.addedTold.remove(paired.id)
        val announced = controller.networks.announce(paired)
        if (announced != null) {
            message = announced
            // Setup words or a blocker need the user first, so there is no waiting for the tunnel.
            if (controller.networks.setupWords() != null || controller.networks.blockedBy != null) return
        } else {
            message = "${paired.name}'s private network was added to LibreVPN."
            // Notify only if this network was not already told about.
            if (controller.networks.addedTold.add(paired.id))
                controller.p.notifier.notify("${paired.name}'s private network was added to LibreVPN",
                    "It starts by itself whenever it is needed.")
        }

        // Wait for the tunnel to connect, stopping early when the network is blocked.
        val tunnelDeadline = 30000
        val tunnelStep = 100
        // 30000 / 100 gives 300 checks, so about 30 seconds plus the time each check takes.
        for (i in 0 until tunnelDeadline step tunnelStep) {
            val tunnel = controller.networks.rows().firstOrNull { it.serverId == paired.id }
            if (tunnel != null && controller.networks.state(tunnel) == NetState.Done) {
                message = "${paired.name}'s private network was added to LibreVPN and is connected."
                return
            }
            if (controller.networks.blockedBy != null) {
                val blocked = controller.networks.blockedNotice()
                // With a blocker but no notice text, the message is set to empty.
                message = blocked ?: ""
                return
            }
            withContext(controller.p.io) { delay(tunnelStep.toLong()) }
        }

        // Reached only after all 300 checks saw neither a connected tunnel nor a blocker.
        message = "Paired. The private network is on but has not answered yet."
    }

    fun invite(link: AppLink.Invite) {
        // A second invite while one is running is ignored, not queued.
        if (phase == PairPhase.WORKING) return
        phase = PairPhase.WORKING
        message = "Looking for ${link.name.ifBlank { "the server" }}"
        target = link.name
        // Cleared so a result from an earlier pairing is not shown for this one.
        pairedId = null
        beginSteps(network = true)
        controller.scope.launch(controller.p.uiDispatcher) {
            detail = ""
            // The key pair is made before redeeming because its public half goes in the request;
            // the same pair is later used to join the network.
            val k = Wg.generate(controller.p.crypto)
            val started = controller.p.now()
            controller.p.log("invite: redeeming on ${link.addresses.size} address(es)")
            // The send callback marks step 1 only the first time (steps.at < 1), even when several
            // addresses are tried.
            val (redeemed, address, error) = redeemOn(
                link.addresses, link.pins, true,
                { if (steps.at < 1) took("1 reaching the server"); steps.sent(controller.p.now()) },
            ) { u, pin, w ->
                api.inviteRedeem(u, link.code, k.publicKey, deviceName ?: controller.enroll.deviceName(), controller.p.device.kind,
                    "0.41.61", controller.enroll.deviceId(), pin, w)
            }
            val took = controller.p.now() - started
            controller.p.log("invite: answer after ${took}ms: ${if (redeemed is AppResult.Ok) "ok" else (redeemed as AppResult.Err).let { "${it.code}${if (it.offline) " (no answer)" else ""}" }}")

            if (redeemed !is AppResult.Ok) {
                val err = redeemed as AppResult.Err
                phase = PairPhase.FAILED
                steps.fail()
                // Offline here may also mean a code that is used up, so it is said as a likelihood.
                if (err.offline) {
                    message = cantReach(link.name) + " If it answered slowly, the code may be used up: make a new one."
                    detail = error
                } else {
                    message = inviteWhy(err)
                }
                return@launch
            }
            took("2 code checked, private connection and SSH key made by the server")
            steps.accepted(controller.p.now())
            val value = redeemed.value

            val oneApp = AppResult.Ok(value.redeemed)
            // When the link carries no addresses, the one that answered the redeem is stored
            // instead. A false result ends the flow here.
            if (!finish(oneApp, link.serverId, link.addresses.ifEmpty { listOf(address) },
                    link.pins, address, false, hold = true)) return@launch

            // Looked up by the server id from the answer, not the link. With no match, the network
            // join and settle are skipped, but the flow still ends as DONE.
            val paired = controller.servers.firstOrNull { it.paired?.serverId == value.redeemed.serverId }
            val networkMsg = paired?.let { joinVpn(it, k, value.vpn) }
            took("3 keys saved")
            steps.saved(controller.p.now())
            paired?.let { settle(it, expectNetwork = false) }
            took("4 first look at the server")
            steps.connected(controller.p.now())
            phase = PairPhase.DONE
            // A message from joinVpn replaces the signed-in text, though the phase stays DONE.
            message = networkMsg ?: ("You are signed in. You see what " +
                (value.redeemed.serverName.ifBlank { "this server" }) + " gives you.")
            paired?.let { askPassword(it.id) }
        }
    }

    /** Why an invite was refused, in the words a person needs. */
    private fun inviteWhy(e: AppResult.Err): String = when (e.code) {
        "bad_code" -> "That code didn't work. It may already be used, cancelled or out of time (invites work once). Make a new one on the server and try again."
        "slow_down" -> "Too many tries. Wait a few minutes, then try again."
        "vpn_off" -> "The server's private network is switched off, so a phone can't join it yet. Switch it on in the server's settings, then try the same code again."
        else -> e.message.ifBlank { "The server refused the code." }
    }

    /** Joins the private network of [s] again with this device's own stored key.
     *  Returns null when the network was stored, otherwise a message that sends the
     *  person back to pairing with a code. */
    suspend fun rejoinNetwork(s: Server): String? {
        val me: VpnDevice? = controller.networks.me()
        val privateKey = me?.let { controller.devices.privateKey(it) }
        // Both the device record and its stored private key are needed; either missing sends the
        // person back to pairing.
        val keys = if (me != null && privateKey != null) WgKeys(privateKey, me.publicKey) else null
        if (keys == null) {
            controller.p.log("rejoin: this device has no key of its own for the network")
            return "This " + (if (controller.p.device.kind == "android") "phone" else "computer") +
                " no longer has the key for " + s.name + "'s private network. Pair again with a code."
        }
        val network = InviteVpn(true, true, "", null, null, null, null, null, null, 25)
        val failed = joinVpn(s, keys, network, admin = true)
        controller.p.log("rejoin: " + (if (failed == null) "network stored" else "not stored"))
        // A null result means the network was stored.
        return if (failed != null) s.name + " wouldn't give the network back from here. Pair again with a code." else null
    }

    internal var deviceName: String? = null
    /** Notes keyed by server id; a server's note is cleared once its private network is joined. */
    private val vpnNote = mutableStateMapOf<String, Pair<String, String>>()

    /**
     * Joins the private network the server made for this invite, and stores the result on this device.
     * Returns a message for the user, or null when there is nothing to say.
     */
    private suspend fun joinVpn(s: Server, k: WgKeys, v0: InviteVpn?, admin: Boolean = false): String? {
        // A missing block still counts as signed in, so the user gets a message rather than an
        // error.
        if (v0 == null) {
            controller.p.log("joinVpn: the answer carried no vpn block")
            return "Signed in, but the server did not offer a private network."
        }
        var v: InviteVpn = v0
        if (v.pending) {
            // The server is still making the network: ask again, a bounded number of times.
            var made: VpnMade? = null
            // Up to 8 tries 1.5 s apart, so about 12 s at most. Once a finished answer arrives,
            // the remaining tries do nothing, since repeat cannot stop early.
            repeat(8) {
                if (made == null) {
                    withContext(controller.p.io) { delay(1500) }
                    val r = withContext(controller.p.io) { joinVpnAgainRequest(s) }
                    // An error, an empty answer or one still pending counts as a failed try and
                    // the polling goes on.
                    if (r is AppResult.Ok && r.value != null && !r.value!!.pending) made = r.value
                }
            }
            if (made == null) {
                controller.p.log("joinVpn: the server is still making the network")
                return "Signed in. The private network is still being set up: open the app again in a minute."
            }
            // Built from the finished answer, but perPerson comes from the first invite block
            // because the polled answer is not asked for it.
            v = InviteVpn(false, v0.perPerson, made!!.name, made!!.address, null,
                made!!.serverPublicKey, made!!.endpoint,
                made!!.lanEndpoint, made!!.allowedIps, made!!.keepalive)
        }
        val address = v.address ?: return "Signed in, but the private network gave no address."
        val serverPub = v.serverPublicKey ?: return "Signed in, but the private network gave no server key."
        // This name is both the peer's fallback name and the key, with the public key, for finding
        // this device's earlier record.
        val who = Wg.nameFrom(controller.enroll.deviceName())
        controller.p.log("joinVpn: pieces ok")
        // One record shared by every network on the device.
        // Each server adds a peer to it.
        val peer = PeerChecks.checked(DevicePeer(s.id, v.deviceName.ifBlank { who },
            address.substringBefore('/'), serverPub,
            v.endpoint, v.lanEndpoint,
            (v.allowedIps ?: (address.substringBefore('/') + "/32"))
                .ifBlank { address.substringBefore('/') + "/32" }.substringBefore(',').trim(),
            v.keepalive, null, "app", allowedOwn = v.allowedOwn)) ?: run {
                controller.p.log("joinVpn: the details were refused by the checks")
                return "Signed in, but the server sent private-network details this app does not accept."
            }
        // A record counts as the same device only when both its name and its public key match.
        val dupe = controller.settings.vpnDevices.firstOrNull { it.name == who && it.publicKey == k.publicKey }
        // Any earlier peer for this server is swapped out, and peers for other servers stay.
        val dev = dupe?.copy(peers = dupe.peers.filter { it.serverId != s.id } + peer)
            ?: VpnDevice(id = newId(), name = who, platform = controller.p.device.kind, publicKey = k.publicKey,
                createdAt = controller.p.now(), peers = listOf(peer), keyChangedAt = controller.p.now(),
                deviceId = controller.enroll.deviceId())
        // Saved only for a device that did not exist before.
        if (dupe == null) controller.devices.keepPrivateKey(dev, k.privateKey)
        // Replaces this device's earlier record; a new device also drops same-named
        // records that reach only this server.
        controller.updateSettings(controller.settings.copy(vpnDevices =
            controller.settings.vpnDevices.filter {
                // Same-named records that also reach other servers are kept.
                it.id != dev.id && !(dupe == null && it.name == who &&
                    it.peers.all { p2 -> p2.serverId == s.id }) } + dev))
        controller.p.log("joinVpn stored net=" + controller.networks.netIdOf(s.id) + " peers=" + dev.peers.size + " sameDevice=" + (dupe != null))
        vpnNote.remove(s.id)
        controller.networks.wantNow(s.id)
        // A failure here is logged, not raised.
        try { controller.networks.useDevice(dev) }
        catch (e: Throwable) { controller.p.log("joinVpn useDevice failed: " + e.javaClass.simpleName) }
        // Without per-person limits a device that is not an admin reaches nothing yet.
        return if (v.perPerson || admin) null else
            "Signed in and on the private network. This server hasn't turned " +
            "on per-person limits, so this device reaches nothing there yet."
    }

    companion object {
        private const val KEY = "pair:key:"
            /** True for IPv4 addresses in 100.64.0.0/10. */
            fun isVpnAddress(a: String): Boolean {
                val parts = a.substringAfter("://").substringBefore('/').substringBeforeLast(':')
                    .split('.').mapNotNull { it.toIntOrNull() }
                return parts.size == 4 && parts[0] == 100 && parts[1] in 64 until 128
            }
            /** Moves addresses whose host is gated to the end, unless the API is open. */
            fun apiOrder(addresses: List<String>, gatedHosts: List<String>, apiOpen: Boolean): List<String> {
                if (apiOpen || gatedHosts.isEmpty()) return addresses
                val gated = gatedHosts.map { it.lowercase(Locale.ROOT) }
                fun isGated(a: String): Boolean =
                    a.substringAfter("://").substringBefore('/').substringBefore(':').lowercase(Locale.ROOT) in gated
                return addresses.filter { !isGated(it) } + addresses.filter { isGated(it) }
            }
        }

    internal val passwordAsked = HashSet<String>()
    /** Pair from the pending join link, using [password] for the new account. */
    fun join(password: String) {
        val join = pendingJoin ?: return
        // A second call while one join is still running is ignored, so only one redemption is in
        // flight at a time.
        if (phase == PairPhase.WORKING) return
        // A short password fails before any network work, and pendingJoin is kept, so the user can
        // retry.
        if (password.length < 12) {
            phase = PairPhase.FAILED
            message = "Choose a password of at least twelve characters."
            return
        }
        phase = PairPhase.WORKING
        message = "Joining"
        target = join.name
        pairedId = null
        beginSteps(controller.networks.available)
        controller.scope.launch(controller.p.uiDispatcher) {
            val reach = reachable(join.addresses)
            if (reach.isEmpty()) { phase = PairPhase.FAILED; steps.fail(); message = cantReach(""); return@launch }
            steps.sent(controller.p.now())
            // Only the first reachable address is used for redemption and pairing.
            val pick = reach.first()
            // Generate the VPN keys up front when networking is available.
            val vpnKeys = if (controller.networks.available) Wg.generate(controller.p.crypto) else null
            val redeemed = withContext(controller.p.io) { joinRequest(pick, join, password, vpnKeys) }
            if (redeemed is AppResult.Ok) steps.accepted(controller.p.now())
            val errResult = if (redeemed is AppResult.Ok) null else redeemed as AppResult.Err
            val admin = (redeemed as? AppResult.Ok)?.value
            val welcomed = finish(
                if (admin != null) AppResult.Ok(admin.redeemed) else errResult!!,
                join.serverId, join.addresses, join.pins, pick, false,
                hold = true
            )
            // On failure pendingJoin is kept, so the same link can be retried. It is cleared only
            // after finish succeeds.
            if (!welcomed) { steps.fail(); return@launch }
            pendingJoin = null
            val paired = admin?.let { a -> controller.servers.firstOrNull { it.paired?.serverId == a.redeemed.serverId } }
            // Join the invite's VPN; a reported provisioning failure becomes the
            // message instead of failing the pairing.
            val vi = admin?.vpn
            // The VPN is joined only when the paired server was found, keys were generated, and
            // the redeemed result carries VPN info.
            val vpnWarning = if (paired != null && vpnKeys != null && vi != null) {
                vi.failed?.let { vpnWhy(it) } ?: joinVpn(paired, vpnKeys, vi)
            } else null
            steps.saved(controller.p.now())
            if (paired != null) settle(paired, false)
            steps.connected(controller.p.now())
            phase = PairPhase.DONE
            // The pairing stays DONE, and a VPN problem only replaces the message.
            if (vpnWarning != null) message = vpnWarning
            if (paired != null) { askPassword(paired.id) }
            // Hand the typed password to app protection unless the server still
            // needs its own password.
            val ownOwn = paired?.paired?.needsPassword == true
            if (paired != null && !ownOwn) controller.firstPassword.afterJoin(paired, password)
        }
    }

    /**
     * When the server still needs its own password, record it in [passwordAsked]
     * and open the ChoosePassword screen for it.
     */
    internal fun askPassword(serverId: String) {
        val server = controller.servers.firstOrNull { it.id == serverId } ?: return
        if (server.paired?.needsPassword == true) {
            // Recording the id makes passwordTick ask each server at most once for the life of
            // this PairHub.
            passwordAsked.add(server.id)
            controller.go(Screen.ChoosePassword(server.id))
        }
    }

    /**
     * From the home screen, past the intro and the gates, ask for the password of
     * the first online paired server that still needs one and was not asked yet.
     */
    fun passwordTick() {
        if (controller.demo) return
        if (controller.screen != Screen.Home) return
        if (controller.introStage != Controller.IntroStage.NONE || controller.termsGate || controller.vpnGateShown) return
        val next = controller.servers.firstOrNull { sv ->
            sv.paired?.needsPassword == true && sv.id !in passwordAsked &&
                controller.reach[sv.id] == Reach.ONLINE
        } ?: return
        askPassword(next.id)
    }

    /** Id of a saved server a pairing falls back to when no entry matches the answered server.
     *  While null, a finished pairing selects the saved server and opens Home. */
    var attachTo: String? = null

    /** Save the server a redeemed invite paired with.
     *  [expectedId], when set, must be the answered server id or one of its former ids, else
     *  nothing is kept. Returns true unless the pairing failed. */
    // `probeAfter` checks reach and loads the server once it is saved.
    private suspend fun finish(
        result: AppResult<Redeemed>,
        expectedId: String?,
        addresses: List<String>,
        pins: Map<String, String>,
        used: String,
        probeAfter: Boolean = true,
        ssh: RedeemedSsh? = null,
        // true leaves the phase unchanged instead of setting it to DONE.
        hold: Boolean = false,
    ): Boolean {
        when (result) {
            is AppResult.Err -> { phase = PairPhase.FAILED; message = result.message }
            is AppResult.Ok -> {
                val r = result.value
                // The check comes before storeKey, so a key from a server that answered under
                // another id is never stored. A former id still matches, so a server whose id
                // changed can be paired again.
                if (expectedId != null && r.serverId != expectedId && expectedId !in r.formerIds) {
                    phase = PairPhase.FAILED
                    message = "That address answered as a different server, so nothing was kept."
                    steps.fail()
                    return false
                }
                storeKey(r.serverId, r.key)
                // The address that was used comes first, then the ones the handshake offered.
                val fresh = Paired(r.serverId, (listOf(used) + addresses).distinct(), pins, deviceId = r.deviceId, role = r.role, person = r.person, personName = r.personName, version = r.serverVersion, needsPassword = r.needsPassword, formerIds = r.formerIds.filter { it != r.serverId })
                // Saved entries for this server, under its current id or a former one. With several,
                // take the one whose addresses share an origin with this pairing, else one online
                // now, else the last one.
                val targets = controller.servers.filter { s ->
                    s.paired?.serverId == r.serverId ||
                        (s.paired?.serverId?.let { it in r.formerIds } == true)
                }
                // Origins of the addresses this pairing used.
                val reach = (listOf(used) + addresses).map { origin(it) }.toSet()
                // The tie-break runs only with two or more matches. With one match that entry is
                // taken, and with none the result is null.
                var mine = if (targets.size >= 2) {
                    targets.firstOrNull { s -> (s.paired?.addresses ?: emptyList()).any { origin(it) in reach } }
                        ?: targets.firstOrNull { controller.reach[it.id] == Reach.ONLINE }
                        ?: targets.last()
                } else {
                    targets.firstOrNull()
                }
                // attachTo is used only when no saved entry matches the answered id or a former
                // id.
                if (mine == null) mine = attachTo?.let { id -> controller.servers.firstOrNull { it.id == id } }
                // If a server move that is not undone swapped the target's entry, use the entry it
                // moved to.
                mine = mine?.let { t ->
                    controller.settings.serverMoves.lastOrNull {
                        // Only the latest move counts, and only one whose entries were swapped,
                        // that is not undone, and that moved away from the target.
                        it.entriesSwapped && it.state != "back" && it.aId == t.id
                    }?.let { move -> controller.servers.firstOrNull { it.id == move.bId } }
                } ?: mine
                // A different server id on the target loses its stored key.
                mine?.paired?.serverId?.takeIf { it != r.serverId }?.let { forgetKey(it) }
                // With no target, a new entry is made with a new id, and its web URL is the
                // address that was used.
                val base = mine ?: Server(id = newId(), name = r.serverName.ifBlank { "ZalvoTix server" }, icon = "home", webUrl = used)
                // Among several entries for one server the answered name wins, unless a server move
                // involves the target. Otherwise an existing entry keeps its own name.
                val displayName = if (targets.size > 1 && r.serverName.isNotBlank() && mine != null &&
                    controller.settings.serverMoves.none { m -> m.aId == mine.id || m.bId == mine.id }
                ) r.serverName else mine?.name ?: r.serverName.ifBlank { "ZalvoTix server" }
                // Keep the web URL only if it shares an origin with one of the paired addresses.
                val keptWeb = mine?.webUrl?.takeIf { w -> fresh.addresses.any { origin(it) == origin(w) } } ?: used
                var updated = base.copy(name = displayName, webUrl = keptWeb, paired = fresh)
                // Fill the SSH hosts from the addresses only where none is set.
                val (publicEp, privateEp) = sshHostsOf(listOf(used) + addresses)
                // ifBlank keeps hosts that are already set. An address with no public or private
                // host leaves an empty string.
                updated = updated.copy(
                    host = updated.host.ifBlank { publicEp ?: "" },
                    privateHost = updated.privateHost.ifBlank { privateEp ?: "" },
                )
                // Take the SSH user, port and host keys the redeem returned, unless it failed;
                // missing values keep the current ones.
                ssh?.takeIf { it.failed == null }?.let { s ->
                    updated = updated.copy(
                        sshUser = s.user ?: updated.sshUser,
                        sshPort = s.port ?: updated.sshPort,
                        hostKeys = s.hostKeys.ifEmpty { updated.hostKeys },
                    )
                }
                controller.upsert(updated)
                // It just answered the redeem, so it is up.
                controller.reach[updated.id] = Reach.ONLINE
                // pairedId is the saved entry's id, which can differ from the answered server id.
                pairedId = updated.id
                if (attachTo == null) {
                    controller.select(updated.id)
                    controller.screen = Screen.Home
                }
                if (!hold) phase = PairPhase.DONE
                message = if (r.role == "admin") "Paired as an admin."
                    else "Paired. You see what ${r.serverName.ifBlank { "this server" }} gives you."
                // The server is paired; any issue recorded for it is cleared.
                issue.remove(updated.id)
                if (probeAfter) {
                    // The probe runs on the io dispatcher, and load runs only after the probe has
                    // finished.
                    withContext(controller.p.io) { probe(updated) }
                    load(updated)
                }
                // This runs last, after the entry is saved and, unless probing was skipped, probed
                // and loaded.
                controller.joinSameServerEntries(updated.id)
            }
        }
        // The Err branch relies on this line for steps.fail, while the mismatch path already
        // failed and returned. With hold set, the Ok branch leaves phase as it was, so the result
        // follows the phase from before the call.
        if (phase == PairPhase.FAILED) steps.fail()
        return phase != PairPhase.FAILED
    }

    /** Back to the start. */

    fun reset() {
        phase = PairPhase.IDLE; message = ""; detail = ""
        pendingJoin = null; steps = JoinSteps()
    }

    fun unpair(s: Server) {
        // A server that was never paired is ignored, so no remote call is made and nothing is
        // removed.
        val paired = s.paired ?: return
        controller.scope.launch {
            // Only the remote sign-out runs on io. The local removal below runs back in the
            // launching scope.
            val result = withContext(controller.p.io) { unpairRow(this@PairHub, s, paired) }
            // Forget the key and icon, and remove the server record, whether or not the
            // remote sign-out worked.
            forgetKeyFor(paired.serverId, s)
            ServerAppIcons.forget(s.id)
            controller.remove(s)
            when (result) {
                is AppResult.Ok ->
                    controller.say("${s.name} was removed and this device was signed out of it.")
                is AppResult.Err ->
                    controller.say(
                        "${s.name} was removed here, but ${if (result.offline) "it could not be reached" else "it did not sign this device out (${result.message})"}," +
                            " so the server still lists this device. Remove it from the server's devices list.",
                        true,
                    )
                // A null result is reported the same way as an unreachable server.
                null ->
                    controller.say(
                        "${s.name} was removed here, but it could not be reached, so the server still lists this device. Remove it from the server's devices list.",
                        true,
                    )
            }
        }
    }

    /** Loads a paired server's data in the background; a load already running is not started twice. */
    fun load(s: Server) {
      val paired = s.paired ?: return
      // The flag is set before launching, so a second call made before the load ends returns here.
      if (loading[s.id] == true) return
      loading[s.id] = true
      controller.scope.launch {
        try {
          withContext(controller.p.io) {
            // Member accounts skip the device fetch but still pass through the loading flag.
            if (!paired.isMember) loadServer(s, paired)
          }
        } finally {
          // Cleared in finally so a failed or cancelled load does not block later loads.
          loading.remove(s.id)
        }
      }
    }

    /** Fetch app icons from this server and remember outcomes; offline results retry later. */
    internal fun loadIcons(s: Server, list: List<AppTile>) {
      val wanted = ServerAppIcons.wanted(s.id, list)
      // At most 24 icons per call.
      for (row in wanted.take(24)) {
        // Non-offline errors store a null icon, so that row counts as settled.
        when (val r = onServer(s) { a, k, srv -> api.appIcon(a, k, row.app, srv) }) {
          is AppResult.Ok -> ServerAppIcons.store(s.id, row, r.value)
          is AppResult.Err ->
            if (r.offline) ServerAppIcons.retryLater(s.id, row.app)
            else ServerAppIcons.store(s.id, row, null)
        }
      }
    }

    /** Other device rows on a server that carry the current device's label; the current
     * device and the paired one are left out. */
    fun oldCopies(s: Server): List<DeviceRow> {
      val mine = s.paired ?: return emptyList()
      val list = devices[s.id] ?: return emptyList()
      // Which device is THIS app's current one: prefer the server's own mark, fall
      // back to the login's recorded device.
      val me = list.firstOrNull { it.current }
        ?: list.firstOrNull { it.id == mine.deviceId }
        ?: return emptyList()
      // The label the current device goes by; a blank one matches nothing.
      val login = me.label.takeIf { it.isNotBlank() }?.let { setOf(it) } ?: emptySet()
      return list.filter {
        // Rows marked current and the login's recorded device are both excluded. A blank label gives
        // an empty set, so every row is filtered out.
        it.id != me.id && it.id != mine.deviceId && !it.current &&
          it.label in login
      }
    }

    /** The old copies (see [oldCopies]) that share the current device's platform. */
    fun ownCopies(s: Server, list: List<DeviceRow>? = devices[s.id]): List<DeviceRow> {
      val mine = s.paired ?: return emptyList()
      list ?: return emptyList()
      val me = list.firstOrNull { it.current }
        ?: list.firstOrNull { it.id == mine.deviceId }
        ?: return emptyList()
      // A current device with no platform yields nothing, so rows of unknown platform are never
      // auto-revoked.
      val platform = me.platform?.takeIf { it.isNotBlank() } ?: return emptyList()
      return oldCopies(s).filter { it.platform == platform }
    }

    /** Revokes this app's own copies on a server, for non-member accounts only and at
     * most once per server; the first failed revocation ends the pass. */
    internal fun autoRemoveOwnCopies(s: Server) {
      val mine = s.paired ?: return
      if (mine.isMember) return
      // Each server is swept at most once.
      if (!autoCleaned.add(s.id)) return
      // The id is recorded before the list is checked, so a call made while the device list is still
      // empty uses up this server's one sweep.
      val targets = ownCopies(s).ifEmpty { return }
      var removed = 0
      for (d in targets) {
        when (onServer(s) { a, k, srv -> api.revokeDevice(a, k, d.id, srv) }) {
          is AppResult.Ok -> removed++
          is AppResult.Err -> break
        }
      }
      // Reload the device list only after at least one revocation.
      if (removed > 0) {
        // A failed reload keeps the old list in place.
        onServer(s) { a, k, srv -> api.devices(a, k, srv) }.okOrNull?.let { devices[s.id] = it }
      }
    }

    /** Removes the old copies of this device in the background and reports back to [done]. */
    fun removeOldCopies(s: Server, done: (removed: Int, error: String?) -> Unit) {
      // Taken now, so the removal works on the rows the user saw, not a later reload.
      val stale = oldCopies(s)
      controller.scope.launch { org.zalvotix.admin.app.removeOldCopies(stale, this@PairHub, s, done) }
    }

    fun signOutDevice(s: Server, id: String) {
      controller.scope.launch {
        when (val r = withContext(controller.p.io) { signOutRow(this@PairHub, s, id) }) {
          is AppResult.Err -> controller.say(r.message, true)
          is AppResult.Ok -> {
            load(s)
            controller.say("That device was signed out.")
          }
        }
      }
    }

    fun changePassword(
      s: Server,
      current: String,
      new: String,
      done: (error: String?) -> Unit,
    ) {
      controller.scope.launch {
        val result = withContext(controller.p.io) { changePasswordRequest(s, current, new) }
        val failure = result is AppResult.Err
        // The sign-on state is updated with the new password only after the server accepted it.
        if (!failure) controller.sso.afterPassword(s, new)
        done(if (result is AppResult.Err) result.message else null)
      }
    }

    fun openTile(s: Server, t: AppTile) {
      t.address?.let { controller.openWeb(s, it, t.title) }
    }

    /** One dashboard = one tab: an open tab with a session is focused instead of
     * opening a duplicate. */
    fun openDashboard(s: Server, d: DashboardLink, start: Boolean = false) {
      val key = Dashboards.key(s.id, d.id)
      // Tabs without a session are not reused; a fresh one is opened instead.
      val open = controller.openTabs().firstOrNull { it.dashboard == key && it.session != null }
      if (open != null) {
        // Already open: bring it to the front.
        if (start) open.start = true
        // In the wide layout the tab is shown through the home screen for its server.
        if (controller.wide) {
          controller.screen = Screen.Home
          controller.select(s.id)
          controller.activeTab = open.id
        } else controller.showTab(open)
        return
      }
      // If no tab opened, no tab is marked.
      if (!controller.openWeb(s, d.url, d.name)) return
      // Mark the newest unmarked tab on this URL as this dashboard so it is found next time.
      controller.openTabs().asReversed().firstOrNull { it.url == d.url && it.dashboard == null }
        ?.let {
          it.dashboard = key
          it.start = start
        }
    }

    /** Whether [url] is the dashboard the start-up would open. */
    fun isStartDashboard(url: String?): Boolean {
      return url != null && startWanted() &&
        (Dashboards.atStart(
          true, controller.settings.startDashboard, controller.servers, dashboards,
        ) as? Dashboards.Start.Open)?.at?.dash?.url == url
    }

    /** Opens the start dashboard, marked as the start tab, when one is wanted. */
    fun startForNextTime() {
      if (!startWanted()) return
      (Dashboards.atStart(true, controller.settings.startDashboard, controller.servers, dashboards) as? Dashboards.Start.Open)
        ?.let { openDashboard(it.at.server, it.at.dash, start = true) }
    }

    internal val dashboards = mutableStateMapOf<String, List<DashboardLink>>()
    internal fun keepDashboards(s: Server, list: List<DashboardLink>) { dashboards[s.id] = list }
    private val dashAsking = mutableSetOf<String>()
    val loading = mutableStateMapOf<String, Boolean>()
    /** Where the pairing or join in hand stands, and what to tell the user about it. */
    internal var phase by mutableStateOf(PairPhase.IDLE)
    var message by mutableStateOf("")
    var detail by mutableStateOf("")
    /** Per server id: its app tiles (less those on a dashboard), what it shares, its unread
     *  notifications and its open setup items, as it last answered. */
    val tiles = mutableStateMapOf<String, List<AppTile>>()
    val shared = mutableStateMapOf<String, SharedInfo>()
    val notifications = mutableStateMapOf<String, Int>()
    val setupItems = mutableStateMapOf<String, List<SetupItem>>()
    /** The start dashboard is being opened. */
    var startOpening by mutableStateOf(false)
    /** Repairs sign-in and opens panel sessions over SSH when the direct way fails. */
    internal val health = SignInHealth(c, this)
    /** Two-step sign-in at the linked companies. */
    val twoStep by lazy { TwoStepHub(c) }

    /** Shows that an access invite to [invite]'s server is being redeemed. */
    fun markRedeeming(invite: AccessInvite) {
        phase = PairPhase.WORKING
        message = "Connecting to ${invite.name}…"
    }
    /** Shows how redeeming an access invite ended: its error, or done. */
    fun showRedeemed(r: AccessHub.Redeemed) {
        if (r.error != null) { phase = PairPhase.FAILED; message = r.error } else { phase = PairPhase.DONE; message = "" }
    }
    /** A join link opened from outside, kept until the user gives the password for it. */
    internal var pendingJoin: AppLink.Join? = null
    internal val devices = mutableStateMapOf<String, List<DeviceRow>>()
    private val autoCleaned = HashSet<String>()
    val api = AppApi(c.p.http)
    @Volatile var signInSkipped: String? = null
    var startDecided = false
    private var startPlace: List<String?>? = null
    fun loadDashboards(s: Server) {
        if (s.paired == null || loading[s.id] == true) return
        synchronized(dashAsking) { if (!dashAsking.add(s.id)) return }
        c.scope.launch {
            try {
                withContext(c.p.io) {
                    val fetched = onServer(s) { a, k, pin -> api.appList(a, k, pin) }.okOrNull
                        ?.let { Dashboards.forMember(it, s.paired?.isMember == true).dashboards } ?: return@withContext
                    dashboards[s.id] = fetched
                }
            } finally {
                synchronized(dashAsking) { dashAsking.remove(s.id) }
            }
        }
    }

    fun allDashboards(): List<DashboardAt> = Dashboards.all(c.servers, dashboards) { c.serverMove.movedTo(it) != null }
    fun loadAllDashboards(refresh: Boolean = false) {
        c.servers.forEach { s ->
            if (s.paired != null && (refresh || dashboards[s.id] == null)) loadDashboards(s)
        }
    }

    fun openAtStart(startedAt: Long, limitMs: Long = 20_000): Boolean {
        if (startDecided) return true
        val settings = c.settings
        if (!startWanted()) { startDecided = true; return true }
        val fingerprint = listOf(c.screen.toString(), c.selected, c.opened, c.webPage?.id)
        if (startPlace == null) startPlace = fingerprint
        val baseline = startPlace
        if (c.screen != Screen.Home || fingerprint != baseline ||
            c.p.now() - startedAt > limitMs) { startDecided = true; return true }
        return when (val act = Dashboards.atStart(true, settings.startDashboard, c.servers,
            dashboards)) {
            is Dashboards.Start.Wait -> false
            is Dashboards.Start.Home -> { startDecided = true; true }
            is Dashboards.Start.Open -> { startDecided = true; openDashboard(act.at.server, act.at.dash, start = true); true }
        }
    }

    fun startWanted(): Boolean = c.settings.dashboardAtStart ||
        (!c.settings.dashboardStartAsked && c.memberMode)

    fun startShownOn(): Boolean = c.settings.dashboardAtStart ||
        (!c.settings.dashboardStartAsked && c.memberMode && allDashboards().size == 1)

    fun setDashboardAtStart(on: Boolean, at: DashboardAt? = null) {
        val pick = at ?: Dashboards.startChoice(c.settings.startDashboard,
            allDashboards())
        c.updateSettings(c.settings.copy(dashboardAtStart = on,
            dashboardStartAsked = true,
            startDashboard = if (on) pick?.key ?: c.settings.startDashboard else c.settings.startDashboard))
    }

    fun panelAddress(s: Server): String? = panelWays(s).firstOrNull()
    /** True when the address names a host rather than an IP address,
     *  and the host is not an .internal or .local name. */
    fun byName(a: String): Boolean {
        val h = a.substringAfter("://").substringBefore('/').substringBeforeLast(':')
            .trim('[', ']')
        return h.any { it.isLetter() } && !h.contains(':') &&
            !h.endsWith(".internal") && !h.endsWith(".local")
    }

    fun panelWays(s: Server): List<String> {
        val vpnUp = s.defaultWay == null && vpnUp(s)
        val vpnWays = if (vpnUp) addressesFor(s).filter(Companion::isVpnAddress) else emptyList()
        val backupWays = if (c.backupServers.isBackupServer(s)) c.backupPanel.waysOf(s) else emptyList()
        val seamlessWays = if (s.paired?.seamlessDomain == true) addressesFor(s).filter { byName(it) } else emptyList()
        return (vpnWays + listOfNotNull(s.defaultWay) + backupWays +
            seamlessWays + listOfNotNull(s.paired?.panelUrl) +
            addressesFor(s).filter { byName(it) } + addressesFor(s))
            .map { it.trimEnd('/') }.distinct()
    }

    fun panelVia(s: Server, only: String? = null): Pair<String?, AppResult<org.zalvotix.admin.oneapp.PanelSession>> {
        val key = keyOf(s)
            ?: return null to AppResult.Err("no_key", "This computer has lost its key for " +
                "${s.name}. Pair it again.")
        var last: AppResult<org.zalvotix.admin.oneapp.PanelSession> = AppResult.Err("offline",
            "Couldn't reach ${s.name}.", offline = true)
        signInSkipped = null
        for (w in (only?.let(::listOf) ?: panelWays(s))) {
            val host = w.substringAfter("://").substringBefore('/').substringBefore(':')
            val res = api.panelSession(w, key, pinFor(s, w),
                host.takeIf { s.paired?.seamlessDomain == true && byName(w) && it in s.paired?.panelHosts.orEmpty() })
            last = res
            when {
                res is AppResult.Err && res.code == "not_panel" ->
                    if (signInSkipped == null) signInSkipped = w
                res is AppResult.Err && res.offline -> {}
                else -> return w to res
            }
        }
        return null to last
    }

    fun panelSession(s: Server): AppResult<PanelSession> =
        onServer(s) { a, k, pin -> api.panelSession(a, k, pin) }
}
