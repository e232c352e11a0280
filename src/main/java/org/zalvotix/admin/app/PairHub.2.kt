package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.Capabilities
import org.zalvotix.admin.oneapp.Links
import org.zalvotix.admin.oneapp.Machine
import org.zalvotix.admin.status.SshMode

/**
 * Holds per-server state learned from probes and capability replies, keyed by server id; the
 * mutable state maps are written on the UI dispatcher.
 */
class PairHub(
    internal val c: Controller,
) {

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
    private val unlockFailed = mutableStateMapOf<String, String>()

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
            personId = caps.person,
            personName = caps.personName,
            sections = caps.sections.map { it.id },
            panelUrl = caps.panel ?: cur.panelUrl,
            serverVersion = caps.serverVersion,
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
            keyringKept = caps.keyring?.kept ?: if (caps.isAdmin) cur.keyringKept else false,
            keyringAt = caps.keyring.let { k -> if (k != null) k.at else if (caps.isAdmin) cur.keyringAt else null },
            keyringChecked = true,
            canUnlock = !caps.isAdmin && caps.keyring != null,
            vaultAsks = caps.vaultAsks,
            remoteBackup = caps.backup?.remote ?: if (caps.isAdmin) cur.remoteBackup else false,
            remoteBackupAt = caps.backup.let { b -> if (b != null) b.lastCopyAt else if (caps.isAdmin) cur.remoteBackupAt else null },
            backupServerId = caps.backup.let { b -> if (b != null) b.backupServerId else if (caps.isAdmin) cur.backupServerId else null },
        )
        // Ports outside 1..65535 and 22 itself are ignored.
        val sshPort = paired.sshPort?.takeIf { it in 1..65535 && it != 22 }
        // Adopt the reported SSH port while the server is still on 22 and SSH isn't known to work there.
        val port = if (server.sshPort == 22 && sshPort != null &&
            c.sshMode[s.id] != SshMode.OK) sshPort else server.sshPort
        // Saving only on a change avoids a write on every probe.
        if (paired != cur || port != server.sshPort) {
            c.servers[i] = server.copy(sshPort = port, verified = true, paired = paired)
            c.save()
        }
        // The DNS scope and public addresses feed the VPN networks, so resync them on a change.
        if (paired.dnsScope != cur.dnsScope ||
            paired.publicAddresses != cur.publicAddresses
        ) runCatching { c.networks.sync() }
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
}
