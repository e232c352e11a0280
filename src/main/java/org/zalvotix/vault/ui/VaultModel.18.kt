package org.zalvotix.vault.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.FileCopyStore
import org.zalvotix.vault.core.HostKeys
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.Probe
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.ServerVault

class VaultModel(
    private val platform: VaultPlatform,
    private val connectorStore: FileConnectorStore,
    private val loginBook: LoginBook = LoginBook(platform.dataDir, connectorStore),
    private val iterations: Int,
    private val autoLock: AutoLock = AutoLock(),
    /** This device's Connect link, used to list linked servers. Null skips that. */
    private val link: ZalvoTixLink? = null,
    private val copies: FileCopyStore = FileCopyStore(platform.dataDir),
    private val mono: () -> Long = { 0L },
    /** When true, linked vaults are probed on the calling thread instead of the probe pool. */
    private val inline: Boolean = false
) {

    /** The master password once the keyring is set up; null until then. */
    private var mainPw: String? = null

    val servers: SnapshotStateList<ServerView> = mutableStateListOf()            // this device's vaults (show order)
    val activity: SnapshotStateList<String> = mutableStateListOf()            // recent actions

    /** Takes the backup name the link reports and applies it to copy endpoints that have no id yet. */
    private fun learnBackupName(n: String?) {
        val name = n?.trim().orEmpty()
        val ring = keyring
        if (name.isEmpty() || backupName == null || ring == null) return
        if (name != backupName) {
            backupName = name
            runCatching { PrivateFiles.atomic(backupNameFile, name) }
        }
        for (s in ring.servers.toList()) {
            // Skip servers where every copy with a blank id already has this name.
            if (!s.copies.any { it.id.isBlank() && it.backupName != name }) continue
            ring.setCopies(s.id, s.copies.map {
                // Copies that already have an id keep their own backup name.
                if (it.id.isBlank()) it.copy(backupName = name) else it
            })
            // The view's vault holds its own standby list — refresh it with the new name.
            servers.firstOrNull { it.conn.id == s.id }?.let {
                it.vault.standbys = ring.server(s.id)?.standbysForAccount().orEmpty()
                reloadConn(it)
            }
        }
    }
    private var backupNameAt = 0L
    // Starts far below zero so the first ten-minute check passes, and half of Long.MIN_VALUE keeps
    // the subtraction from overflowing.
    private var reportKeyAt = Long.MIN_VALUE / 2
    private val reportedKeyFile: File
        get() = File(platform.dataDir, "backup-key-reported.txt")

    /** Report this device's backup public key to the link — once per device id, at most
     *  every ten minutes; a link that has none is asked again after a day. */
    private fun reportBackupKey(l: ZalvoTixLink) {
        val book = loginBook
        val key = book.backup ?: return
        val done = runCatching { reportedKeyFile.readText().trim() }.getOrNull()
        if (done == key.deviceId) return
        if (mono() - reportKeyAt < 600_000L) return; reportKeyAt = mono()
        // A thrown error counts as a failed report: nothing is recorded, and the key is sent again
        // after ten minutes.
        val err = try { l.reportOwnKey(key.publicKey) } catch (e: Exception) { "no answer" }
        if (err == null) runCatching { PrivateFiles.atomic(reportedKeyFile, key.deviceId) }
        else if (err == "no-link") reportKeyAt = mono() + 85_800_000L
    }

    private fun refreshBackupName(l: ZalvoTixLink) {
        // At most once a day; a missing offer retries after ten minutes.
        if (backupName == null || mono() - backupNameAt < 86_400_000L) return
        backupNameAt = mono()
        val offer = try { l.backupOffer() } catch (e: Exception) { null }
        // Back-dates the last check so the daily gap ends after 86,400,000 − 85,800,000 = 600,000
        // ms, ten minutes.
        if (offer == null || offer.link == null) { backupNameAt = mono() - 85_800_000L; return }
        learnBackupName(offer.name)
    }

    private val linkServers = mutableStateListOf<VaultLinkServer>()
    private val linkFound: SnapshotStateMap<String, Found> = mutableStateMapOf()
    private val accessOf: HashMap<String, ServerAccess> = HashMap()
    private val startedVaults = HashSet<String>()
    private val justMade = HashSet<String>()
    private val probePool: ExecutorService = Executors.newCachedThreadPool()
    // Written from probe threads.
    private val probing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val probedAt = HashMap<String, Long>()

    /** Replaces [v] with a server made for the linked server [s]. */
    private fun addMade(
        v: ServerView,
        password: String,
        s: VaultLinkServer,
        replacing: ConnServer? = null,
        opened: Boolean = true
    ) {
        val ring = keyring ?: return
        val server = ConnServer(
            v.conn.id, v.conn.name, v.conn.addresses, v.conn.email, password,
            linkId = s.id,
            cert = v.conn.cert,
            sid = s.serverId?.takeUnless { it.isBlank() } ?: replacing?.sid
        )
        // The old view is removed first so the list never holds two views with the same id.
        servers.removeAll { it.conn.id == v.conn.id }
        if (isMemberVault(s)) justMade.add(s.id)
        ring.put(server)
        val view = ServerView(server, v.vault)
        servers.add(view)
        saveOrder()
        // Cleared so access for the new server is worked out again.
        accessOf.remove(server.id)
        // A vault not yet opened skips the key moves and host-key pinning below.
        if (!opened) {
            startedVaults.add(server.id)
            apply(view, Access.WaitingForAccount)
            return
        }
        apply(view, Access.Opened(false, null))
        moveWaitingKeys(view)
        moveNoVaultKeys(view, s.id)
        val keys = HostKeys.normalise(s.hostKeys)
        if (keys.isNotEmpty()) {
            loginBook.pinned[server.id] = LoginBook.Pinned(s.port, s.user, keys)
            val pw = mainPw
            // Pinned keys are saved only once a master password exists.
            if (pw != null) loginBook.save(pw)
        }
        activity.add("Made ${s.name}'s vault")
    }

    fun setUpKey(main: String) {
        io {
            // Calling this again once a keyring exists does nothing.
            if (keyring != null) return@io
            val ring = Keyring.create(connectorStore, main, iterations)
            mainPw = main
            keyring = ring
            setUpDevices(ring, main)
            autoLock.touch()
            screen = Screen.Home
            val l = link
            if (l != null) {
                val list = try { l.servers() } catch (e: Exception) { null }
                // The list is replaced only when it changed, so the UI is not redrawn for nothing;
                // a failed fetch keeps the old list.
                if (list != null && list != linkServers.toList()) {
                    linkServers.clear()
                    linkServers.addAll(list)
                }
            }
            probeLinked()
            autoSetUp()
            offerRecoveryKey()
        }
    }

    fun loadLinkServers() {
        refreshLinks()
    }

    private fun isMemberVault(s: VaultLinkServer): Boolean = s.memberVault.isNotEmpty()

    // The .invalid top-level domain is reserved and never resolves.
    private fun emailFor(s: VaultLinkServer): String = s.vaultEmail.ifBlank { "vault@librevault.invalid" }

    private fun accountFor(s: VaultLinkServer): String? =
        s.vaultEmail.ifBlank { s.accountEmail }.trim().lowercase(Locale.ROOT).ifBlank { null }

    private fun keptTitle(s: VaultLinkServer): String {
        val memberVault = isMemberVault(s)
        val name = s.name
        return if (memberVault) "My vault on $name" else name
    }

    fun linkTitle(s: VaultLinkServer): String {
        // The count includes s itself, so more than one means another linked server has the same
        // name, ignoring case.
        if (isMemberVault(s) && linkServers.count { it.name.equals(s.name, ignoreCase = true) } > 1) {
            return "${s.name} \u00b7 Personal"
        }
        return s.name
    }

    /** "Personal" when another vault shares this personal vault's name. */
    fun nameTag(v: ServerView): String? =
        if (v.personal && servers.any { it !== v && it.name.equals(v.name, ignoreCase = true) }) "Personal"
        else null

    fun fullName(v: ServerView): String = nameTag(v)?.let { "${v.name} \u00b7 $it" } ?: v.name

    private fun vaultAddress(s: VaultLinkServer): String? = s.vaultUrl.ifBlank { null }?.let { normalise(it) }

    /** Probes linked servers with a vault address whose state isn't settled yet. Pool probes
     *  get 1.5 s; results arriving later are applied on the UI thread. */
    private fun probeLinked() {
        class Ask(val s: VaultLinkServer, val vault: ServerVault, val member: Boolean)

        fun found(ask: Ask, probe: Probe): Found =
            if (ask.member) {
                if (probe == Probe.UNREACHABLE) Found.NO_ANSWER
                else if (ask.s.memberVault == "ready") Found.VAULT else Found.NONE
            } else when (probe) {
                Probe.FOUND -> Found.VAULT
                Probe.NO_VAULT -> Found.NONE
                Probe.UNREACHABLE -> Found.NO_ANSWER
            }

        val now = mono()
        val asks = linkServers.toList().mapNotNull { server ->
            val address = vaultAddress(server) ?: return@mapNotNull null
            val known = linkFound[server.id]
            // VAULT and NONE are final; a server with no result yet or NO_ANSWER is probed again.
            if (known == Found.VAULT || known == Found.NONE) return@mapNotNull null
            if (!inline) {
                if (server.id in probing) return@mapNotNull null
                val at = probedAt[server.id]
                if (at != null && now - at < 30_000L) return@mapNotNull null
            }
            val vault = vaultFor(
                ServerConfig(server.id, server.name, address, emailFor(server), certSha256 = server.vaultCertSha256)
            )
            Ask(server, vault, isMemberVault(server))
        }
        // Inline probes run one after another, with no 30 s gap and no in-flight check.
        if (inline) {
            for (ask in asks) linkFound[ask.s.id] = found(ask, ask.vault.probe())
            return
        }
        val pending = asks.map { ask ->
            probing.add(ask.s.id)
            probedAt[ask.s.id] = now
            val late = AtomicBoolean(false)
            val future = probePool.submit(Callable {
                val result = try {
                    found(ask, ask.vault.probe())
                } catch (e: Exception) {
                    Found.NO_ANSWER
                } finally {
                    // Cleared even when the probe throws, so the server can be probed again after
                    // the 30 s gap.
                    probing.remove(ask.s.id)
                }
                // Only a probe whose caller has stopped waiting applies its own result, so each
                // result is written once.
                if (late.get()) {
                    later {
                        // Skip the result if the server has left the linked list meanwhile, or if
                        // the result changes nothing.
                        if (linkServers.any { it.id == ask.s.id } && linkFound[ask.s.id] != result) {
                            linkFound[ask.s.id] = result
                            if (result != Found.NO_ANSWER) runCatching { autoSetUp() }
                        }
                    }
                }
                result
            })
            Triple(ask, late, future)
        }
        // One deadline is shared by every probe, so the whole batch waits at most 1.5 s, not 1.5 s
        // per server.
        val deadline = now + 1_500L
        for ((ask, late, future) in pending) {
            val result: Found? = try {
                // Later futures get only the time left; once it has passed, the wait is zero and
                // just checks whether the probe has finished.
                future.get((deadline - mono()).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // From here on, a probe that finishes posts its result through later instead.
                late.set(true)
                // The probe may have finished after the timeout but before late was set, so it
                // never posted through later; read its result here so it is not lost.
                if (future.isDone) runCatching { future.get() }.getOrNull() else null
            } catch (e: Exception) {
                Found.NO_ANSWER
            }
            if (result != null) linkFound[ask.s.id] = result
        }
    }

    /** Linked servers with a vault address that no configured vault covers yet. */
    val linkReady: List<VaultLinkServer>
        get() = linkServers.filter { server ->
            val address = vaultAddress(server) ?: return@filter false
            // A linked server counts as covered if a vault holds its address or is already tied to
            // its id.
            servers.none { view -> address in view.conn.addresses || view.linkId == server.id }
        }
}
