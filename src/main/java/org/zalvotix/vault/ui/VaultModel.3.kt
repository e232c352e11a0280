package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.ConnectorBackup
import org.zalvotix.vault.core.DeviceRow
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.HostKeyScan
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.JoinRequest
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.LvaultKind
import org.zalvotix.vault.core.PinnedHttp
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.SshExec
import org.zalvotix.vault.core.SshjExec
import org.zalvotix.vault.core.TcpTransport
import org.zalvotix.vault.core.UrlHttp
import org.zalvotix.vault.core.WeeklyCopy
import org.zalvotix.vault.core.WeeklyResult

/**
 * Holds the Compose state behind the vault screens. The default timeoutMs is 600,000 ms (10
 * minutes), and warnMs is 100 ms later.
 */
class VaultModel(
    val platform: VaultPlatform,
    private val http: Http = UrlHttp(),
    /** When set, background work runs on the calling thread instead of a new one. */
    val inline: Boolean = false,
    private val timeoutMs: Int = 10 * 60 * 1000,
    private val warnMs: Int = 10 * 60 * 1000 + 100,
    private val sshFor: (BackupLogin) -> SshExec = { SshjExec(it) },
    /** Builds an https client pinned to the backup's registered cert. */
    private val httpFor: (BackupLogin) -> Http = { PinnedHttp(it.certSha256) },
    private val port: Int = 47190,
    private val transportFor: (String, Int) -> TcpTransport =
        { host, port -> TcpTransport(host, port) },
    /** What to call this device in a pairing request. */
    val deviceName: String = "This device",
    /** Pinned client with short timeouts. */
    private val quickHttpFor: (BackupLogin) -> Http = {
        PinnedHttp(it.certSha256, conservative = true, connectTimeoutMs = 3000, readTimeoutMs = 3000)
    },
    private val hostKeys: (String, Int) -> String = HostKeyScan::scan,
    private val link: ZalvoTixLink? = null,
    /** Monotonic clock, in milliseconds. */
    private val mono: () -> Long = { System.nanoTime() / 1_000_000 },
    /** Wall clock, for timestamps that leave this device. */
    private val wall: () -> Long = { System.currentTimeMillis() },
    private val linkHttp: Http = if (http is UrlHttp) UrlHttp(3000, 4000) else http,
    private val placeSource: PlaceSource = noPlaceSource,
    private val callback: ((String) -> Unit)? = null,
    typeVaultPassword: Boolean = false,
) {

    class PeerView(val id: String, val name: String, val state: String)

    var backup: ConnectorBackup? = null

    private var mainPw: String? = null

    val siteIcons: SiteIcons by lazy { SiteIcons(platform) }

    private val connectorStore = FileConnectorStore(platform.dataDir)

    // Any name containing "phone", "android" or "fold", in any case, gives "this phone"; for
    // example "Pixel Fold" does, while the default "This device" gives "this computer".
    val deviceWord: String
        get() = if (!deviceName.contains("phone", ignoreCase = true) &&
            !deviceName.contains("android", ignoreCase = true) &&
            !deviceName.contains("fold", ignoreCase = true)
        ) "this computer" else "this phone"

    var screen: Screen by mutableStateOf(Screen.Locked)

    var keyring: Keyring? by mutableStateOf(null)

    val servers: SnapshotStateList<ServerView> = mutableStateListOf()

    var busy: Boolean by mutableStateOf(false)

    var notice: String? by mutableStateOf(null)

    val sharing: SharingModel by lazy { SharingModel(this) }

    var start: Start by mutableStateOf(Start.Home)

    var formName: String by mutableStateOf("")

    var formAddress: String by mutableStateOf("")

    var pendingCreate: Boolean by mutableStateOf(false)
        private set

    var lockedError: String? by mutableStateOf(null)

    var connectorDamaged: Boolean by mutableStateOf(false)

    // Reads the connector store on every access.
    val hasConnectorFile: Boolean
        get() = connectorStore.read() != null

    var changeView: ChangeView by mutableStateOf(ChangeView.None)

    val changeStates: SnapshotStateMap<String, ChangeState> = mutableStateMapOf()

    var changeLine: String? by mutableStateOf(null)

    var copiesMessage: String? by mutableStateOf(null)

    private val loginBook = LoginBook(platform.dataDir)

    var backupName: String? by mutableStateOf(null)

    /** The saved backup name, else the first non-blank one a vault's copy endpoint knows. */
    val backupLabel: String
        get() = backupName
            ?: servers.firstNotNullOfOrNull { server ->
                server.conn.vaultCopy?.backupName?.takeIf { it.isNotBlank() }
            }
            ?: "your backup server"

    private val backupNameFile: File
        get() = File(platform.dataDir, "backup-name.txt")

    var backupAt: Long by mutableStateOf(0L)

    private val backupAtFile: File
        get() = File(platform.dataDir, "backup-last.txt")

    private fun markBackup() {
        backupAt = System.currentTimeMillis()
        // A failed write is ignored, so the time shown in memory can be newer than the one saved
        // to disk.
        runCatching { PrivateFiles.atomic(backupAtFile, backupAt.toString()) }
    }

    var weeklyOn: Boolean by mutableStateOf(false)
        private set

    var weeklyLast: WeeklyResult? by mutableStateOf(null)
        private set

    var weeklyBusy: Boolean by mutableStateOf(false)
        private set

    private var weeklyCheckedAt: Long = 0L

    private val weeklyRunning = AtomicBoolean(false)

    fun setWeekly(on: Boolean) {
        weeklyOn = on
        putSetting("weeklycopy", if (on) "on" else "off")
        if (on) weeklyTick(force = false, now = true)
    }

    fun copyNow() = weeklyTick(force = true, now = true)

    /** now skips the three-hour throttle; force skips the on-switch and the due check. */
    fun weeklyTick(force: Boolean = false, now: Boolean = false) {
        // Copies need both an open keyring and the main password; without either, the tick does
        // nothing, not even stamp the throttle.
        keyring ?: return
        mainPw ?: return
        // The three-hour throttle (10,800,000 ms) uses the monotonic clock, so changing the wall
        // clock cannot shorten or extend it.
        if (!now && mono() - weeklyCheckedAt < 10_800_000L) return
        // The check time is stamped before the backup, on-switch and due checks, so a tick that
        // stops at any of them still waits another three hours unless now is set.
        weeklyCheckedAt = mono()
        if (loginBook.backup == null) return
        if (!force && !weeklyOn) return
        // A missing or unparseable last-good time counts as 0, so the copy is checked as due
        // against the epoch.
        if (!force && !WeeklyCopy.due(setting("weeklygood")?.toLongOrNull() ?: 0L, wall())) return
        // Only one copy runs at a time; a tick that loses this race returns without touching
        // weeklyBusy.
        if (!weeklyRunning.compareAndSet(false, true)) return

        // The finally block clears the running flag and weeklyBusy even when runWeekly throws or
        // returns early, so a failed copy never blocks later ticks.
        val work = {
            try {
                runWeekly(force)
            } finally {
                weeklyRunning.set(false)
                weeklyBusy = false
            }
        }
        weeklyBusy = true
        if (inline) work() else
            // daemon, so a running copy does not keep the process alive
            Thread(work, "librevault-weekly-copy").apply { isDaemon = true }.start()
    }

    private fun runWeekly(force: Boolean) {
        val b = loginBook.backup ?: return
        // Refuse while vaults are still loading, so a copy never leaves out the ones not yet open.
        if ((keyring?.data?.servers?.size ?: 0) > servers.size) {
            // Only a forced run records why it refused; a scheduled tick returns quietly and tries
            // again on a later tick.
            if (force) {
                val why = "Your vaults are still opening. Try again in a moment."
                val result = WeeklyResult(wall(), 0, why)
                weeklyLast = result
                putSetting("weeklylast", result.encode())
            }
            return
        }
        val outcome = WeeklyCopy.tick(
            mainPw, weeklyOn, setting("weeklygood")?.toLongOrNull() ?: 0L, wall(), force,
        ) { pw ->
            WeeklyCopy(sshFor(b), b.deviceId, lvault())
                .run(contentsFor(LvaultKind.BOTH, null), pw, wall())
        } ?: return
        weeklyLast = outcome
        putSetting("weeklylast", outcome.encode())
        // Only a checked outcome moves the last-good time forward, so an unchecked copy leaves the
        // weekly copy still due.
        if (outcome.checked) putSetting("weeklygood", outcome.atMs.toString())
    }

    var replacingBackup: Boolean by mutableStateOf(false)

    var backupPending: Boolean by mutableStateOf(false)

    var backupMessage: String? by mutableStateOf(null)

    var formLink: String by mutableStateOf("")

    var formSource: String by mutableStateOf("")

    var formDevice: String by mutableStateOf("")

    var joinCode: String? by mutableStateOf(null)

    var joinMessage: String? by mutableStateOf(null)

    val joinRequests: SnapshotStateList<JoinRequest> = mutableStateListOf()

    val peers: SnapshotStateList<PeerView> = mutableStateListOf()

    val deviceRows: SnapshotStateMap<String, List<DeviceRow>> = mutableStateMapOf()

    val deviceMessage: SnapshotStateMap<String, String> = mutableStateMapOf()

    val deviceLogin: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    var ownPublic: String by mutableStateOf("")

    val linkServers: SnapshotStateList<VaultLinkServer> = mutableStateListOf()

    var linkAnswered: Boolean by mutableStateOf(false)

    val linkFound: SnapshotStateMap<String, Found> = mutableStateMapOf()

    var moreOptions: Boolean by mutableStateOf(false)

    var typeVaultPassword: Boolean by mutableStateOf(typeVaultPassword)
}
