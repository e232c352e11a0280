package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.DeviceNames
import org.zalvotix.vault.core.DeviceRow
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.FileCopyStore
import org.zalvotix.vault.core.HostKeyMismatch
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.PinnedHttp
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.ServerDevices
import org.zalvotix.vault.core.ServerVault
import org.zalvotix.vault.core.SshExec

/**
 * The whole UI state, held as Compose observable props so the screens just read and write them.
 *
 * Every screen reads a handful of props off this and renders.
 */
class VaultModel(
    private val platform: VaultPlatform,
    private val http: Http,
    private val iterations: Int,
    /** SSH to one server with its stored backup login. */
    private val sshFor: (BackupLogin) -> SshExec,
    /** Http for reaching one copy endpoint. */
    private val copyHttp: (CopyEndpoint) -> Http,
    private val link: ZalvoTixLink?,
    /** The wall clock, in milliseconds. */
    nowMs: () -> Long,
    /** A monotonic millisecond count, for timing how long ago something last happened. */
    monoMs: () -> Long,
    /** Http used for probing servers that have no pinned certificate. */
    private val probeHttp: Http,
) {
    private val mono = monoMs

    private val wall = nowMs

    private var listedFor: Keyring? = null

    private var mainPw: String? = null

    internal var onRefreshed: ((ServerView) -> Unit)? = null

    private val connectorStore: FileConnectorStore = platform.connectorStore()

    private val copies = FileCopyStore()

    val servers: SnapshotStateList<ServerView> = mutableStateListOf()

    private val loginBook: LoginBook = platform.loginBook()

    private val deviceNames: DeviceNames = platform.deviceNames()

    val deviceRows: SnapshotStateMap<String, List<DeviceRow>> = mutableStateMapOf()

    val deviceMessage: SnapshotStateMap<String, String> = mutableStateMapOf()

    val linkServers: SnapshotStateList<VaultLinkServer> = mutableStateListOf()

    val activity: SnapshotStateList<String> = mutableStateListOf()

    /** Written by the UI, read by the freshness thread. */
    @Volatile private var screenOn = false

    private val deviceId: String by lazy { platform.deviceId() }

    /** Builds an http whose TLS trust is pinned to the given certificate hash. */
    var pinnedHttp: (String) -> Http = { PinnedHttp(it) }

    /** How many connectors have no place on this device yet and so get no row. */
    var notHere by mutableStateOf(0)
        private set

    /** One access object per server, for the whole app. */
    private val accessOf = HashMap<String, ServerAccess>()

    private val memberStateSeen = HashMap<String, String>()

    private val startedVaults = HashSet<String>()

    private val startedTriedAt = HashMap<String, Long>()

    private val refusedOnce = HashSet<String>()

    private val retried = HashSet<String>()

    private val freshAt = HashMap<String, Long>()

    private val freshFails = HashMap<String, Int>()

    private val freshGate = AtomicBoolean(false)

    var refreshing by mutableStateOf(false)
        private set

    /** Lists the devices whose keys can reach [v], or says why it could not. */
    fun loadDevices(v: ServerView) {
        // With no stored login this returns quietly and leaves any earlier rows and message in
        // place.
        val login = loginBook.servers[v.conn.id] ?: return
        try {
            deviceRows[v.conn.id] = ServerDevices(sshFor(login), deviceNames).list(ownPublic)
        } catch (mismatch: HostKeyMismatch) {
            deviceMessage[v.conn.id] =
                "The SSH host key of ${v.name} has changed, so nothing was connected. It was not replaced."
        } catch (e: IOException) {
            deviceMessage[v.conn.id] = "Can't reach ${v.name} to list its devices."
        }
    }

    fun nameDevice(v: ServerView, row: DeviceRow, name: String) {
        deviceNames.set(row.fingerprint, name)
        loadDevices(v)
    }

    fun removeDevice(v: ServerView, row: DeviceRow) {
        io {
            val login = loginBook.servers[v.conn.id] ?: return@io
            deviceMessage[v.conn.id] = ServerDevices(sshFor(login), deviceNames).remove(row)
                ?: "${row.name ?: "That key"} can no longer reach ${v.name}."
            loadDevices(v)
        }
    }

    /**
     * Open the vault from the main password: rebuild the keyring, then start over on the home
     * screen with an empty server list.
     */
    fun openEachServer(newMain: String) {
        io {
            // The rebuild comes before any state is set, so a rebuild that throws leaves the
            // password, keyring and screen as they were.
            val k = ServerAccess.rebuild(connectorStore, newMain, iterations)
            mainPw = newMain
            keyring = k
            setUpDevices(k, newMain)
            servers.clear()
            connectorDamaged = false
            lockedError = null
            screen = Screen.Home
            start = Start.Form
        }
    }

    /** The device type code sent with a vault login. */
    private val bwDeviceType: Int
        get() = if (platform.osName == "android") 0 else 8

    /**
     * A blank hash means no pin, so the shared http is used.
     */
    private fun vaultFor(cfg: ServerConfig): ServerVault =
        if (cfg.certSha256.isBlank()) {
            ServerVault(cfg, http, copies, deviceId, wall, copyHttp, probeHttp, deviceType = bwDeviceType)
        } else {
            val pinned = pinnedHttp(cfg.certSha256)
            ServerVault(
                cfg,
                pinned, copies, deviceId, wall,
                copyHttp,
                // Probes use their own pinned connection where there is one.
                (pinned as? PinnedHttp)?.forProbe() ?: pinned,
                deviceType = bwDeviceType,
            )
        }

    /**
     * Rebuild the rows from [k] in the saved order, reusing a row whose server did not change,
     * and refresh each of them.
     */
    internal fun loadServers(k: Keyring) {
        // Cleared on every load, so the next reopenMembers sees each member as new and gives it
        // one more open attempt.
        memberStateSeen.clear()
        // An identity check: only a different keyring object drops the cached access objects.
        if (k !== listedFor) {
            accessOf.clear()   // a fresh unlock: hold no access object from a previous one
            listedFor = k
        }
        val incoming = servers.toList().associateBy { it.conn.id }
        val order = ServerOrder.parse(setting("order"))
        val superseded = k.superseded()
        val next = ServerOrder.sort(k.servers, order) { it.id }
            .filterNot { it.id in superseded }
            .filter { !k.resolve(it).unplaced } // a connector with no place on this device gets no row
            .map { conn ->
                val resolved = k.resolve(conn)
                val prev = incoming[conn.id]
                // Compared with updatedAt zeroed on both sides, so only other changes rebuild a row.
                if (prev != null && prev.conn.copy(updatedAt = 0L) != resolved.copy(updatedAt = 0L)) {
                    accessOf.remove(conn.id)
                    viewOf(k, conn).also { keepShown(prev, it) }
                } else if (prev != null) {
                    prev
                } else {
                    accessOf.remove(conn.id)
                    viewOf(k, conn)
                }
            }
        val live = next.map { it.conn.id }.toSet()
        // Access objects of servers that no longer have a row are dropped here, as promised by
        // accessFor.
        accessOf.keys.retainAll(live)
        // The observed list is replaced only when the rows differ, so observers see no change when
        // nothing changed.
        if (next != servers.toList()) { servers.clear(); servers.addAll(next) }
        // Counted by the same predicate that keeps these connectors out of the table.
        notHere = k.servers.count { it.id !in superseded && k.resolve(it).unplaced }
        next.forEach { refresh(it) }
    }

    /** Carry the shown state of an opened row over to its rebuilt copy. */
    private fun keepShown(old: ServerView, n: ServerView) {
        // Only an opened or fixed row has shown contents worth keeping. Other states start fresh.
        if (old.access is Access.Opened || old.access is Access.Fixed) {
            n.access = old.access
            n.items = old.items
            n.lastSync = old.lastSync
            n.synced = old.synced
            n.linkId = old.linkId
        }
    }

    private fun viewOf(k: Keyring, c: ConnServer, prev: ServerVault? = null): ServerView {
        val r = k.resolve(c)
        if (!r.unplaced) return ServerView(r, prev ?: vaultFor(r.config()))
        // No place on this device yet: shown with a name and marked as such, never loading.
        val named = r.copy(name = r.name.ifBlank { "A server" })
        return ServerView(named, prev ?: vaultFor(named.config()))
            .also { it.access = Access.NoPlace; it.loading = false }
    }

    private fun access(v: ServerView): ServerAccess = ServerAccess(v.vault, keyring)

    /** The shared access object for [v], made once and kept until the server list drops it. */
    private fun accessFor(v: ServerView): ServerAccess =
        accessOf.getOrPut(v.conn.id) {
            access(v).also { it.awaitAccount = { awaitingAccount(v.vault) } }
        }

    /** Whether [vault] must wait for an account before it can open. */
    private fun awaitingAccount(vault: ServerVault): Boolean {
        val entryId = vault.config.id
        if (memberNotReady(entryId)) return true
        val k = keyring
        // An id-only keyring with a link holds back an entry with this exact address, compared
        // ignoring case.
        if (k != null && k.idOnly && link != null && vault.config.email.equals("vault@librevault.invalid", true)) {
            return true
        }
        // Refused once: noted so that a later retry can be told apart.
        if (linkAnswered && entryId !in retried) {
            refusedOnce.add(entryId)
            return true
        }
        return false
    }

    /** Does a link server still making its member vault cover this entry? */
    private fun memberNotReady(entryId: String): Boolean {
        // An entry with no server id is never held back here.
        val sid = keyring?.server(entryId)?.sid ?: return false
        return linkServers.any { it.serverId == sid && isMemberVault(it) && it.memberVault != "ready" }
    }

    fun beingMade(v: ServerView): Boolean = memberNotReady(v.conn.id)

    /** Bring open each member entry a link server reports ready. */
    private fun reopenMembers(list: List<VaultLinkServer>) {
        val k = keyring ?: return
        for (member in list) {
            if (!isMemberVault(member)) { continue }
            // put returns the state from the previous pass. It is recorded before the ready check,
            // so a member that goes from not ready to ready is caught exactly once.
            val prevSeen = memberStateSeen.put(member.id, member.memberVault)
            if (member.memberVault != "ready") { continue }
            for (entry in entriesOf(k, member)) {
                val view = serverView(entry.id) ?: continue
                if (view.access is Access.Opened || view.access is Access.Fixed) {
                    startedVaults.remove(entry.id)
                    continue
                }
                val loginFailed = view.access is Access.Problem
                val awaitingAccount = view.access is Access.WaitingForAccount
                val stuckBehindLock = entry.id in startedVaults || loginFailed || awaitingAccount
                // Was already ready last time and nothing is stuck, so there is nothing to retry.
                if (prevSeen == "ready" && !stuckBehindLock) { continue }
                val now = mono()
                // Already ready before: try again at most every 20 seconds.
                if (prevSeen == "ready") {
                    // With no earlier try, the default of Long.MIN_VALUE / 2 makes the difference
                    // huge without overflowing, so the first retry is never held back.
                    if (now - (startedTriedAt[entry.id] ?: (Long.MIN_VALUE / 2)) < 20_000L) { continue }
                }
                startedTriedAt[entry.id] = now
                // The refused and retried marks are cleared, so the open below is judged afresh.
                retried.remove(entry.id)
                refusedOnce.remove(entry.id)
                refreshNow(view)
                if (view.access is Access.Opened) {
                    // remove is true only if this entry was waiting to start, so the activity line
                    // is added once per vault.
                    if (startedVaults.remove(entry.id)) {
                        activity.add("Made ${member.name}'s vault")
                    }
                } else if (stuckBehindLock) {
                    KeyLog.info("vault ${entry.id}: made by the server but not open yet " +
                        "(${view.access?.let { it::class.simpleName }}), trying again by itself")
                }
            }
        }
    }

    private fun retryRefused(ids: Set<String>) {
        for (id in ids) {
            refusedOnce.remove(id)
            retried.add(id)
            serverView(id)?.let { refresh(it) }
        }
    }

    /** Re-open one server against its own connection. */
    fun refresh(v: ServerView) {
        io { refreshNow(v) }
    }

    /** Every 15 s on screen; off screen every 2 minutes, only where the platform keeps fresh off screen. */
    fun freshTick() {
        // Off screen on a platform that does not keep fresh, nothing is pulled.
        val floor = if (screenOn) 15_000L
            else if (platform.keepsFreshOffScreen) 120_000L else return
        freshen(floor)
    }

    /** Re-pull every open server, at most once per [atLeastMs] each. Never opens anything that is shut. */
    fun freshen(atLeastMs: Long) {
        // A busy flag rather than a mutex: a tick that finds one already running has nothing to add
        // and must not stack behind it either.
        if (!freshGate.compareAndSet(false, true)) return
        quiet {
            // The gate is released even when a pull throws, so later ticks are not locked out.
            try { freshenNow(atLeastMs) } finally { freshGate.set(false) }
        }
    }

    private fun freshenNow(atLeastMs: Long) {
        servers.toList().forEach { v ->
            if (!servers.contains(v)) return@forEach              // removed meanwhile
            if (v.access !is Access.Opened) return@forEach
            if (v.loading) return@forEach                          // the main sync is already on it
            // The server whose item is open for editing is not pulled under the editor.
            if ((screen as? Screen.EditItem)?.id == v.conn.id) return@forEach
            val id = v.conn.id
            // Each failure doubles the wait for that server, up to five minutes.
            val fails = freshFails[id] ?: 0
            // Backoff from the failure count: 1 fail waits 30 s, 2 wait 60 s, 3 wait 120 s, 4 wait
            // 240 s, and from 5 on the 300 s cap applies. The shift is held to 8 so it never grows
            // past 15_000 shl 8, and maxOf keeps the wait at least [atLeastMs].
            val due = if (fails == 0) atLeastMs else maxOf(atLeastMs, minOf(300_000L, 15_000L shl minOf(fails, 8)))
            val last = freshAt[id]
            if (last != null && mono() - last < due) return@forEach
            // The attempt time is stamped before the pull, so a failing pull also waits out its
            // backoff.
            freshAt[id] = mono()
            val changed = try { v.vault.pullIfChanged().also { freshFails.remove(id) } }
                catch (e: Exception) { freshFails[id] = fails + 1; false }
            v.offline = v.vault.offline
            if (changed) { v.access?.let { apply(v, it) }
                v.waiting = v.vault.waiting
                v.folderTick++
                sharing.changedElsewhere(v) }
        }
    }

    private fun refreshNow(v: ServerView) {
        // Marked loading first, so freshenNow leaves this server alone while it opens.
        v.loading = true
        apply(v, accessFor(v).openFromConnector())
        checkCopyNow(v)
        onRefreshed?.invoke(v)
    }
}
