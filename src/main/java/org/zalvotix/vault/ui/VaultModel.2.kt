package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.BackupLink
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.DeviceNames
import org.zalvotix.vault.core.DeviceRow
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.FileCopyStore
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.JoinRequest
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.PinnedHttp
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.SshExec
import org.zalvotix.vault.core.SyncTransport
import org.zalvotix.vault.core.WeeklyResult
import java.io.File
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the app's state. Everything platform-specific arrives through the constructor's parameters.
 *
 * @property platform The storage directory and the services that differ between platforms.
 * @property iterations The KDF cost for the books kept in the data directory.
 * @property mono Monotonic clock, used by the control gate and the auto-lock.
 * @property wall Wall clock, used by the auto-lock.
 */
class VaultModel(
    private val platform: VaultPlatform,
    private val http: Http,
    private val inline: Boolean,
    private val iterations: Int,
    private val accountIterations: Int,
    private val sshFor: (BackupLogin) -> SshExec,
    private val pairHttp: (BackupLink) -> Http,
    private val syncPort: Int,
    private val transportFor: (String, Int) -> SyncTransport,
    private val deviceName: String,
    private val copyHttp: (CopyEndpoint) -> Http,
    private val scanHostKeys: (String, Int) -> List<String>,
    private val link: ZalvoTixLink?,
    private val mono: () -> Long,
    private val wall: () -> Long,
    private val probeHttp: Http,
    private val vpnPlaces: PlaceSource,
    private val background: ((() -> Unit) -> Unit)?,
    private val autoRecoveryKey: Boolean,
) {
    private val siteIcons by lazy { SiteIcons(platform::fetchSiteIcon) }

    /**
     * One thread, so queued work runs one task at a time in submission order.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "librevault-io").apply { isDaemon = true }   // daemon: never blocks app exit
    }

    private val connectorStore = FileConnectorStore(File(platform.dataDir, "connector.lvconn"))

    private val copies = FileCopyStore(File(platform.dataDir, "copies"))

    private var screen by mutableStateOf<Screen>(Screen.Locked)

    private var keyring by mutableStateOf<VaultSession?>(null)

    private val servers = mutableStateListOf<ServerView>()
    private var busy by mutableStateOf(false)
    private var notice by mutableStateOf<String?>(null)

    /**
     * Lazy, so the model is handed over on first use rather than while its fields are still being
     * set.
     */
    private val sharing: SharingModel by lazy { SharingModel(this) }

    private var start by mutableStateOf<Start>(Start.Form)
    private var formName by mutableStateOf("")
    private var formAddress by mutableStateOf("")
    private var pendingCreate by mutableStateOf(false)
    private var lockedError by mutableStateOf<String?>(null)

    // The vault opened, but the connector did not write.
    private var connectorDamaged by mutableStateOf(false)

    private var changeView by mutableStateOf(ChangeView.PRE)
    private val changeStates = mutableStateMapOf<String, ChangeState>()
    private var changeLine by mutableStateOf<String?>(null)
    private var copiesMessage by mutableStateOf<String?>(null)
    /**
     * These books share the data-directory KDF cost; the PIN uses pinIterations instead.
     */
    private val loginBook = LoginBook(File(platform.dataDir, "logins.lvlogins"), iterations)
    private val placesBook =
        org.zalvotix.vault.core.PlacesBook(File(platform.dataDir, "places.lvplaces"), iterations)
    private val peerBook =
        org.zalvotix.vault.core.PeerBook(File(platform.dataDir, "devices.lvpeers"), iterations)
    private val deviceNames = DeviceNames(File(platform.dataDir, "device-names.txt"))
    private var backupName by mutableStateOf<String?>(null)
    // Far in the past: not read yet.
    private var backupNameAt = Long.MIN_VALUE / 2
    private var backupAt by mutableStateOf(0L)

    /**
     * Anything but "off", including no saved value, leaves the weekly copy on.
     */
    private var weeklyOn by mutableStateOf(setting("weeklycopy") != "off")
    private var weeklyLast by mutableStateOf(WeeklyResult.decode(setting("weeklylast")))
    private var weeklyBusy by mutableStateOf(false)
    // Far in the past: not checked yet.
    private var weeklyCheckedAt = Long.MIN_VALUE / 2
    private val weeklyRunning = java.util.concurrent.atomic.AtomicBoolean(false)
    private var replacingBackup by mutableStateOf(false)
    private var backupPending by mutableStateOf(false)
    private var backupMessage by mutableStateOf<String?>(null)
    private var formLink by mutableStateOf("")
    private var formSource by mutableStateOf("")
    private var formDevice by mutableStateOf("")
    private var joinCode by mutableStateOf<JoinCode?>(null)
    private var joinMessage by mutableStateOf<String?>(null)
    private val joinRequests = mutableStateListOf<JoinRequest>()
    private val peers = mutableStateListOf<PeerView>()
    /**
     * A plain map, not Compose state, so changes here never trigger recomposition by themselves.
     */
    private val syncState = HashMap<String, String>()
    private val deviceRows = mutableStateMapOf<String, List<DeviceRow>>()
    private val deviceMessage = mutableStateMapOf<String, String>()
    private val deviceLogin = mutableStateMapOf<String, Boolean>()
    private var ownPublic by mutableStateOf("")
    private val linkServers = mutableStateListOf<VaultLinkServer>()
    private var linkAnswered by mutableStateOf(false)
    private val linkFound = mutableStateMapOf<String, Found>()
    private var moreOptions by mutableStateOf(false)
    private var typeVaultPassword by mutableStateOf(false)
    private var controlAsk by mutableStateOf<Party?>(null)
    private var editionAsk by mutableStateOf<Party?>(null)
    private var neverList by mutableStateOf<List<String>>(emptyList())
    private var allowedApps by mutableStateOf<List<String>>(emptyList())
    private var unlockWhy by mutableStateOf<String?>(null)
    private var focusUnlock by mutableStateOf(0)
    private val activity = mutableStateListOf<String>()

    /**
     * Volatile because it may be written and read from threads other than the one that created the
     * model.
     */
    @Volatile
    private var screenOn = true

    private val gate = ControlGate(mono)
    /**
     * A saved choice wins over the platform default.
     */
    private val autoLock = AutoLock(mono, wall, savedMinutes() ?: platform.defaultAutoLockMinutes)
    private var autoLockMinutes by mutableStateOf(autoLock.minutes)
    private var lockedNotice by mutableStateOf<String?>(null)
    /**
     * A saved "1" turns this on and any other saved value turns it off; the platform default
     * applies only when nothing is saved.
     */
    private var pinAskAfterRestart by mutableStateOf(
        (setting("pinrestart") ?: if (platform.pinAskAfterRestartByDefault) "1" else "0") == "1"
    )
    // Low costs are kept as given; otherwise the PIN uses its own fixed cost.
    private val pinIterations = if (iterations < 100000) iterations else 1000000
    private var pinOn by mutableStateOf(false)
    private var pinError by mutableStateOf<String?>(null)

    /**
     * Init blocks run in file order, so this sees pinAskAfterRestart and pinIterations already
     * set.
     */
    init {
        // The PIN is asked for again after a restart, so the saved one goes.
        if (pinAskAfterRestart) {
            // A failed delete does not stop construction; pinOn then shows whatever readPin still
            // finds.
            runCatching { pinFile.delete() }
        }
        pinOn = readPin() != null
    }

    private var passOn by mutableStateOf(false)

    init {
        passOn = passFile.isFile
    }

    private var passOffer by mutableStateOf(false)
    private var passError by mutableStateOf<String?>(null)
    private val firstRunning = AtomicBoolean(false)
    /**
     * Lazy for the same reason as sharing: it receives this model only once first used.
     */
    private val machines by lazy { MachineDesk(this) }
    private val nameBooks = ConcurrentHashMap<String, FileNameBook>()
    private val cliGrants = CliGrants()
    private val cliAskLock = Any()

    init {
        // Replaces the Locked start value: with no connector file there is nothing to unlock, so
        // the model opens on Home.
        screen = if (hasConnectorFile) Screen.Locked else Screen.Home
    }

    private var openType by mutableStateOf<String?>(null)
    private var openFolder by mutableStateOf<String?>(null)
    private var searchOpen by mutableStateOf(false)
    private var searchQuery by mutableStateOf("")
    private val healTried = HashMap<String, Long>()
    private val repickTried = HashMap<String, Long>()
    private var idOnly by mutableStateOf(false)
    private var canGoBack by mutableStateOf(false)
    private var moveNote by mutableStateOf<String?>(null)

    // A saved id is reused when it looks like a UUID; otherwise a new one is made and saved.
    private val deviceId: String by lazy {
        val file = File(platform.dataDir, "device-id.txt")
        // Trimming drops the newline written below; only 36 lowercase hex digits or hyphens pass,
        // so an uppercase saved id is replaced.
        runCatching { file.readText().trim() }.getOrNull()
            ?.takeIf { Regex("[0-9a-f-]{36}").matches(it) }
            ?: UUID.randomUUID().toString().also { id ->
                runCatching { PrivateFiles.atomic(file, id + "\n") }
            }
    }

    private var pinnedHttp: (String) -> Http = { PinnedHttp(it, trustSystem = false) }

    private var notHere by mutableStateOf(0)
    private val accessOf = HashMap<String, ServerAccess>()
    private val memberStateSeen = HashMap<String, String>()
    private val startedVaults = HashSet<String>()
    private val startedTriedAt = HashMap<String, Long>()
    private val refusedOnce = HashSet<String>()
}
