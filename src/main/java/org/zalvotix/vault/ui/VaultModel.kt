package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlin.text.Charsets
import org.zalvotix.admin.ssh.KeyComment
import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.admin.web.WebMatch
import org.zalvotix.vault.core.ACCOUNT_ITERATIONS
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.AccountSwitch
import org.zalvotix.vault.core.AppSeen
import org.zalvotix.vault.core.BackupLink
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.BackupPairing
import org.zalvotix.vault.core.BitwardenExport
import org.zalvotix.vault.core.BitwardenImport
import org.zalvotix.vault.core.ChangeAll
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.ConnectorBackup
import org.zalvotix.vault.core.ConnectorData
import org.zalvotix.vault.core.ConnectorFile
import org.zalvotix.vault.core.ConnectorOpen
import org.zalvotix.vault.core.ConnectorProblem
import org.zalvotix.vault.core.CopyCheck
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.CopyHealth
import org.zalvotix.vault.core.CopyLine
import org.zalvotix.vault.core.CopyStatusResult
import org.zalvotix.vault.core.CopyTone
import org.zalvotix.vault.core.DeviceKey
import org.zalvotix.vault.core.DeviceKeys
import org.zalvotix.vault.core.DeviceNames
import org.zalvotix.vault.core.DeviceRow
import org.zalvotix.vault.core.Directory
import org.zalvotix.vault.core.EntryPick
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.FileCopyStore
import org.zalvotix.vault.core.GoneWatch
import org.zalvotix.vault.core.HostKeyMismatch
import org.zalvotix.vault.core.HostKeyScan
import org.zalvotix.vault.core.HostKeys
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.ImportResult
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.JoinRequest
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.KeptAnswer
import org.zalvotix.vault.core.KeptCarrier
import org.zalvotix.vault.core.KeptOutcome
import org.zalvotix.vault.core.KeyLog
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.KeyringKeeper
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.LinkPick
import org.zalvotix.vault.core.ListedVault
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.Lvault
import org.zalvotix.vault.core.LvaultContents
import org.zalvotix.vault.core.LvaultKdf
import org.zalvotix.vault.core.LvaultKind
import org.zalvotix.vault.core.LvaultOpen
import org.zalvotix.vault.core.Move
import org.zalvotix.vault.core.OnePass
import org.zalvotix.vault.core.Open
import org.zalvotix.vault.core.Passwords
import org.zalvotix.vault.core.PeerBook
import org.zalvotix.vault.core.PinnedHttp
import org.zalvotix.vault.core.PlacesBook
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.Probe
import org.zalvotix.vault.core.PullResult
import org.zalvotix.vault.core.Readiness
import org.zalvotix.vault.core.Recovery
import org.zalvotix.vault.core.Removal
import org.zalvotix.vault.core.Saved
import org.zalvotix.vault.core.SavedCopy
import org.zalvotix.vault.core.SavedServer
import org.zalvotix.vault.core.Sealed
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.ServerConfig
import org.zalvotix.vault.core.ServerDevices
import org.zalvotix.vault.core.ServerRefused
import org.zalvotix.vault.core.ServerVault
import org.zalvotix.vault.core.SidTeacher
import org.zalvotix.vault.core.SshConnectorBackup
import org.zalvotix.vault.core.SshExec
import org.zalvotix.vault.core.SshjExec
import org.zalvotix.vault.core.SyncClient
import org.zalvotix.vault.core.SyncHost
import org.zalvotix.vault.core.SyncOutcome
import org.zalvotix.vault.core.SyncPeer
import org.zalvotix.vault.core.SyncProof
import org.zalvotix.vault.core.SyncTransport
import org.zalvotix.vault.core.SystemNames
import org.zalvotix.vault.core.TcpSyncServer
import org.zalvotix.vault.core.TcpTransport
import org.zalvotix.vault.core.Tidy
import org.zalvotix.vault.core.TidyContext
import org.zalvotix.vault.core.UrlHttp
import org.zalvotix.vault.core.VaultCopyClient
import org.zalvotix.vault.core.VaultItem
import org.zalvotix.vault.core.VaultMaking
import org.zalvotix.vault.core.WeeklyCopy
import org.zalvotix.vault.core.WeeklyResult
import org.zalvotix.vault.core.newest
import org.zalvotix.vault.core.onSamePrivateNetwork
import org.zalvotix.vault.core.syncAll

/**
 * The vault app model: per-server state, the workflows and what the UI renders.
 */
class VaultModel(
    val platform: VaultPlatform,
    /** HTTP client the model talks to the servers with. */
    private val http: Http = UrlHttp(),
    /** When set, background work runs on the calling thread instead of a new one. */
    val inline: Boolean = false,
    /** PBKDF2 iterations for the server password. */
    private val iterations: Int = 600_000,
    /** Iterations for the accounts it makes on a server; the probe knows them by [ACCOUNT_ITERATIONS]. */
    private val accountIterations: Int = ACCOUNT_ITERATIONS,
    /** SSH client factory, one per backup login. */
    private val sshFor: (BackupLogin) -> SshExec = { SshjExec(it) },
    /** HTTP client factory, one per backup link. */
    private val pairHttp: (BackupLink) -> Http = { PinnedHttp(it.hostKey) },
    /** Port to listen on for the LAN exchange. */
    private val syncPort: Int = 47190,
    /** Opens the sync transport for a server on a port. */
    private val transportFor: (serverId: String, port: Int) -> SyncTransport = { host, port -> TcpTransport(host, port) },
    /** Name this device announces. */
    val deviceName: String = "This device",
    /** HTTP client factory for each copy destination. */
    private val copyHttp: (CopyEndpoint) -> Http = { PinnedHttp(it.certSha256) },
    /** Lists the host keys a host offers on a port. */
    private val scanHostKeys: (host: String, port: Int) -> List<String> = { host, port -> HostKeyScan.scan(host, port) },
    /** Link to the installed ZalvoTix editions. */
    libreAuthLink: ZalvoTixLink? = null,
    /** Monotonic clock in milliseconds. */
    nowSp: () -> Long = { System.nanoTime() / 1_000_000 },
    /** Epoch clock in milliseconds. */
    private val wall: () -> Long = { System.currentTimeMillis() },
    /** Pinned client with short timeouts. */
    private val probeHttp: Http = UrlHttp(3000, 4000),
    /** Source of the places reachable through the VPN. */
    connections: PlaceSource = NoPlaceSource,
    /** Runs a task in the background. */
    private val background: ((() -> Unit) -> Unit) = { body -> Thread(body, "lptvault-bg").start() },
    /** Whether a Recovery key is offered on its own once a Keyring has none. */
    private val autoRecoveryKey: Boolean = true,
    /** Whether a ZalvoTix admin app sits beside the vault. */
    val hasAdmin: Boolean = false,
) {
    private val link: ZalvoTixLink? = libreAuthLink
    private val mono: () -> Long = nowSp
    private val vpnPlaces: PlaceSource = connections


    /** What the last keeping on one server gave, and when. */
    class KeptStatus(val state: Kept, val note: String?, val at: Long)

    /**
     * A device this Keyring keeps in step, as shown on screen.
     *
     * @property state What the last sync left it at, in words.
     */
    class PeerView(val id: String, val name: String, val state: String)

    /** A question to the user about a candidate; [answer] completes with the choice. */
    class EditionQuestion(
        val who: Candidate,
        val answer: CompletableFuture<Boolean> = CompletableFuture(),
    )

    /** Which start screen to show. */
    enum class StartState { CHECKING, OFFER, JOIN_FIRST, SET_UP }

    /** A prompt to join the server [serverName] as [email]. */
    class JoinPrompt(val serverId: String, val serverName: String, val email: String)

    /** A yes/no question put to the user; [answer] completes with the reply. */
    class ControlAsk(
        val title: String,
        val body: String,
        val answer: CompletableFuture<Boolean> = CompletableFuture(),
        /** Whether the extra [ten] choice is offered. */
        val offerTen: Boolean = false,
        val denyText: String? = null,
    ) {
        @Volatile
        var ten = false
    }
  // True once the keyring has been healed from its asides since it was opened.
  private var asidesHealed: Boolean = false

    // Test hook, left null on a real device. When set, every control question is
    // answered with it instead of being asked.
    var autoAnswer: Boolean? = null

    private var autoBackupAt = 0L

    private var autoBackupTries = 0
    private var autoPicked = false
    var backup: ConnectorBackup? = null

    /** A Keyring copy fetched from a server, not yet opened. */
    private var fetched: String? = null
    /** The server [fetched] came from. */
    private var fetchedFrom: VaultLinkServer? = null
    private var forgotReplaced = false
    /**
     * First is the address as typed (host:port); second is the other device's name, updated once
     * it approves.
     */
    private var joinHost: Pair<String, String>? = null
    private var joinSealed: String? = null
    private var joinSecret: String? = null
    private var joining: SyncClient.Joining? = null

    private var linkPick: VaultLinkServer? = null

    private var listedFor: Keyring? = null

    private var loggedList: String? = null
    private var mainPw: String? = null

    /** The sealed PIN and its wrong tries, kept in memory when the PIN is asked again after a restart. */
    private var memSeal: String? = null
    private var memTries: Int = 0

    var neverSites: NeverHere? = null

    internal var onRefreshed: ((ServerView) -> Unit)? = null

    // True once something outside the app brought it forward to ask a question.
    @Volatile
    var openedByCaller: Boolean = false
    private var pendingKey: DeviceKey? = null
    private var pendingLogin: BackupLogin? = null

    /** The sign-in choice. Null until chosen. */
    private var pendingPassword: String? = null
    private var pendingServer: ServerView? = null

    /** Writes the Recovery key offered by [offerRecoveryKey] once the person is done with it. */
    private var recoveryCommit: (() -> Unit)? = null

    /** Set once a Recovery key has been offered, so it is offered only once. */
    private var recoveryOffered = false
    private var syncHost: SyncHost? = null
  private var tcp: TcpSyncServer? = null
    val siteIcons by lazy { SiteIcons(platform::decodeImage) }

    var screen by mutableStateOf<Screen>(Screen.Locked)

    var keyring: Keyring? by mutableStateOf(null)

    val servers = mutableStateListOf<ServerView>()
    var busy by mutableStateOf(false)
    var notice by mutableStateOf<String?>(null)

    /**
     * Lazy, so the model is handed over on first use rather than while its fields are still being
     * set.
     */
    val sharing: SharingModel by lazy { SharingModel(this) }

    var start by mutableStateOf<Start>(Start.Form)
    var formName by mutableStateOf("")
    var formAddress by mutableStateOf("")
    var pendingCreate by mutableStateOf(false)
    var lockedError by mutableStateOf<String?>(null)

    // The vault opened, but the connector did not write.
    var connectorDamaged by mutableStateOf(false)

    var changeView by mutableStateOf(ChangeView.PRE)

    val changeStates: SnapshotStateMap<String, ChangeState> = mutableStateMapOf()
    var changeLine by mutableStateOf<String?>(null)
    var copiesMessage by mutableStateOf<String?>(null)
    /**
     * These books share the data-directory KDF cost; the PIN uses pinIterations instead.
     */
    private val loginBook = LoginBook(File(platform.dataDir, "logins.lvlogins"), iterations)
    val placesBook =
        org.zalvotix.vault.core.PlacesBook(File(platform.dataDir, "places.lvplaces"), iterations)
    val peerBook =
        org.zalvotix.vault.core.PeerBook(File(platform.dataDir, "devices.lvpeers"), iterations)
    private val deviceNames = DeviceNames(File(platform.dataDir, "device-names.txt"))
    var backupName by mutableStateOf<String?>(null)
    // Far in the past: not read yet.
    private var backupNameAt = Long.MIN_VALUE / 2
    var backupAt by mutableStateOf(0L)

    /**
     * Anything but "off", including no saved value, leaves the weekly copy on.
     */
    var weeklyOn by mutableStateOf(setting("weeklycopy") != "off")
    var weeklyLast by mutableStateOf(WeeklyResult.decode(setting("weeklylast")))
    var weeklyBusy by mutableStateOf(false)
    // Far in the past: not checked yet.
    private var weeklyCheckedAt = Long.MIN_VALUE / 2
    private val weeklyRunning = java.util.concurrent.atomic.AtomicBoolean(false)
    var replacingBackup by mutableStateOf(false)
    var backupPending by mutableStateOf(false)
    var backupMessage by mutableStateOf<String?>(null)
    var formLink by mutableStateOf("")
    var formSource by mutableStateOf("")
    var formDevice by mutableStateOf("")

    var joinCode: String? by mutableStateOf(null)
    var joinMessage by mutableStateOf<String?>(null)
    val joinRequests = mutableStateListOf<JoinRequest>()
    val peers = mutableStateListOf<PeerView>()
    /**
     * A plain map, not Compose state, so changes here never trigger recomposition by themselves.
     */
    private val syncState = HashMap<String, String>()
    val deviceRows = mutableStateMapOf<String, List<DeviceRow>>()
    val deviceMessage = mutableStateMapOf<String, String>()
    val deviceLogin = mutableStateMapOf<String, Boolean>()
    var ownPublic by mutableStateOf("")
    val linkServers = mutableStateListOf<VaultLinkServer>()
    var linkAnswered by mutableStateOf(false)
    val linkFound = mutableStateMapOf<String, Found>()
    var moreOptions by mutableStateOf(false)
    var typeVaultPassword by mutableStateOf(false)

    var controlAsk by mutableStateOf<ControlAsk?>(null)

    var editionAsk by mutableStateOf<EditionQuestion?>(null)
    var neverList by mutableStateOf<List<String>>(emptyList())

    var allowedApps by mutableStateOf<List<AllowedApp>>(emptyList())
        private set
    var unlockWhy by mutableStateOf<String?>(null)
    var focusUnlock by mutableStateOf(0)
    val activity = mutableStateListOf<String>()

    /**
     * Volatile because it may be written and read from threads other than the one that created the
     * model.
     */
    @Volatile
    var screenOn = true

    val gate = ControlGate(mono)
    /**
     * A saved choice wins over the platform default.
     */
    private val autoLock = AutoLock(mono, wall, savedMinutes() ?: platform.defaultAutoLockMinutes)
    var autoLockMinutes by mutableStateOf(autoLock.minutes)
    var lockedNotice by mutableStateOf<String?>(null)
    /**
     * A saved "1" turns this on and any other saved value turns it off; the platform default
     * applies only when nothing is saved.
     */
    var pinAskAfterRestart by mutableStateOf(
        (setting("pinrestart") ?: if (platform.pinAskAfterRestartByDefault) "1" else "0") == "1"
    )
    // Low costs are kept as given; otherwise the PIN uses its own fixed cost.
    private val pinIterations = if (iterations < 100000) iterations else PIN_ITERATIONS
    var pinOn by mutableStateOf(false)
    var pinError by mutableStateOf<String?>(null)

    var passOn by mutableStateOf(false)

    var passOffer by mutableStateOf(false)
    var passError by mutableStateOf<String?>(null)
    private val firstRunning = AtomicBoolean(false)
    /**
     * Lazy for the same reason as sharing: it receives this model only once first used.
     */
    internal val machines by lazy { MachineDesk(this) }
    private val nameBooks = ConcurrentHashMap<String, FileNameBook>()
    val cliGrants = CliGrants()
    private val cliAskLock = Any()

  var openType: ItemType?
    get() = openTypeState.value
    set(value) { openTypeState.value = value }

  var openFolder: String?
    get() = openFolderState.value
    set(value) { openFolderState.value = value }

  var searchOpen: Boolean
    get() = searchOpenState.value
    set(value) { searchOpenState.value = value }

  var searchQuery: String
    get() = searchQueryState.value
    set(value) { searchQueryState.value = value }
    private val healTried = HashMap<String, Long>()
    private val repickTried = HashMap<String, Long>()
  // Whether the Keyring holds only ids, and whether it can go back to the older kind.
  val idOnly: Boolean get() = idOnlyState.value
  val canGoBack: Boolean get() = canGoBackState.value
  var moveNote: String?
    get() = moveNoteState.value
    set(value) { moveNoteState.value = value }

    // A saved id is reused when it looks like a UUID; otherwise a new one is made and saved.
    val deviceId: String by lazy {
        val file = File(platform.dataDir, "device-id.txt")
        // Trimming drops the newline written below; only 36 lowercase hex digits or hyphens pass,
        // so an uppercase saved id is replaced.
        runCatching { file.readText().trim() }.getOrNull()
            ?.takeIf { Regex("[0-9a-f-]{36}").matches(it) }
            ?: UUID.randomUUID().toString().also { id ->
                runCatching { PrivateFiles.atomic(file, id + "\n") }
            }
    }

    var pinnedHttp: (String) -> Http = { PinnedHttp(it) }

    var notHere by mutableStateOf(0)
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

    /** Held while a refresh runs, so only one runs at a time. */
    private val refreshGate = AtomicBoolean(false)

    /** By server id, the time before which tidying is not tried again. */
    private val tidyAfter = HashMap<String, Long>()

    var autofillStep: AutofillStep by mutableStateOf(AutofillStep.NONE)
    val deviceManual = mutableStateMapOf<String, Boolean>()

    /** Server ids whose copy offer the user turned down. */
    var declinedNow: Set<String> by mutableStateOf(declined())

    private val autoCopyTries = HashMap<String, Int>()

    private val autoCopyAt = HashMap<String, Long>()
    private val refusedPullAt = HashMap<String, Long>()
    private val hiddenSids = HashSet<String>()
    private val goneWatch = GoneWatch()
    private val pulled = HashMap<String, PullResult>()
    private val pulledAt = HashMap<String, Long>()
    private val signedInAt = HashMap<String, Long>()

    // Why a set-up waits on each server, by id, so the same reason is logged once and a
    // different reason is logged again.
    private val holdLogged = HashMap<String, String>()

    // When each server was last asked where it is, so it is asked at most once a minute.
    private val whereAt = HashMap<String, Long>()

    // What went wrong with the last typed address for a hidden vault, or null.
    var addressMessage by mutableStateOf<String?>(null)

    // What keeping the Keyring on each of your servers last gave, by server id.
    val keptStatus: SnapshotStateMap<String, KeptStatus> = mutableStateMapOf()

    /** Whether to keep the Keyring on your servers, and whether the main password is too weak for it. */
    var keepKeyring by mutableStateOf(setting("keepkeyring") == "on"); private set
    var keepWeak by mutableStateOf(false); private set
    var keepMessage by mutableStateOf<String?>(null)
    @Volatile private var keepDirty = false
    /** Set while placing, so at most one placing runs at a time. */
    private val placing = AtomicBoolean(false)

    var forgotLine: String? by mutableStateOf(null)
        private set

    /** When the owner of the forgotten Keyring's server was last asked to reset. */
    private var forgotAskedAt = 0L

    var fetchMessage: String? by mutableStateOf(null)

    var fetchRecovery: Boolean by mutableStateOf(false)

    var joinPrompt: JoinPrompt? by mutableStateOf(null)
        private set

    var joinError: String? by mutableStateOf(null)

    var joinWorking: Boolean by mutableStateOf(false)
        private set

    /** Link ids whose join prompt was put off. */
    private val joinLater = HashSet<String>()
    var joinNotice: String?
        get() = joinNoticeState.value
        set(value) { joinNoticeState.value = value }

    /** Problems met while setting up vaults automatically, by linked server id. */
    val autoProblem = mutableStateMapOf<String, String>()
    private val autoSetUpTries = HashMap<String, Int>()
    private val justMade = HashSet<String>()
    private val autoSetUpAt = HashMap<String, Long>()
    val closedStrips = mutableStateListOf<String>()
    private val firstSeenAt = HashMap<String, Long>()
    var autoBackupProblem: String?
        get() = autoBackupProblemState.value
        set(v) { autoBackupProblemState.value = v }
    private var backupCheckAt = 0L
    // Starts far below zero so the first ten-minute check passes, and half of Long.MIN_VALUE keeps
    // the subtraction from overflowing.
    private var reportKeyAt = Long.MIN_VALUE / 2
    private val probePool: ExecutorService = Executors.newCachedThreadPool()
    // Written from probe threads.
    private val probing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val probedAt = HashMap<String, Long>()
    var triedAddresses: List<String> by mutableStateOf(emptyList())

    var savedMessage: String? by mutableStateOf(null)
    var lvaultKdf = LvaultKdf()

    /**
     * The raw text is kept so unlockBackupFile can read it after peeking.
     */
    var fileText: String? by mutableStateOf(null)
        private set

    var fileName: String? by mutableStateOf(null)
        private set

    /** What kind of backup file is open, read before asking for its password. */
    var fileKind by androidx.compose.runtime.mutableStateOf<LvaultKind?>(null)
        private set

    /**
     * Null until the right password has opened the file.
     */
    var fileContents: LvaultContents? by mutableStateOf(null)
        private set

    /** Whether the opened backup file is in the old format. */
    var fileOld: Boolean by mutableStateOf(false)
        private set

    var fileError: String? by mutableStateOf(null)

    var fileMessage: String? by mutableStateOf(null)

    var recoveryKey: String? by mutableStateOf(null)
        private set

    var recoveryMessage: String? by mutableStateOf(null)

    /** Whether the Recovery key on screen was offered rather than asked for. */
    var recoveryAuto: Boolean by mutableStateOf(false)
        private set

    /**
     * One thread, so queued work runs one task at a time in submission order.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "librevault-io").apply { isDaemon = true }   // daemon: never blocks app exit
    }

    private val connectorStore = FileConnectorStore(File(platform.dataDir, "connector.lvconn"))

    val copies = FileCopyStore(File(platform.dataDir, "copies"))

    // Any name containing "phone", "android" or "fold", in any case, gives "this phone"; for
    // example "Pixel Fold" does, while the default "This device" gives "this computer".
    val deviceWord: String
        get() = if (!deviceName.contains("phone", ignoreCase = true) &&
            !deviceName.contains("android", ignoreCase = true) &&
            !deviceName.contains("fold", ignoreCase = true)
        ) "this computer" else "this phone"

    // Reads the connector store on every access.
    val hasConnectorFile: Boolean
        get() = connectorStore.read() != null

    /** The saved backup name, else the first non-blank one a vault's copy endpoint knows. */
    val backupLabel: String
        get() = backupName
            ?: servers.firstNotNullOfOrNull { server ->
                server.conn.vaultCopy?.backupName?.takeIf { it.isNotBlank() }
            }
            ?: "your backup server"

    private val backupNameFile: File
        get() = File(platform.dataDir, "backup-name.txt")

    private val backupAtFile: File
        get() = File(platform.dataDir, "backup-last.txt")

    /**
     * True when the start state is Found, no keyring is open and the password field is not shown.
     */
    val foundLeadsWithKeyring: Boolean get() = start == Start.Found && keyring == null && !typeVaultPassword

    val hasLink: Boolean get() = link != null

    val allowedAppsFile: AllowedAppsFile
        get() = AllowedAppsFile(File(platform.dataDir, "allowed-apps.json"))

    var unlockReason: String?
        get() = unlockWhy
        set(value) {
            unlockWhy = value
            // Clearing the reason does not leave the lock page.
            if (value != null) {
                showLockPage()
            }
        }

    private val settingsFile: File get() = File(platform.dataDir, "settings.txt")

    private val pinFile: File get() = File(platform.dataDir, "pin.seal")

    private val passFile: File get() = File(platform.dataDir, "password.seal")

    // One "kind subject" line per permanent allowance.
    private val allowedReadsFile: File
        get() = File(platform.dataDir, "allowed-reads.txt")

  private val openTypeState: MutableState<ItemType?> = mutableStateOf(null)
  private val openFolderState: MutableState<String?> = mutableStateOf(null)
  private val searchOpenState: MutableState<Boolean> = mutableStateOf(false)
  private val searchQueryState: MutableState<String> = mutableStateOf("")
  private val idOnlyState = mutableStateOf(false)
  private val canGoBackState = mutableStateOf(false)
  // The note shown after a move or a go-back. Null when nothing is shown.
  private val moveNoteState = mutableStateOf<String?>(null)

    /** The device type code sent with a vault login. */
    private val bwDeviceType: Int
        get() = if (platform.osName == "android") 0 else 8

    private val declinedFile: File
        get() = File(platform.dataDir, "copy-declined.txt")

    val copyOffered: List<ServerView>
        get() = servers.filter {
            // An offer is shown only when the app reports "possible", no copy is set up here, and
            // the user has not declined it.
            it.copyOffer == "possible" && it.conn.copies.isEmpty() && it.conn.id !in declinedNow
        }

    /** The first linked server that keeps this user's Keyring, while none is open. */
    val keyringOffer: VaultLinkServer?
        get() {
            if (keyring != null) return null
            // The same test as keyringOffers, returning only the first match.
            return linkServers.firstOrNull { keepsMine(it) && it.keyringKept && !it.serverId.isNullOrBlank() }
        }

    val fetchedName: String
        get() = fetchedFrom?.name ?: "your server"

    val fetchedIsMembers: Boolean
        get() {
            val from = fetchedFrom
            return from != null && membersOwn(from)
        }

    /** The server whose Keyring was given up for a new one, if any. */
    val forgotServer: String?
        get() {
            // Blank counts as none because the marker is cleared by writing an empty string.
            val s = setting("forgot")
            return if (s.isNullOrBlank()) null else s
        }
    private val joinNoticeState = mutableStateOf<String?>(null)

    /** Whether ZalvoTix allows automatic vault set-up. On when there is no link. */
    val autoVaults: Boolean get() = link?.autoVaults != false

    /**
     * Why the automatic backup could not be set up, when it could not.
     * An observable state, as it is read during composition.
     */
    private val autoBackupProblemState = mutableStateOf<String?>(null)
    private val reportedKeyFile: File
        get() = File(platform.dataDir, "backup-key-reported.txt")

    /** Linked servers with a vault address that no configured vault covers yet. */
    val linkReady: List<VaultLinkServer>
        get() = linkServers.filter { server ->
            val address = vaultAddress(server) ?: return@filter false
            // A linked server counts as covered if a vault holds its address or is already tied to
            // its id.
            servers.none { view -> address in view.conn.addresses || view.linkId == server.id }
        }

    /**
     * False while the Keyring is locked.
     */
    val hasRecovery: Boolean
        get() = keyring?.hasRecovery == true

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

    init {
        passOn = passFile.isFile
    }

    init {
        // Replaces the Locked start value: with no connector file there is nothing to unlock, so
        // the model opens on Home.
        screen = if (hasConnectorFile) Screen.Locked else Screen.Home
    }

    private fun markBackup() {
        backupAt = System.currentTimeMillis()
        // A failed write is ignored, so the time shown in memory can be newer than the one saved
        // to disk.
        runCatching { PrivateFiles.atomic(backupAtFile, backupAt.toString()) }
    }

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

    fun reloadNever() {
        neverList = neverSites?.all() ?: emptyList()
    }

    fun removeNever(host: String) {
        neverSites?.remove(host)
        reloadNever()
    }

    fun reloadAllowedApps() {
        allowedApps = allowedAppsFile.all()
    }

    fun removeAllowedApp(key: String) {
        allowedAppsFile.remove(key)
        reloadAllowedApps()
    }

    /** Shows the question and waits for the answer; no answer in time counts as no. */
    fun askEdition(who: Candidate, waitMs: Long = 300000L): Boolean {
        // A set autoAnswer returns at once and shows no prompt.
        autoAnswer?.let { return it }
        val question = EditionQuestion(who)
        editionAsk = question
        return try {
            // A timeout, an interruption or a cancelled future lands in the catch and counts as
            // no.
            question.answer.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            false
        } finally {
            // Another question may have replaced this one while waiting, so the prompt is cleared
            // only if it is still this one.
            if (editionAsk === question) {
                editionAsk = null
            }
        }
    }

    fun answerEdition(yes: Boolean) {
        // Does nothing to a question that is no longer shown, but still hands the screen back to a
        // caller.
        editionAsk?.answer?.complete(yes)
        editionAsk = null
        backToCaller()
    }

    private fun backToCaller() {
        // Cleared before going back, so a second call does not go back again.
        if (openedByCaller) {
            openedByCaller = false
            platform.goBack()
        }
    }

    /** Reads a "key=value" line from the settings file; null when missing or unreadable. */
    private fun setting(key: String): String? = runCatching {
        // The first matching line wins, and the value keeps any later '=' characters.
        settingsFile.readLines().firstOrNull { it.startsWith("$key=") }?.substringAfter('=')?.trim()
    }.getOrNull()

    /** Replaces the line for [key] and drops blank lines; failures are ignored. */
    private fun putSetting(key: String, value: String) {
        runCatching {
            val kept = if (settingsFile.exists()) {
                settingsFile.readLines().filter { it.isNotBlank() && !it.startsWith("$key=") }
            } else {
                emptyList()
            }
            PrivateFiles.atomic(settingsFile, (kept + "$key=$value").joinToString("\n", postfix = "\n"))
        }
    }

    private fun savedMinutes(): Int? = setting("autolock")?.toIntOrNull()

    fun setAutoLock(minutes: Int) {
        // The clamped value is what gets stored and shown, and touch then counts this change as
        // use.
        autoLock.minutes = AutoLock.clamp(minutes)
        autoLockMinutes = autoLock.minutes
        putSetting("autolock", autoLockMinutes.toString())
        autoLock.touch()
    }

    fun touch() {
        autoLock.touch()
    }

    fun checkAutoLock(): Boolean {
        // Only an open keyring can expire.
        if (keyring != null && autoLock.expired()) {
            lock()
            val words = AutoLock.words(autoLockMinutes).lowercase(Locale.ROOT)
            lockedNotice = "Locked after $words of no use."
            return true
        }
        return false
    }

    fun onResume() {
        // Skips the refresh when the keyring is closed, when inline is set, or when checkAutoLock
        // has just locked it.
        if (!checkAutoLock() && !inline && keyring != null) {
            machines.tick()
            freshen(FRESH_SOON_MS)
        }
    }

    /** The sealed keyring password and the count of wrong tries, from memory or the PIN file. */
    private fun readPin(): Pair<String, Int>? {
        if (pinAskAfterRestart) {
            return memSeal?.let { it to memTries }
        }
        val lines = runCatching { pinFile.readLines() }.getOrNull() ?: return null
        // The first line holds the wrong-try count and the second the device-wrapped seal; a count
        // that doesn't parse counts as 0.
        if (lines.size < 2) {
            return null
        }
        val sealed = platform.unwrapForDevice(lines[1].trim()) ?: return null
        return sealed to (lines[0].trim().toIntOrNull() ?: 0)
    }

    private fun writePin(sealed: String, tries: Int) {
        if (pinAskAfterRestart) {
            memSeal = sealed
            memTries = tries
            // In memory mode no seal is left on disk.
            pinFile.delete()
        } else {
            runCatching {
                PrivateFiles.atomic(pinFile, "$tries\n${platform.wrapForDevice(sealed)}\n")
            }
        }
    }

    private fun dropPin() {
        memSeal = null
        memTries = 0
        runCatching { pinFile.delete() }
        pinOn = false
    }

    fun turnOnPin(pin: String, again: String) {
        // Needs the keyring password from an open vault, because the PIN seals that password;
        // otherwise nothing happens.
        val main = mainPw ?: return
        if (pin.length < 4) {
            pinError = "Use at least 4 characters."
            return
        }
        if (pin != again) {
            pinError = "The two PINs are different."
            return
        }
        io {
            writePin(Sealed.seal("lvpin", main.toByteArray(Charsets.UTF_8), pin, pinIterations), 0)
            pinError = null
            pinOn = true
            notice = "Unlock with a PIN is on."
        }
    }

    fun turnOffPin() {
        dropPin()
        pinError = null
        notice = "Unlock with a PIN is off."
    }

    /** Moves the sealed PIN between memory and the PIN file. */
    fun switchPinAskAfterRestart(on: Boolean) {
        // Read before the flag flips, since readPin takes the seal from memory or from the file by
        // that flag; the seal is then written to the new place.
        val saved = readPin()
        pinAskAfterRestart = on
        putSetting("pinrestart", if (on) "1" else "0")
        if (saved != null) {
            writePin(saved.first, saved.second)
        }
        // Turning it on removes the PIN file even when there was no seal to move.
        if (on) {
            runCatching { pinFile.delete() }
        }
    }

    /** Opens the keyring with the PIN; five wrong tries drop the PIN. */
    fun unlockWithPin(pin: String) {
        io {
            val saved = readPin()
            if (saved == null) {
                pinOn = false
                return@io
            }
            val (sealed, tries) = saved
            val opened = Sealed.open("lvpin", sealed, pin, pinIterations)
            val main = opened.plain?.let { String(it, Charsets.UTF_8) }
            if (main == null) {
                val wrongTries = tries + 1
                // A damaged seal drops the PIN at once. With 3 wrong tries stored, a wrong PIN
                // makes 4 and leaves 1 try; with 4 stored, the next miss makes 5 and drops the
                // PIN.
                if (!opened.damaged && wrongTries < 5) {
                    writePin(sealed, wrongTries)
                    val left = 5 - wrongTries
                    lockedError = "That isn't your PIN. $left ${if (left == 1) "try" else "tries"} left."
                    return@io
                }
                dropPin()
                lockedError = null
                lockedNotice = "Too many wrong PINs. Use your Keyring password; you can set a PIN again in Settings."
                return@io
            }
            val (found, problem) = Keyring.open(connectorStore, main, iterations)
            if (found == null) {
                // A damaged connector keeps the PIN. Any other failure means the password inside
                // the seal no longer opens the keyring.
                if (problem == ConnectorProblem.DAMAGED) {
                    lockedError = null
                    connectorDamaged = true
                } else {
                    dropPin()
                    lockedError = null
                    lockedNotice = "Your Keyring password changed. Type it once; set your PIN again in Settings."
                }
                return@io
            }
            // Writes only to reset a nonzero count after a right PIN.
            if (tries != 0) {
                writePin(sealed, 0)
            }
            afterOpen(found, main)
        }
    }

    private fun readPassSeal(): String? {
        val sealed = runCatching { platform.unwrapForDevice(passFile.readText().trim()) }.getOrNull()
        // An empty seal counts as none.
        return sealed?.takeIf { it.isNotEmpty() }
    }

    private fun writePassSeal(main: String, password: String) {
        PrivateFiles.atomic(
            passFile,
            platform.wrapForDevice(Sealed.seal("lvpass", main.toByteArray(Charsets.UTF_8), password, pinIterations)) + "\n",
        )
        passOn = true
    }

    private fun dropPassSeal() {
        runCatching { passFile.delete() }
        passOn = false
    }

    /** Offers a password seal once, unless one is on or the offer was already answered. */
    private fun offerPassword() {
        // Any saved passoffer value, whatever it is, means the offer was already answered.
        if (!passOn && setting("passoffer") == null) {
            passOffer = true
        }
    }

    fun usePasswordHere(password: String) {
        io {
            // Does nothing while locked.
            val main = mainPw ?: return@io
            // Both ends are allowed: 12 and 128 characters pass, 11 and 129 do not.
            if (password.length !in 12..128) {
                passError = "Use the password you use for your server (at least 12 characters)."
                return@io
            }
            writePassSeal(main, password)
            passError = null
            passOffer = false
            putSetting("passoffer", "done")
            notice = "You can unlock LibreVault on this device with your password."
        }
    }

    // A name for the server, for the offer text; "your server" when none is known.
    fun passwordServerName(): String =
        (keyringOffers().firstOrNull()
            ?: ownedServers().firstOrNull()
            ?: linkServers.firstOrNull())?.name?.takeIf { it.isNotBlank() } ?: "your server"

    fun skipPasswordOffer() {
        passOffer = false
        putSetting("passoffer", "no")
    }

    // First run: creates the keyring from the one-time code and seals it under the password.
    // Returns what said no, if anything; `null` means we sealed.
    fun firstKeyring(password: String, code: String): String? {
        val main = OnePass.code(code) ?: return "unknown"
        // Checked after the code is read, so an unknown code returns without taking the flag; the
        // finally below always releases it, so a failed run never leaves the state stuck at
        // "busy".
        if (!firstRunning.compareAndSet(false, true)) return "busy"
        try {
            // Checked inside the guard, so a second call after a successful first run returns
            // "has-keyring" instead of creating another keyring.
            if (hasConnector()) return "has-keyring"
            val k = Keyring.create(connectorStore, main, iterations)
            k.recoveryKey = Recovery.parse(main)!!
            writePassSeal(main, password)
            mainPw = main
            keyring = k
            autoLock.touch()
            val srv = link
            io {
                setUpDevices(k, main)
                screen = Screen.Home
                if (srv != null) {
                    val list = try { srv.servers() } catch (e: Exception) { null }
                    // A failed fetch gives null and leaves the list as it is; an equal list is not
                    // rewritten, so the UI sees no change.
                    if (list != null && list != linkServers.toList()) {
                        linkServers.clear(); linkServers.addAll(list)
                    }
                }
                probeLinked()
                autoSetUp()
            }
        } finally {
            firstRunning.set(false)
        }
        return null
    }

    // The name you'd use in conversation: the server's own name if it has one, otherwise
    // the address it lives at, otherwise a bare "this server". Web and company subjects
    // are used as they are.
    fun useKeyName(kind: String, subject: String): String {
        if (kind == "web" || kind == "company") return subject
        serverFor(subject)?.name?.takeIf { it.isNotBlank() }?.let { return it }
        // A linked server matches on either its id or its serverId; its blank name falls back to
        // its address.
        val known = linkServers.firstOrNull { it.id == subject || it.serverId == subject }
        (known?.name?.takeIf { it.isNotBlank() } ?: known?.address)
            ?.takeIf { it.isNotBlank() }?.let { return it }
        return "this server"
    }

    // The question shown while LibreVault waits for a yes or no.
    fun useKeyTitle(kind: String, subject: String): String {
        if (kind == "web") return "Let ZalvoTix sign in to $subject with your saved login?"
        return KeyWords.title(useKeyName(kind, subject))
    }

    fun useKeyBody(kind: String, subject: String, task: String): String {
        return KeyWords.body(useKeyName(kind, subject), task) +
            " It is not a password you have to type: LibreVault passes the saved key to the app and does not show it. You won't be asked again for this server."
    }

    fun pendingTitle(i: GateItem): String = useKeyTitle(i.kind, i.subject)

    fun pendingBody(i: GateItem): String = useKeyBody(i.kind, i.subject, i.task)

    /**
     * The pending item is read before gate.allow(), and its kind and subject are remembered for
     * good.
     */
    fun allowPending() { val p = gate.pending; if (p != null) rememberAllow(p.kind, p.subject); gate.allow(); backToCaller() }

    /**
     * A missing or unreadable file counts as not allowed.
     */
    fun allowedForever(kind: String, subject: String): Boolean = runCatching {
        allowedReadsFile.takeIf { it.isFile }?.readLines()?.contains("$kind $subject") == true
    }.getOrDefault(false)

    fun rememberAllow(kind: String, subject: String) {
        // A blank subject or one holding a newline would break the one-pair-per-line file; pairs
        // already listed are not added twice.
        if (subject.isBlank() || '\n' in subject || allowedForever(kind, subject)) return
        runCatching { PrivateFiles.append(allowedReadsFile, "$kind $subject\n") }
    }

    fun denyPending()  { gate.deny(); backToCaller() }

    // ===== OUTSIDE CONTROL: questions asked for callers outside the app =====

    // Brings the app forward and waits for the answer; no answer in time counts as no.
    fun ask(title: String, body: String, waitMs: Long = 60_000, nudge: Nudge? = null): Boolean {
        autoAnswer?.let { return it }   // headless test
        openedByCaller = true
        platform.bringForward(nudge ?: NudgeText.question(title))
        val c = ControlAsk(title, body); controlAsk = c
        // A timeout or any other failure counts as no. Only this question's own slot is cleared,
        // so a newer question set meanwhile stays.
        return try { c.answer.get(waitMs, java.util.concurrent.TimeUnit.MILLISECONDS) }
               catch (e: Exception) { false } finally { if (controlAsk === c) controlAsk = null }
    }
    /**
     * askMachine and askWithTen share one lock, so a second question waits until the first is
     * answered or times out.
     */
    fun askMachine(title: String, body: String, waitMs: Long): Boolean = synchronized(cliAskLock) {
        autoAnswer?.let { return it }   // headless test
        openedByCaller = true
        platform.bringForward(NudgeText.question(title))
        val c = ControlAsk(title, body, denyText = "Don't allow"); controlAsk = c
        try { c.answer.get(waitMs, java.util.concurrent.TimeUnit.MILLISECONDS) }
        catch (e: Exception) { false } finally { if (controlAsk === c) controlAsk = null }
    }

    // ===== FOR THE MACHINE VERBS =====

    internal fun machineLink(): ZalvoTixLink? = link

    // One name book per server, in a file named after the safe characters of its id.
    internal fun nameBook(v: ServerView): FileNameBook =
        nameBooks.getOrPut(v.conn.id) {
            // Only letters, digits, '-' and '_' are kept, capped at 64; for example "srv.01/eu"
            // becomes "srv01eu".
            val safeId = v.conn.id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            FileNameBook(File(platform.dataDir, "names/" + safeId.take(64) + ".txt"))
        }

    // The people directory for ONE server, answered through the linked ZalvoTix app.
    internal fun directoryOf(v: ServerView): Directory {
        return Directory { find, emails ->
            val link = link
            if (link == null) PeopleReplies.failed("No ZalvoTix app is linked to LibreVault on this device.")
            else PeopleAsk.ask(
                v.name,
                PeopleAsk.ids(
                    keyring?.server(v.conn.id)?.sid.orEmpty(),
                    linkServers.toList(),
                    { l: VaultLinkServer -> l.vaultUrl.isNotBlank() && v.conn.addresses.contains(normalise(l.vaultUrl)) },
                    listOf(v.linkId, v.conn.linkId),
                )
            ) { id -> link.people(id, find, emails) }
        }
    }
    internal fun nowMs(): Long = wall()

    // Ten minutes is only granted when the question offered it.
    fun answerAsk(yes: Boolean, tenMinutes: Boolean = false) {
        val c = controlAsk
        if (c != null) {
            // Ten minutes needs all three: a yes, the person choosing it, and the question
            // offering it.
            c.ten = yes && tenMinutes && c.offerTen
            c.answer.complete(yes)
        }
        // Cleared even when no question was waiting, and the caller is still sent back.
        controlAsk = null
        backToCaller()
    }

    // Like `ask`, but the person may allow for ten minutes at once.
    fun askWithTen(title: String, body: String, waitMs: Long = 60_000): CliAnswer = synchronized(cliAskLock) {
        // A test answer never gives TEN_MINUTES.
        autoAnswer?.let { return if (it) CliAnswer.ONCE else CliAnswer.DENY }   // headless test
        openedByCaller = true
        platform.bringForward(NudgeText.question(title))
        val c = ControlAsk(title, body, offerTen = true); controlAsk = c
        try {
            if (c.answer.get(waitMs, TimeUnit.MILLISECONDS)) {
                if (c.ten) CliAnswer.TEN_MINUTES else CliAnswer.ONCE
            } else CliAnswer.DENY
        } catch (e: Exception) { CliAnswer.DENY } finally { if (controlAsk === c) controlAsk = null }
    }

    // Servers that are open and done loading.
    private fun cliOpen(): List<ServerView> =
        servers.filter { it.access is Access.Opened && !it.loading }

    fun cliOpenNames(): List<String> = cliOpen().map { it.name }

    // The open server with the given name (trimmed, case ignored), or the first open one
    // when no name is given.
    fun cliTarget(vault: String? = null): ServerView? {
        val open = cliOpen()
        // A null or blank name picks the first open server.
        if (vault.isNullOrBlank()) return open.firstOrNull()
        return open.firstOrNull { it.name.trim().equals(vault.trim(), ignoreCase = true) }
    }

    // Saves an item from the terminal into an open server, in the named folder, which is
    // created when missing. Null when locked or no server is open.
    fun cliStore(item: VaultItem, vault: String? = null, folder: String? = null): CliStored? {
        keyring ?: return null
        val v = cliTarget(vault) ?: return null
        var created = false
        // The folder is looked up first without creating it; only when it is missing is it made,
        // and only then is folderTick bumped and created set. If neither works the item goes to ""
        // and unknownFolder reports it.
        val folderId = if (folder.isNullOrBlank()) "" else {
            v.vault.folderId(folder, create = false)
                ?: v.vault.folderId(folder)
                    ?.also { v.folderTick++; created = true }
                ?: ""
        }
        val result = saveNow(v, item.copy(folderId = folderId))
        val where =
            if (folderId.isEmpty()) null
            else v.vault.folders()[folderId] ?: folder!!.trim()
        // A folder was named but could neither be found nor made.
        val unknownFolder = !folder.isNullOrBlank() && folderId.isEmpty()
        return CliStored(v.name, result is Saved.Waiting, where, created, unknownFolder)
    }

    /** The app this server is linked to: its own link, the connection's, or the newest plain server key's ref. */
    fun appIdOf(v: ServerView): String? =
        v.linkId ?: v.conn.linkId ?: v.items.filter {
            it.kind == Kind.SERVER_KEY && it.orgId.isEmpty() && it.ref.isNotBlank() && !SystemNames.isSpare(it.ref)
        }.newest()?.ref

    fun kindItemIn(v: ServerView, kind: CliKind): VaultItem? {
        val own = v.items.filter { it.orgId.isEmpty() }
        return when (kind) {
            // An item whose ref is "disk:pending" is never chosen.
            CliKind.DISK -> own.filter { it.kind == Kind.DISK && it.ref != "disk:pending" }.newest()
            CliKind.ROOT -> own.filter { it.kind == Kind.ROOT }.newest()
            CliKind.SIGNIN -> {
                // An empty ref falls back to the name when deciding whether a key is a spare.
                val keys = own.filter { it.kind == Kind.SERVER_KEY && !SystemNames.isSpare(it.ref.ifEmpty { it.name }) }
                val appId = appIdOf(v)
                // Prefer the key for this server's app, matched by ref, then by name or former name.
                val byApp = if (appId != null) {
                    keys.filter { it.ref == appId }.newest()
                        ?: keys.filter { it.name == appId || it.was == appId }.newest()
                } else null
                // With no app match, a key is returned only when exactly one exists; zero or
                // several give null.
                byApp ?: keys.singleOrNull()
            }
            CliKind.SPARE -> own.filter {
                (it.kind == Kind.SERVER_KEY && SystemNames.isSpare(it.ref.ifEmpty { it.name })) || it.kind == Kind.SPARE_KEY
            }.newest()
        }
    }

    fun cliKindItem(vault: String?, kind: CliKind): VaultItem? = cliTarget(vault)?.let { kindItemIn(it, kind) }

    fun cliNamedItem(vault: String?, folder: String?, name: String, type: Kind): VaultItem? {
        val view = cliTarget(vault) ?: return null
        // A folder name that is given but unknown gives null rather than a search of every folder.
        val folderId = if (!folder.isNullOrBlank()) view.vault.folderId(folder, false) ?: return null else null
        return view.items.filter {
            // Names match after trimming, ignoring case.
            it.orgId.isEmpty() && it.kind == type && it.name.trim().equals(name.trim(), ignoreCase = true) &&
                (folderId == null || it.folderId == folderId)
        }.newest()
    }

    fun cliReplace(old: VaultItem, item: VaultItem, vault: String?): CliStored? {
        if (keyring == null) return null
        val view = cliTarget(vault) ?: return null
        if (view.items.none { it.id == old.id }) return null
        // Keeping the old id, revision, folder and item key makes the save replace the old item in
        // place.
        val saved = saveNow(view, item.copy(id = old.id, revision = old.revision, folderId = old.folderId, itemKey = old.itemKey))
        // Any other save result counts as failure.
        if (saved !is Saved.Done && saved !is Saved.Waiting) return null
        return CliStored(view.name, saved is Saved.Waiting, view.vault.folders()[old.folderId])
    }

    fun cliStoreKind(kind: CliKind, item: VaultItem, vault: String?): CliStored? {
        keyring ?: return null
        val view = cliTarget(vault) ?: return null
        val ref = when (kind) {
            CliKind.SIGNIN -> appIdOf(view) ?: return null
            CliKind.SPARE -> {
                val appId = appIdOf(view) ?: return null
                // Tying the ref to the secret's fingerprint makes each spare distinct, for example
                // "app:1a2b3c4d". With no fingerprint, nothing is stored.
                val tail = Changed.fingerprint(item)?.takeLast(8) ?: return null
                "$appId:$tail"
            }
            else -> kind.title
        }
        val fresh = SystemNames.fresh(view.vault, kind.kind, ref, "", item.secret, tidyContext(view))
        // On clashing keys, entries from item.sys override the fresh ones.
        val saved = saveNow(view, fresh.copy(username = item.username, sys = fresh.sys + item.sys))
        if (saved !is Saved.Done && saved !is Saved.Waiting) return null
        val folder = fresh.folderId.takeIf { it.isNotEmpty() }?.let { view.vault.folders()[it] }
        return CliStored(view.name, saved is Saved.Waiting, folder)
    }

    /** A short digest over every server item's id and revision, to tell when any of them changed. */
    @Throws(NoSuchAlgorithmException::class)
    fun serverItemsRev(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        for (view in servers.toList()) {
            for (item in view.items.toList().filter { it.kind.isServerItem }.sortedBy { it.id }) {
                // Servers are read in list order and items sorted by id, so reordering servers
                // changes the digest but reordering items does not. A changed "lv-at" value also
                // counts as a change.
                digest.update("${view.conn.id}/${item.id}/${item.revision}/${item.sys["lv-at"] ?: ""}\n".toByteArray())
            }
        }
        // Keeps the first 9 bytes of the SHA-256, so the result is always 18 lowercase hex
        // characters.
        return digest.digest().take(9).joinToString("") { "%02x".format(it) }
    }

    /** Run `work` on the worker and wait up to 120 seconds for its result. */
    fun <T> call(work: () -> T): T {
        if (inline) return work()
        // The worker is a single thread, so calling this from work already on the worker would
        // wait on itself until the 120 second timeout. Failures come back wrapped in
        // ExecutionException.
        return worker.submit<T> { work() }.get(120, TimeUnit.SECONDS)
    }

    /** As [call], but give up after `ms` milliseconds and hand back `null`. */
    fun <T> callWithin(ms: Long, work: () -> T): Result<T>? {
        // Inline, the result is never null, and every Throwable from the work becomes a failure.
        if (inline) return runCatching(work)
        val job = worker.submit<T> { work() }
        return try {
            Result.success(job.get(ms, TimeUnit.MILLISECONDS))
        } catch (e: TimeoutException) {
            null
        } catch (e: ExecutionException) {
            Result.failure(e.cause ?: e)
        }
    }

    /** Queue work without waiting for it; the queue keeps the trips in order and drops their failures. */
    fun later(work: () -> Unit) {
        // Inline, failures reach the caller; only queued work has them dropped.
        if (inline) work()
        else worker.execute {
            try {
                work()
            } catch (e: Exception) {
            }
        }
    }

    fun deviceCompany(account: String): String? = loginBook.forNewServer[account]?.second

    /** The login key uses the app id itself; other kinds are stored under "appId#kind". */
    private fun noVaultSlot(appId: String, kind: String): String = if (kind != "key") "$appId#$kind" else appId

    fun noVaultKey(appId: String): String? = loginBook.noVaultKeys[appId]?.second

    fun noVaultSecret(appId: String, kind: String): String? = loginBook.noVaultKeys[noVaultSlot(appId, kind)]?.second

    /**
     * Reverses noVaultSlot, listing "key" for the bare app id and the text after '#' for the
     * others.
     */
    fun noVaultKinds(appId: String): List<String> =
        loginBook.noVaultKeys.keys.mapNotNull { key ->
            if (key == appId) "key"
            else if (key.startsWith("$appId#")) key.substringAfter('#')
            else null
        }

    private fun moveNoVaultKeys(v: ServerView, appId: String?) {
        if (appId == null) return
        for (kind in noVaultKinds(appId)) {
            val slot = noVaultSlot(appId, kind)
            val (label, value) = loginBook.noVaultKeys[slot] ?: continue
            val itemKind = when (kind) {
                "disk" -> Kind.DISK
                "root" -> Kind.ROOT
                else -> Kind.SERVER_KEY
            }
            v.vault.save(SystemNames.fresh(v.vault, itemKind, label, "", value, tidyContext(v)))
            // The slot is removed only after the save returns, so a save that throws keeps the key
            // in the book.
            loginBook.noVaultKeys.remove(slot)
        }
        // The book is written only once a main password is known; before that the change stays in
        // memory.
        mainPw?.let { loginBook.save(it) }
        v.items = v.vault.items()
    }

    fun keepNoVaultKey(appId: String, label: String, value: String) {
        keepNoVault(appId, "key", label, value)
    }

    fun keepNoVault(appId: String, kind: String, label: String, value: String) {
        loginBook.noVaultKeys[noVaultSlot(appId, kind)] = label to value
        mainPw?.let { loginBook.save(it) }
        activity.add(
            if (kind == "key") "Kept a login key for a server with no vault"
            else "Kept a ${if (kind != "disk") "root" else "disk"} password for a server with no vault"
        )
    }

    fun setDeviceCompany(account: String, label: String, value: String) {
        loginBook.forNewServer[account] = label to value
        mainPw?.let { loginBook.save(it) }
    }

    private fun moveWaitingKeys(v: ServerView) {
        if (loginBook.forNewServer.isEmpty()) return
        // Iterates over a copy because entries are removed from the map inside the loop.
        for ((account, entry) in loginBook.forNewServer.toList()) {
            v.vault.save(SystemNames.fresh(v.vault, Kind.COMPANY_KEY, entry.first, account, entry.second, tidyContext(v)))
            loginBook.forNewServer.remove(account)
        }
        mainPw?.let { loginBook.save(it) }
        v.items = v.vault.items()
    }

    fun forget(id: String) {
        val keyring = keyring
        val sid = keyring?.server(id)?.sid
        keyring?.unplace(id)
        servers.removeAll { it.conn.id == id }
        accessOf.remove(id)
        // The sid is recorded only when a keyring was present and knew this server.
        if (sid != null) hiddenSids.add(sid)
        loginBook.servers.remove(id)
        activity.add("Stopped showing a server the ZalvoTix app removed; its vault password is still in your Keyring")
    }

  fun hasConnector(): Boolean = connectorStore.read() != null || keyring != null

  fun itemsOf(id: String): ServerView? = servers.firstOrNull { it.conn.id == id }

  // Runs work on the worker thread while the page shows busy; with inline it runs
  // right here instead.
  fun io(work: () -> Unit) {
    // Inline work neither sets nor clears busy.
    if (inline) {
      work()
      return
    }
    // busy is set on the calling thread before the job is queued. The finally clears it even when
    // the work throws.
    busy = true
    worker.execute {
      try {
        work()
      } finally {
        busy = false
      }
    }
  }

  // Moves to a page. notice is cleared so one page's wording cannot follow the
  // screen to the next.
  fun go(s: Screen) {
    screen = s
    notice = null
  }

  // The view of the server with this id, or null.
  fun serverView(id: String): ServerView? = servers.firstOrNull { it.conn.id == id }

  // Finds a view by its id, its link ids or the sid its keyring server carries.
  fun viewNow(id: String): ServerView? {
    if (id.isBlank()) return null
    // This iterates over a copy, so returning early or a change to servers does not disturb it.
    servers.toList().forEach {
      if (it.conn.id == id || it.conn.linkId == id || it.linkId == id) return it
      val kept = keyring?.server(it.conn.id)
      if (kept != null && kept.sid == id) return it
    }
    return null
  }

  // Move a server up (by = -1) or down (by = +1) the list. Stops at the ends.
  fun moveServer(id: String, by: Int) {
    // An unknown id gives -1, which the guard below rejects.
    val from = servers.indexOfFirst { it.conn.id == id }
    val to = from + by
    if (from < 0 || to < 0 || to >= servers.size) return
    // After the removal, indices shift, and inserting at to gives a swap with the neighbour. For
    // [a,b,c], moving b by +1 gives from 1, to 2, [a,c] after the removal, then [a,c,b].
    servers.add(to, servers.removeAt(from))
    saveOrder()
  }

  private fun saveOrder() {
    // The order is kept as server ids joined by commas.
    putSetting("order", servers.joinToString(",") { it.conn.id })
  }

  // A view is settled once it has loaded, is opened or fixed, is online and is not
  // shown from a copy.
  fun settled(v: ServerView): Boolean =
    !v.loading && (v.access is Access.Opened || v.access is Access.Fixed) &&
      !v.offline && v.viaCopy == null

  // Server ids of the owned vaults the link lists that Readiness still counts as
  // pending, judged from their keyring entries and the views that show them.
  fun listedPending(): List<String> {
    val k = keyring ?: return emptyList()
    val rows = ArrayList<ListedVault>()
    val shown = servers.toList()
    for (ls in linkServers.toList()) {
      // Link servers without a server id are never counted.
      val id = ls.serverId?.takeIf { it.isNotBlank() } ?: continue
      if (!ls.owned) continue
      val entries = entriesOf(k, ls)
      if (entries.isEmpty()) {
        // Without keyring entries a vault only counts when it has an address or a
        // kept keyring.
        if (vaultAddress(ls) != null || ls.keyringKept) {
          rows.add(ListedVault(id, false, false, false))
        }
        continue
      }
      for (c in entries) {
        val v = shown.firstOrNull { it.conn.id == c.id }
        rows.add(ListedVault(id, true, v != null,
          v != null && settled(v)))
      }
    }
    return Readiness.pending(rows)
  }

  // True once every placed keyring server has a view and none is still loading.
  fun vaultsReady(): Boolean {
    val k = keyring ?: return false
    val shown = servers.toList()
    // Only counts are compared, so any views at all can make up the number of placed servers.
    return shown.size >= k.servers.count { !it.unplaced } && shown.none { it.loading }
  }

  // Whether the link answers with a server list. Without a link there is nothing to
  // wait for.
  fun linkAnswers(): Boolean {
    val l = link ?: return true
    return try {
      l.servers() != null
    } catch (e: Exception) {
      false
    }
  }

  // Finds the view for an id: by its own id, its link ids or its keyring sid, and
  // last by the link's server of that id, matched on address or name. A view found
  // through the link remembers the id.
  fun serverFor(id: String): ServerView? {
    if (id.isBlank()) return null
    serverView(id)?.let { return it }
    servers.firstOrNull {
      it.conn.linkId == id || it.linkId == id || keyring?.server(it.conn.id)?.sid == id
    }?.let { return it }
    val l = link ?: return null
    val listed = try {
      l.servers()
    } catch (e: Exception) {
      null
    } ?: return null
    val ls = listed.firstOrNull { it.id == id } ?: return null
    val address = vaultAddress(ls)
    // With no address, the match is by name alone, and the first match wins.
    val v = servers.firstOrNull { view ->
      (address != null && view.conn.addresses.any { it == address }) || view.conn.name == ls.name
    } ?: return null
    rememberLink(v, id)
    return v
  }

  private fun rememberLink(v: ServerView, id: String?) {
    if (id == null) return
    v.linkId = id
    val k = keyring ?: return
    val kept = k.server(v.conn.id) ?: return
    // The keyring is written only when the stored link id differs.
    if (kept.linkId != id) {
      k.put(kept.copy(linkId = id))
    }
  }

  fun closeSettings() {
    // Without an open keyring but with a connector file, the lock page is shown instead of Home.
    go(if (keyring == null && hasConnectorFile) Screen.Locked else Screen.Home)
  }

  fun showLockPage() {
    if (keyring == null && screen == Screen.Settings) {
      closeSettings()
    }
  }

  // Goes one page back. Returns false on Home and the lock page, where there is
  // nowhere back to go.
  fun back(): Boolean {
    when (val s = screen) {
      is Screen.Home, is Screen.Locked -> return false
      is Screen.AddServer -> {
        start = Start.Form
        moreOptions = false
        go(Screen.Home)
      }
      is Screen.ChangeServer -> go(Screen.Server(s.id))
      is Screen.Item -> go(Screen.Server(s.id))
      is Screen.Folders -> go(Screen.Server(s.id))
      is Screen.AddMachine -> {
        machines.add = null
        go(Screen.Server(s.id))
      }
      is SharingScreen -> go(Screen.Server(s.id))
      is ShareScreen -> go(SharingScreen(s.id))
      is Screen.EditItem -> go(s.itemId?.let { Screen.Item(s.id, it) } ?: Screen.Server(s.id))
      is Screen.Settings -> closeSettings()
      is Screen.OpenFile -> go(
        if (keyring != null) Screen.Copies
        else if (hasConnectorFile) Screen.Locked
        else Screen.Home
      )
      is Screen.RecoveryKey -> {
        // While the key is shown automatically, back stays on this page yet still returns true.
        if (!recoveryAuto) {
          recoveryKey = null
          go(if (keyring != null) Screen.Settings else Screen.Home)
        }
      }
      is Screen.ChangeAll, is Screen.ChangeMain, is Screen.Copies, is Screen.OtherDevices,
      is Screen.BackupServer, is Screen.AutoLock, is Screen.Pin, is Screen.AllowedApps,
      is Screen.NeverSites -> go(Screen.Settings)
      else -> go(Screen.Home)
    }
    return true
  }

  // Opens the keyring with what was typed: as the password, then as a one-time code,
  // then through the password sealed on this device.
  fun unlock(main: String) {
    io {
      val t0 = System.nanoTime()
      val d0 = Sealed.derivations.get()
      val (k, problem) = Keyring.open(connectorStore, main, iterations)
      stepLog("unlock: Keyring opened", t0, d0)
      if (k == null) {
        // A damaged connector cannot be opened by any secret, so the code and the seal are not
        // tried.
        if (problem == ConnectorProblem.DAMAGED) {
          lockedError = null
          connectorDamaged = true
          return@io
        }
        val code = OnePass.code(main)
        // When the typed text already is the code, the first open tried it, so another costly
        // derivation is skipped.
        if (code != null && code != main) {
          val (byCode, codeProblem) = Keyring.open(connectorStore, code, iterations)
          if (byCode != null) {
            afterOpen(byCode, code)
            offerPassword()
            return@io
          }
          if (codeProblem == ConnectorProblem.DAMAGED) {
            lockedError = null
            connectorDamaged = true
            return@io
          }
        }
        val seal = readPassSeal()
        if (seal != null) {
          val plain = Sealed.open("lvpass", seal, main, pinIterations).plain
          val pass = if (plain != null) String(plain, Charsets.UTF_8) else null
          if (pass != null) {
            val (bySeal, sealProblem) = Keyring.open(connectorStore, pass, iterations)
            if (bySeal != null) {
              afterOpen(bySeal, pass)
              return@io
            }
            if (sealProblem == ConnectorProblem.DAMAGED) {
              lockedError = null
              connectorDamaged = true
              return@io
            }
            // The seal opened but its password no longer opens the keyring, so the seal is dropped
            // and only the recovery code can help.
            dropPassSeal()
            lockedError = "Your password no longer opens LibreVault on this device. Use your recovery code."
            return@io
          }
          // A seal exists but the typed text did not open it.
          lockedError = "That isn't your password or recovery code."
          return@io
        }
        lockedError = "That isn't the Keyring password."
        connectorDamaged = false
        return@io
      }
      afterOpen(k, main)
      // A one-time code typed on the first try also leads to the offer to set a password.
      if (OnePass.code(main) == main) {
        offerPassword()
      }
    }
  }

  private fun afterOpen(k: Keyring, main: String) {
    // Read up front, before the steps below run.
    val byCaller = openedByCaller
    lockedError = null
    connectorDamaged = false
    unlockReason = null
    lockedNotice = null
    autoLock.touch()
    mainPw = main
    val t0 = System.nanoTime()
    val d0 = Sealed.derivations.get()
    keyring = k
    setUpDevices(k, main)
    stepLog("unlock: places and doors", t0, d0)
    loadServers(k)
    stepLog("unlock: servers listed", t0, d0)
    screen = Screen.Home
    stepLog("unlock: Home shown, everything after this runs in the background", t0, d0)
    backToCaller()
    asidesHealed = false
    keepSoon()
    refreshLinks()
    if (!byCaller) {
      offerRecoveryKey()
    }
  }

  private fun healKeyring() {
    val k = keyring ?: return
    val main = mainPw ?: return
    val l = link ?: return
    // Healing from asides runs at most once per open. afterOpen resets the flag, and a throw there
    // is swallowed so the owned servers are still asked.
    if (!asidesHealed) {
      asidesHealed = true
      runCatching { k.healFromAsides() }.getOrNull()?.let { announceHealed(k, it) }
    }
    val found = ArrayList<String>()
    val keeper = KeyringKeeper(k, carrier(l), main)
    // If the keeper is not strong enough, no server is asked and healTried is left untouched.
    if (!keeper.strongEnough) return
    for (ls in ownedServers()) {
      val id = ls.serverId!!
      // The unset default is Long.MIN_VALUE / 2 rather than Long.MIN_VALUE, so now minus it cannot
      // overflow and an id never asked always clears the 600000 gap. The time is stored before
      // asking, so a slow ask is not repeated by the next pass.
      val now = mono()
      // Each server is asked again only after a pause; a failed ask may be retried
      // at once.
      if (now - (healTried[id] ?: Long.MIN_VALUE / 2) >= 600000L) {
        healTried[id] = now
        try {
          keeper.previous(id)?.let { found.add(it) }
        } catch (e: Exception) {
          // Removing the entry rather than keeping the time lets the next pass ask this server
          // again.
          healTried.remove(id)
        }
      }
    }
    if (found.isEmpty()) return
    val back: List<ConnServer> = try {
      k.heal(found)
    } catch (e: Exception) {
      // A failed heal is still announced, with an empty list.
      emptyList()
    }
    announceHealed(k, back)
  }

  // Give a duplicate server entry its vault back. A duplicate is two or more entries
  // holding the one server sid. This asks each entry's vault how many items it holds
  // and lets EntryPick choose the entry to prefer.
  private fun repickEntries() {
    val k = keyring ?: return
    val sids = k.servers.mapNotNull { it.sid }
    for (sid in sids.groupBy { it }.filter { it.value.size > 1 }.keys) {
      // Ten minutes between looks at the same server.
      val now = mono()
      // Long.MIN_VALUE / 2 stands for never looked at: it makes the first look always pass, and
      // unlike Long.MIN_VALUE it keeps now minus it from overflowing. 600_000 ms is ten minutes.
      if (now - (repickTried[sid] ?: (Long.MIN_VALUE / 2)) < 600_000L) continue
      // The time is stored before the look, so a look that fails still waits ten minutes before
      // the next try.
      repickTried[sid] = now
      val candidates = k.entriesWithSid(sid)
      val occupants = candidates.associate { c ->
        val cfg = k.resolve(c)
        // An unplaced entry, a vault that does not open, or any failure counts as null rather than
        // as zero items.
        c.id to if (!cfg.unplaced) try {
          val vault = vaultFor(cfg.config())
          if (ServerAccess(vault, k).openFromConnector() is Access.Opened) vault.items().size else null
        } catch (e: Exception) { null }
        else null
      }
      // The first candidate is handed over as the current choice. Null means nothing to change.
      val pick = EntryPick.choose(candidates.first().id, occupants) ?: continue
      if (k.prefer(pick)) {
        KeyLog.info("server $sid: entry $pick holds the vault (${occupants[pick]} items), made the entry for it")
        activity.add("Chose the vault that holds your items for a server")
        loadServers(k)
      }
    }
  }

  private fun announceHealed(k: Keyring, back: List<ConnServer>) {
    // An empty list leaves the server list as it is, with no reload.
    if (back.isEmpty()) return
    for (c in back) {
      // A blank entry name falls back to the linked server's name, then to "", which is shown as
      // "A server".
      val name = k.resolve(c).name?.ifBlank { null }
        ?: linkServers.firstOrNull { it.serverId != null && it.serverId == c.sid }?.name
        ?: ""
      val shown = shownName(name).ifBlank { "A server" }
      activity.add("$shown's vault password was put back from an earlier copy")
      KeyLog.info("entry ${c.id} put back from an earlier copy")
    }
    loadServers(k)
    learnFromLink(linkServers.toList())
  }

  // Logs how long one unlock step took and how many key stretchings it ran.
  private fun stepLog(what: String, t0: Long, d0: Int) {
    // Nanoseconds to whole milliseconds, so 2_500_000 ns logs as 2 ms.
    KeyLog.info("$what: ${(System.nanoTime() - t0) / 1_000_000} ms, stretchings ${Sealed.derivations.get() - d0}")
  }

  // Runs work after the unlock on the background runner, inline, or on a daemon
  // thread. A failure is only logged.
  private fun afterUnlock(work: () -> Unit) {
    val run: () -> Unit = {
      try { work() } catch (e: Exception) {
        KeyLog.info("unlock: a background step failed (${e.javaClass.simpleName})")
      }
    }
    when {
      // A given runner is used even when inline is set.
      background != null -> background.invoke(run)
      inline -> run()
      else -> Thread(run, "librevault-after-unlock").apply { isDaemon = true }.start()
    }
  }

  private fun setIdOnly(v: Boolean) { idOnlyState.value = v }
  private fun setCanGoBack(v: Boolean) { canGoBackState.value = v }

  private fun stamp(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))

  private fun moveState() {
    val k = keyring
    setIdOnly(k?.idOnly == true)
    // Going back needs both an id-only Keyring and a record of what it was moved from.
    setCanGoBack(k != null && k.idOnly && k.movedFrom() != null)
  }

  private fun moveSoon() {
    quiet {
      // After a go-back the setting is "back", so no automatic move runs again.
      if (setting("keyringmove") != "back") runMove() else moveState()
    }
  }

  private fun runMove() {
    val k = keyring ?: return
    val m = k.moveToIdOnly(stamp())
    when (m) {
      is Move.Moved -> {
        moveNote = "Your Keyring now holds only an id for each vault. " +
          "Names and addresses stay on this device."
        activity.add("$deviceName moved your Keyring to ids only")
        putSetting("keyringmove", "done")
        moveState()
        keepSoon()
      }
      is Move.Already -> moveState()
      is Move.Refused -> { moveNote = m.why; moveState() }
    }
  }

  // Sets the move setting to auto, then moves now.
  fun moveKeyringNow() = io {
    putSetting("keyringmove", "auto")
    runMove()
  }

  // Undo the move, on this device and on each owned server.
  fun goBackKeyring() = io {
    val k = keyring ?: return@io
    // Without the main password nothing is undone, not even on this device.
    val mp = mainPw ?: return@io
    when (val m = k.goBack(stamp())) {
      is Move.Refused -> { moveNote = m.why; return@io }
      is Move.Already -> { moveState(); return@io }
      is Move.Moved -> {}
    }
    putSetting("keyringmove", "back")
    moveState()
    // Tell each server to take its copy off. One that cannot be reached keeps it.
    val l = link
    val adopted = if (l != null) ownedServers() else emptyList()
    val coming = mutableListOf<String>()
    val kept = mutableListOf<String>()
    if (l != null) {
      val kp = KeyringKeeper(k, carrier(l), mp)
      for (os in adopted) {
        val outcome = try {
          // A null serverId throws here and is counted as keeping its copy.
          kp.goBackOn(os.serverId!!)
        } catch (e: Exception) {
          KeptOutcome(Kept.FAILED)
        }
        // Any outcome other than PLACED, failures included, counts as keeping its copy.
        if (outcome.state == Kept.PLACED) coming.add(os.name)
        else kept.add(os.name)
      }
    }
    moveNote = "Your Keyring is the older kind again on this device" +
      (if (coming.isNotEmpty()) " and on " + listWords(coming) else "") + "." +
      (if (kept.isNotEmpty()) " " + listWords(kept) + " could not be changed and keeps its copy." else "")
    activity.add("$deviceName took your Keyring back to the older kind")
  }

  // An unlock carrying its recovery key, which sets a new main password.
  fun recoverWithKey(recoveryKey: String, newMain: String) = io {
    // A DAMAGED warning means the file itself is unreadable. Any other failure is reported as a
    // wrong key.
    val (k, warn) = Keyring.openWithRecovery(connectorStore, recoveryKey, newMain, iterations)
    if (k == null) {
      lockedError =
        if (warn == ConnectorProblem.DAMAGED) "This device's Keyring file can't be read."
        else "That recovery key doesn't open this Keyring."
      return@io
    }
    // The places file is read with the Keyring's places key and saved under the new
    // password. Failing here must not stop the recovery itself.
    try {
      val pk = k.placesKey()
      // Nothing is saved when the places file does not load with the key.
      if (placesBook.loadWithKey(pk)) placesBook.save(newMain, true, pk)
    } catch (e: Throwable) { }
    loginBook.save(newMain)
    peerBook.save(newMain)
    afterOpen(k, newMain)
    notice = "Your Keyring is open again, with its new password."
  }

  // What an unlock sets up once the Keyring is open: places, the backup time, sync and
  // the Keyring watch now, then the books and the rest in the background.
  private fun setUpDevices(k: Keyring, main: String) {
    loginBook.beginLoad()
    peerBook.beginLoad()
    var t0 = System.nanoTime()
    var d0 = Sealed.derivations.get()
    // The full places read runs only when the fast one reports it was not used.
    val usedFast = k.usePlacesFast(placesBook)
    if (!usedFast) k.usePlaces(placesBook)
    stepLog("unlock: places", t0, d0)
    k.onBackupSaved = { markBackup() }
    // A missing or unreadable file, or text that is not a number, gives 0.
    backupAt = runCatching { backupAtFile.readText().trim().toLong() }.getOrDefault(0L)
    startSync(k, main)
    watchKeyring(k)
    afterUnlock {
      // With a worker thread the peer book is read while the login book is read here.
      // Inline or on the given runner, both are read in turn.
      val tBooks = System.nanoTime(); val dBooks = Sealed.derivations.get()
      // The given runner wins over inline, matching afterUnlock.
      if (inline || background != null) {
        runCatching { peerBook.load(main) }
        runCatching { loginBook.load(main) }
      } else {
        val peerWorker = Thread({
          try {
            peerBook.load(main)
          } catch (e: Exception) {
            KeyLog.info("unlock: devices book could not be read")
          }
        }, "librevault-peers").apply { isDaemon = true }
        peerWorker.start()
        // The join sits in finally so the peer book is fully read before the steps below use it.
        try {
          runCatching { loginBook.load(main) }
        } finally {
          peerWorker.join()
        }
      }
      stepLog("unlock: logins and devices books read", tBooks, dBooks)
      // The vault connector backup from the login book, made once.
      val lg = loginBook.backup
      // Only the first login seen builds the backup; later unlocks keep it.
      if (backup == null && lg != null) {
        backup = SshConnectorBackup(sshFor(lg))
      }
      // A saved, non-empty backup name wins over the login's own name.
      val saved = if (lg != null) {
        runCatching { backupNameFile.readText().trim() }
          .getOrNull()?.takeIf { it.isNotEmpty() }
      } else null
      backupName = saved ?: lg?.name
      // With no saved name the time falls back to never read.
      backupNameAt = if (saved != null) mono() else Long.MIN_VALUE / 2
      k.backup = backup
      ownPublic = loginBook.deviceKey?.publicLine ?: ""
      refreshPeers()
      if (lg != null) {
        // Pending stays set while the push reports failure.
        backupPending = !k.pushBackup()
        stepLog("unlock: LibreBackup copy sent", tBooks, dBooks)
      }
      weeklyTick()
      // The id-only move runs last.
      moveSoon()
    }
  }

  // The sync host and its TCP server. A negative port leaves sync off. Steps away
  // quietly if the port is busy.
  private fun startSync(k: Keyring, main: String) {
    // A second unlock closes the old server before opening a new one on the same port.
    tcp?.close()
    tcp = null
    if (syncPort < 0) return
    // Both lambdas read keyring and mainPw at call time, so the host sees a later unlock or
    // password change.
    val host = SyncHost({ keyring }, peerBook, deviceName, { mainPw }).also { syncHost = it }
    val server = TcpSyncServer(host, null, syncPort)
    tcp = try {
      server.start()
      server
    } catch (e: IOException) {
      null
    }
    // Every Keyring change is synced out to the peers.
    k.onChange = { syncNow() }
  }

  // Chains keepSoon after whatever change handler the Keyring already has.
  private fun watchKeyring(k: Keyring) {
    // The handler in place now is kept and runs before keepSoon.
    val downstream = k.onChange
    k.onChange = {
      downstream?.invoke()
      keepSoon()
    }
  }

    /**
     * Syncs the Keyring with every peer.
     *
     * Runs [syncAll] with transports built from each peer's address, then folds
     * the outcomes into the visible state.
     */
    fun syncNow() {
        // Nothing to sync while no Keyring is open.
        val k = keyring ?: return
        val client = SyncClient(peerBook, deviceName)
        val outcomes = syncAll(peerBook, client, k) { peer ->
            peer.address?.let { transportFor(it, peer.port) }
        }
        for ((id, outcome) in outcomes) {
            // Same and Merged both read "In step". syncState outlives refreshPeers, so a peer
            // keeps its last outcome until the next sync.
            syncState[id] = when (outcome) {
                SyncOutcome.Same, SyncOutcome.Merged -> "In step"
                SyncOutcome.NeedsMain -> "Needs the new Keyring password"
                SyncOutcome.Unreachable -> "Waiting"
                SyncOutcome.Refused -> "Not allowed"
            }
        }
        // Only a merge changes the Keyring contents, so Same leaves the server list alone.
        if (outcomes.values.any { it == SyncOutcome.Merged }) {
            loadServers(k)
            keepDirty = true
        }
        refreshPeers()
        // Pending is only reported while a backup is attached.
        backupPending = backup != null && k.backupPending
    }

    /** Re-reads the peer book and any waiting requests onto the screen. */
    fun refreshPeers() {
        // Both lists are rebuilt whole on every refresh rather than patched.
        peers.clear()
        peerBook.peers.forEach {
            peers.add(PeerView(it.id, it.name, syncState[it.id] ?: "Not checked yet"))
        }
        joinRequests.clear()
        // With no sync host running, the request list stays empty.
        syncHost?.waiting()?.let { joinRequests.addAll(it) }
    }

    /** Lets a waiting device in. */
    fun allow(r: JoinRequest) {
        syncHost?.approve(r.ticket)
        // Refreshing drops the answered request and shows the newly allowed device.
        refreshPeers()
        notice = "${r.name} can now keep the LibreVault Keyring in step."
    }

    fun deny(r: JoinRequest) {
        syncHost?.deny(r.ticket)
        refreshPeers()
    }

    /** Forgets a device's access. */
    fun removePeer(id: String) {
        peerBook.remove(id)
        // The removal reaches disk only when the Keyring password is known.
        mainPw?.let { peerBook.save(it) }
        refreshPeers()
    }

    /**
     * Pairs with the LibreBackup link in the form.
     *
     * Before a Keyring is open the login waits in [pendingLogin]; afterwards it
     * becomes this Keyring's backup.
     */
    fun addBackupServer() = io { pairBackup(formLink, formSource.takeIf { it.isNotBlank() }, deviceName) }

    private fun pairBackup(linkText: String, source: String?, device: String) {
        // Cleared first so an earlier error doesn't stay on screen.
        backupMessage = null
        val parsed = BackupPairing.parseLink(linkText)
        if (parsed == null) {
            backupMessage = "That isn't a LibreBackup link. It starts with zalvotix://backup."; return
        }
        val http = pairHttp(parsed)
        val (login, problem) = BackupPairing.redeem(http, parsed, device, source, platform.osName, keyLabel(device))
        if (login == null) {
            backupMessage = problem
            return
        }
        val k = keyring
        val main = mainPw
        // The login can only be saved and attached when both a Keyring and its password are
        // present.
        if (k != null && main != null) {
            // A Keyring is open: the new login becomes its backup.
            loginBook.backup = login
            loginBook.save(main)
            reportedKeyFile.delete()
            // The model and the Keyring hold the same backup instance.
            backup = SshConnectorBackup(sshFor(login))
            k.backup = backup
            backupName = login.name
            k.onBackupSaved = { markBackup() }
            // pushBackup returning false leaves the backup pending; replacingBackup is cleared
            // only after a push that went through.
            backupPending = !k.pushBackup()
            backupMessage = null
            formLink = ""
            if (!backupPending) replacingBackup = false
        } else {
            // restoreMain later picks this login up.
            pendingLogin = login // no Keyring open yet: kept for later
        }
    }

    /** Removes the backup server. */
    fun removeBackupServer() = io { dropBackup() }

    /**
     * Pairs with the LibreBackup link in the form to restore a Keyring from it,
     * then asks for the Keyring password.
     */
    fun restorePair() = io {
        backupMessage = null
        val parsed = BackupPairing.parseLink(formLink)
        if (parsed == null) {
            backupMessage = "That isn't a LibreBackup link. It starts with zalvotix://backup."
            return@io
        }
        val http = pairHttp(parsed)
        val (login, problem) =
            BackupPairing.redeem(
                http,
                parsed,
                deviceName,
                formSource.takeIf { it.isNotBlank() },
                platform.osName,
                keyLabel(deviceName),
            )
        if (login == null) {
            backupMessage = problem
            return@io
        }
        pendingLogin = login
        start = Start.RestoreMain
    }

    /**
     * Restores the Keyring from LibreBackup with the Keyring password, then
     * offers the recovery key.
     */
    fun restoreMain(main: String) = io {
        // pendingLogin is cleared only after a successful restore, so a wrong password can be
        // retried with the same login.
        val login = pendingLogin ?: return@io
        val newBackup = SshConnectorBackup(sshFor(login))
        val (k, problem) = Keyring.restore(connectorStore, newBackup, main, iterations)
        if (k == null) {
            lockedError =
                if (problem == ConnectorProblem.WRONG_MAIN) {
                    "That isn't the Keyring password."
                } else {
                    "LibreBackup has no copy that can be opened."
                }
            return@io
        }
        lockedError = null
        backup = newBackup
        k.backup = newBackup
        loginBook.backup = login
        loginBook.save(main)
        pendingLogin = null
        mainPw = main
        // The Keyring is set before setUpDevices and loadServers, which work on it.
        keyring = k
        setUpDevices(k, main)
        loadServers(k)
        start = Start.Form
        screen = Screen.Home
        offerRecoveryKey()
    }

    /**
     * Asks the device already holding the Keyring to let this one in.
     *
     * The form's link field holds its address as host:port.
     */
    fun joinAsk() = io {
        joinMessage = null
        try {
            val address = formLink.trim()
            val host = address.substringBefore(':')
            val port = address.substringAfter(':', "").toIntOrNull() ?: 47190
            val transport = transportFor(host, port)
            val client = SyncClient(peerBook, deviceName)
            // This device's own sync port goes along with the request.
            val requesting = client.requestJoin(
                transport,
                formSource.takeIf { it.isNotBlank() },
                syncPort.takeIf { it >= 0 } ?: 47190,
            )
            if (requesting == null) {
                joinMessage = "That device didn't take the request. Try again."
                return@io
            }
            joining = requesting
            joinCode = SyncProof.spaced(requesting.code)
            start = Start.JoinWaiting
            joinHost = address to requesting.hostName
        } catch (_: IOException) {
            joinMessage = "Couldn't reach that device. Check its address and that LibreVPN is on."
        }
    }

    /** Asks the other device whether the join request was answered. */
    fun joinPoll() = io {
        val requesting = joining ?: return@io
        // Polling parses the same address text the request used, so it reaches the same device the
        // request went to.
        val (address, _) = joinHost ?: return@io
        try {
            val host = address.substringBefore(':')
            val port = address.substringAfter(':', "").toIntOrNull() ?: 47190
            when (val poll = SyncClient(peerBook, deviceName).poll(transportFor(host, port), requesting)) {
                is SyncClient.Poll.Approved -> {
                    joinSealed = poll.sealed
                    joinSecret = poll.secret
                    joinHost = address to poll.hostName
                    // The peer is added before the Keyring password is known.
                    peerBook.add(SyncPeer(poll.hostId, poll.hostName, poll.secret, host, port))
                    start = Start.JoinMain
                }
                SyncClient.Poll.Denied -> {
                    joinMessage = "The other device said no."
                    start = Start.JoinForm
                    joining = null
                }
                // No answer yet: nothing to do.
                SyncClient.Poll.Waiting -> Unit
            }
        } catch (_: IOException) {
            joinMessage = "Lost touch with the other device."
        }
    }

    /** Opens the received Keyring with the Keyring password. */
    fun joinMain(main: String) = io {
        val sealed = joinSealed ?: return@io
        // On failure joinSealed is kept, so another password can be tried without asking the other
        // device again.
        val (k, problem) = Keyring.adopt(connectorStore, sealed, main, iterations)
        if (k == null) {
            lockedError =
                if (problem == ConnectorProblem.WRONG_MAIN) {
                    "That isn't the Keyring password."
                } else {
                    "That copy can't be opened."
                }
            return@io
        }
        lockedError = null
        mainPw = main
        keyring = k
        // The peer book is saved only once the password opens the Keyring.
        peerBook.save(main)
        joinSealed = null
        joining = null
        setUpDevices(k, main)
        loadServers(k)
        start = Start.Form
        screen = Screen.Home
    }

    /** Builds the comment for a generated key from its fingerprint. */
    private fun keyLabel(device: String): (String) -> String = { fp -> KeyComment.make("librevault", null, device, fp) }

    /** This device's LibreVault login key — loaded, or made the first time asked. */
    private fun deviceKey(): DeviceKey {
        loginBook.deviceKey?.let { return it }
        val fresh = DeviceKeys.generateLabelled(keyLabel(deviceName))
        loginBook.deviceKey = fresh
        // Like every loginBook save, this needs the Keyring password. ownPublic is set only when a
        // new key is made.
        mainPw?.let { loginBook.save(it) }
        ownPublic = fresh.publicLine
        return fresh
    }

    fun prepareDevices(v: ServerView) {
        // Called for its side effect; the key is made and stored once, then reused.
        deviceKey() // makes sure this device's key exists
        // A server counts as connected once its id has a stored login.
        deviceLogin[v.conn.id] = v.conn.id in loginBook.servers
        if (deviceLogin[v.conn.id] == true) loadDevices(v)
    }

    /**
     * Checks that this device's key can log in to the server over SSH, and
     * saves that login when it can.
     */
    fun connectDevices(
        v: ServerView,
        user: String,
    ) = io {
        val key = deviceKey()
        // Only the server's first address is used.
        val host = hostOf(v.conn.addresses.first())
        // Any message from an earlier check is cleared before this one runs.
        deviceMessage.remove(v.conn.id)

        // A pinned login gives the host keys, port and user; otherwise the host
        // keys are read fresh. A blank user falls back to the pinned one, then root.
        val pinned = pinnedFor(v)
        // Without a pin the host keys are read on port 22, and the login below also uses 22.
        val keys = pinned?.hostKeys ?: scanHostKeys(host, 22)
        if (keys.isEmpty()) {
            deviceMessage[v.conn.id] = "Couldn't reach ${v.name} over SSH."; return@io
        }
        val login =
            BackupLogin(
                v.name,
                host,
                pinned?.port ?: 22,
                (if (pinned != null && user.isBlank()) pinned.user else user).ifBlank { "root" },
                keys,
                key.privatePem,
                key.publicLine,
                "dev",
            )
        try {
            // Running "true" does nothing on the server; it only proves the key can log in. A
            // host-key mismatch gets its own message, and any other IOException is taken to mean
            // the key isn't authorized yet.
            sshFor(login).run("true")
        } catch (_: HostKeyMismatch) {
            // Nothing is saved when the host key doesn't match.
            deviceMessage[v.conn.id] =
                "The SSH host key of ${v.name} is not the one " +
                    (if (pinned != null) "the ZalvoTix app pinned" else "that was pinned") +
                    ", so nothing was connected. Check that this is the right server."
            return@io
        } catch (_: IOException) {
            deviceMessage[v.conn.id] =
                "This device's key isn't allowed on ${v.name} yet. " +
                "Add the line above to the server's authorized keys, then check again."
            return@io
        }

        // The login is stored only after the test command succeeded. It is written to disk only
        // while the Keyring password is known.
        loginBook.servers[v.conn.id] = login
        mainPw?.let { loginBook.save(it) }
        deviceLogin[v.conn.id] = true
        loadDevices(v)
    }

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
                if (prev != null && prev.conn.copy(at = 0L) != resolved.copy(at = 0L)) {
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
        val floor = if (screenOn) FRESH_ON_SCREEN_MS
            else if (platform.keepsFreshOffScreen) FRESH_OFF_SCREEN_MS else return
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
            val due = if (fails == 0) atLeastMs else maxOf(atLeastMs, minOf(FRESH_BACKOFF_MAX_MS, 15_000L shl minOf(fails, 8)))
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

    /**
     * Refresh the links, then each server, or only `only` when given.
     * A failure on one server doesn't stop the others.
     */
    fun refreshServers(only: ServerView? = null) {
        // A second call while a refresh is running returns at once and does nothing, even if it
        // names a different server; the gate is released only when the running one ends.
        if (!refreshGate.compareAndSet(false, true)) return
        refreshing = true
        val work: () -> Unit = {
            try {
                runCatching { refreshLinksNow() }
                // A snapshot, so servers added or removed during the loop don't disturb it.
                val vs = (only?.let { listOf(it) }) ?: servers.toList()
                for (v in vs) runCatching { refreshNow(v) }
            } finally {
                refreshing = false
                refreshGate.set(false)
            }
        }
        if (inline) work() else worker.execute(work)
    }

    private fun apply(v: ServerView, a: Access) {
        v.access = a
        if (a is Access.Opened) {
            // An open server starts over, with no refusal or retry remembered.
            refusedOnce.remove(v.conn.id)
            retried.remove(v.conn.id)
        }
        val fresh = v.vault.items()
        val syncedAt = v.vault.syncedAt
        v.items = FirstSync.items(
            fresh = fresh, known = v.items,
            syncedAt = syncedAt, lastSync = v.lastSync,
        )
        v.lastSync = syncedAt
        val open = a is Access.Opened
        val terms = !v.items.isEmpty()
        // Only ever set to true here; nothing in apply clears it.
        if (FirstSync.done(terms, syncedAt, open || a is Access.Fixed)) v.synced = true
        v.waiting = v.vault.waiting
        v.offline = v.vault.offline
        v.viaCopy = v.vault.viaCopy
        v.viaCopyAt = v.vault.viaCopyAt
        v.loading = false
        // Only a fixed access leaves a note up.
        if (a is Access.Fixed) {
            v.note = a.message
        }
        if (open) {
            tidy(v)
            machines.keepSoon(v)
        }
    }

    /** The ids that stand for this server, and a lookup of the other
     *  servers' names by id. */
    fun tidyContext(v: ServerView): TidyContext = TidyContext(
        setOfNotNull(v.conn.id, v.linkId, v.conn.linkId),
    ) { if (it.isBlank()) null else viewNow(it)?.takeIf { vv -> vv !== v }?.name }

    /**
     * File what's waiting into folders, quietly, on an open server that is
     * online and not shown from a copy.
     */
    private fun tidy(v: ServerView) {
        try {
            if (!v.vault.isOpen || v.vault.offline || v.vault.viaCopy != null) return
            if (Tidy.pending(v.items).isEmpty()) return
            val key = v.conn.id
            // Wait out the pause set after a stopped or failed run.
            if (wall() < (tidyAfter[key] ?: 0L)) return
            val result = Tidy.run(v.vault, tidyContext(v))
            // A stopped run pauses tidying on this server for a while; a finished one doesn't.
            tidyAfter[key] = if (result.stopped) wall() + TIDY_AGAIN else 0L
            if (result.tidied > 0) {
                activity.add(
                    "Tidied " + (if (result.tidied == 1) "1 entry" else "${result.tidied} entries") +
                        " into folders for ${v.name}",
                )
                // Tidying moved entries, so the list and the waiting count are read again.
                v.items = v.vault.items()
                v.waiting = v.vault.waiting
                v.folderTick++
            }
        } catch (_: Exception) {
            // Try again later; nothing was lost.
            tidyAfter[v.conn.id] = wall() + TIDY_AGAIN
        }
    }

    /** Shows the password field; no call to the server. */
    fun typeInstead(v: ServerView) {
        v.access = Access.NeedsPassword(0, null)
    }

    fun typePassword(v: ServerView, password: String) = io {
        apply(v, accessFor(v).type(password))
    }

    /** Only the digits of a typed or pasted code are sent. */
    fun typeCode(v: ServerView, code: String) = io {
        // For example "123 456" is sent as "123456".
        apply(v, accessFor(v).withCode(code.filter { it.isDigit() }))
    }

    /** Try again every server that is offline or unreachable, except one
     *  whose item is open in the editor. */
    fun retryUnreachable() = io {
        for (v in servers.toList()) {
            // A server whose item is open in the editor still refreshes its copy below, but is not
            // retried.
            val inUse = (screen as? Screen.EditItem)?.id == v.conn.id
            // A server shown from its copy refreshes that copy first.
            if (v.viaCopy != null && v.vault.refreshFromStandby()) {
                v.items = v.vault.items()
                v.viaCopyAt = v.vault.viaCopyAt
                v.folderTick++
            }
            // Offline is retried too.
            if ((v.offline || v.access is Access.Unreachable) && !inUse) {
                val next = accessFor(v).retry()
                if (next != null) {
                    // Read before apply, which overwrites v.offline with the vault's new state.
                    val afterOffline = v.offline
                    apply(v, next)
                    checkCopy(v)
                    // Back from offline: say so.
                    if (afterOffline && next is Access.Opened && !next.offline) {
                        // No report counts as 0 sent.
                        v.backLine = CopyText.backOn(v.name, next.report?.sent ?: 0)
                        v.backAt = wall()
                    }
                }
            }
        }
    }

    fun save(v: ServerView, item: VaultItem) = io { saveNow(v, item) }

    /** Saves on the calling thread, leaves a note on what happened, and
     *  hands back how it went. */
    private fun saveNow(v: ServerView, item: VaultItem): Saved {
        val outcome = v.vault.save(item)
        // Every save replaces the note; Waiting and unlisted outcomes clear it.
        v.note = when (outcome) {
            is Saved.Waiting -> null
            is Saved.ServerWon -> {
                val survivor = outcome.keptAs
                if (survivor != null) {
                    "Someone else changed ${outcome.name} at the same time. Theirs was kept, " +
                        "and yours is saved as $survivor in your own passwords."
                } else {
                    "The server had a newer version of ${outcome.name}, so that one was kept."
                }
            }
            is Saved.ReadOnly -> "${outcome.name} is shared with you to read only, so it wasn't changed."
            else -> null
        }
        v.items = v.vault.items()
        v.waiting = v.vault.waiting
        v.offline = v.vault.offline
        v.viaCopy = v.vault.viaCopy
        v.viaCopyAt = v.vault.viaCopyAt
        return outcome
    }

    /** [SaveRules] decides where a new login goes; this carries the
     *  decision out and returns what to say about it. */
    fun saveNewLogin(l: NewLogin): String? {
        keyring ?: return null
        val targets = servers.map {
            // Only a server that is open and done loading can take the save.
            SaveTarget(it.conn.id, fullName(it), it.access is Access.Opened && !it.loading, it.items)
        }
        val plan = SaveRules.plan(targets, l)
        val intoWhat = when (plan) {
            is SaveRules.Plan.Add -> plan.target
            is SaveRules.Plan.Update -> plan.target
            is SaveRules.Plan.Same -> plan.target
            else -> null
        }
        val v = servers.firstOrNull { it.conn.id == intoWhat }
        when (plan) {
            is SaveRules.Plan.Add -> saveNow(v!!, plan.item)
            is SaveRules.Plan.Update -> saveNow(v!!, plan.item)
            else -> {}
        }
        // Same and other plans save nothing but still get something to say.
        return SaveRules.say(plan, v?.name)
    }

    /** The keep prompt's save: [SaveRules] decides where the sign-in belongs. */
    fun saveSignIn(loginId: String, name: String, username: String, site: String, password: String, totp: String? = null): String? {
        keyring ?: return null
        val targets = servers.map {
            SaveTarget(it.conn.id, fullName(it), it.access is Access.Opened && !it.loading, it.items)
        }
        val plan = SaveRules.signIn(targets, loginId, name, username, site, password, totp)
        val v = servers.firstOrNull {
            // The `return null` here leaves saveSignIn itself, since firstOrNull is inline: a plan
            // other than Add, Update or Same gives null, as does a target with no matching server.
            it.conn.id == when (plan) {
                is SaveRules.Plan.Add -> plan.target
                is SaveRules.Plan.Update -> plan.target
                is SaveRules.Plan.Same -> plan.target
                else -> return null
            }
        } ?: return null
        val outcome = when (plan) {
            is SaveRules.Plan.Add -> saveNow(v, plan.item)
            is SaveRules.Plan.Update -> saveNow(v, plan.item)
            else -> return ""
        }
        activity.add("Kept the sign-in for ${v.name}")
        // An empty string means it was saved right away.
        return if (outcome is Saved.Waiting) "Waiting to save to ${v.name}" else ""
    }

    /** Adds a site to one of your own logins, on the open server that holds it. */
    fun addSiteToLogin(loginId: String, site: String): String? {
        keyring ?: return null
        val v = servers.firstOrNull { x ->
            x.access is Access.Opened && !x.loading &&
                x.items.any { it.id == loginId && it.orgId.isEmpty() && !it.isLocal }
        } ?: return null
        val item = v.items.first { it.id == loginId }
        val displayName = item.name.ifBlank { "this login" }
        // A site with no readable host saves nothing.
        val host = WebMatch.hostOf(site) ?: return null
        if (item.sites.any { it.trim().lowercase().trimEnd('/') == site.trim().lowercase().trimEnd('/') }) {
            return "${host.removePrefix("www.")} is already saved for $displayName"
        }
        // The site is added as one more URI; the others are kept.
        saveNow(v, item.copy(moreUris = item.moreUris + site))
        return "Saved ${host.removePrefix("www.")} for $displayName"
    }

    /** The state of the first installed browser, or null when there is no
     *  autofill or it names no browser. */
    fun browserState(): AutofillPrompt.ThirdParty? {
        val owner = platform.autofill
        if (owner == null || owner.browserName == null) return null
        return owner.browsers()?.firstOrNull()?.state
    }

    /** Whether the browser card is due, from the browser's state, whether
     *  it was done, and when it was last closed. */
    private fun browserCardDue(now: Long): Boolean {
        return AutofillPrompt.browserCardDue(
            browserState(), setting("autofillbrowser") == "done",
            setting("autofillbrowserclosed")?.toLongOrNull() ?: 0L, now,
        )
    }

    /** Is it time to ask? About autofill first, else about the browser:
     *  never both at once. */
    fun checkAutofillAsk(now: Long = wall()) {
        val owner = platform.autofill ?: return
        // One question at a time.
        if (autofillStep != AutofillStep.NONE) return
        // A missing or unreadable time of the last ask counts as 0.
        if (AutofillPrompt.due(owner.supported, owner.isOn(), setting("autofillasked")?.toLongOrNull() ?: 0L, now)) {
            autofillStep = AutofillStep.ASK
        } else if (owner.supported && owner.isOn() && browserCardDue(now)) {
            autofillStep = AutofillStep.BROWSER
        }
    }

    fun autofillNotNow() {
        // The time of "not now", in milliseconds, is what due() reads back as the last ask.
        putSetting("autofillasked", wall().toString())
        autofillStep = AutofillStep.NONE
    }

    /** After the autofill question was answered by turning it on, the
     *  browser card follows if it is due. */
    fun autofillIsNowOn() {
        // Only an answer to the autofill question moves on to the browser card.
        if (autofillStep != AutofillStep.ASK) return
        autofillStep = if (browserCardDue(wall())) AutofillStep.BROWSER else AutofillStep.NONE
    }
    /** Mark the browser step done and move on to the all-set step. */
    fun autofillBrowserIsOn() {
        // This only moves on from the browser step; in any other step it does nothing.
        if (autofillStep != AutofillStep.BROWSER) return
        putSetting("autofillbrowser", "done")
        autofillStep = AutofillStep.ALL_SET
    }

    /** Mark the browser step done outright. */
    fun autofillBrowserDone() {
        putSetting("autofillbrowser", "done")
        autofillStep = AutofillStep.NONE
    }

    /** Close the browser step, remembering when it was closed. */
    fun autofillBrowserLater() {
        putSetting("autofillbrowserclosed", wall().toString())
        autofillStep = AutofillStep.NONE
    }

    /** Close the all-set step. */
    fun autofillAllSetClose() {
        autofillStep = AutofillStep.NONE
    }

    fun checkAllCopies() {
        // The list is copied first, so cards replaced during the loop don't disturb the iteration.
        for (v in servers.toList()) if (v.conn.copies.isNotEmpty()) checkCopy(v)
    }

    /** Summary of the servers' copies; null when there are no copies and no backup to pick. */
    fun backupSummary(): BackupSummary? {
        val backed = servers.filter { it.conn.copies.isNotEmpty() }
        // Null only when there is no backup name and no server has copies.
        if (backupName == null && backed.isEmpty()) return null
        // Each standby line gives one row. A server with copies but no standby lines gives one row
        // from its vault copy, which must then be non-null or this throws.
        val rows = backed.flatMap { v ->
            if (v.standbyLines.isEmpty()) listOf(Triple(v.name, v.conn.vaultCopy!!.backupName, v.copyLine))
            else v.standbyLines.map { (b, l) -> Triple(v.name, b.backupName, l) }
        }
        // A pending backup only counts when a backup name is set.
        return CopyText.summary(rows, backupName != null && backupPending, backupLabel)
    }

    /** Whether the vault copy's address is on the same private network; null without a vault copy. */
    fun vpnUp(v: ServerView): Boolean? {
        val copy = v.conn.vaultCopy ?: return null
        return onSamePrivateNetwork(copy.address)
    }

    /** Approve this device on the server link, then connect. */
    fun allowThisDevice(v: ServerView) = io {
        deviceKey()
        val root = v.linkId
        val l = link
        // Clear the last message before asking again.
        deviceMessage.remove(v.conn.id)
        // "no-link" marks a missing link or link id. It still makes the device manual, but no
        // message is shown for it.
        val err = if (l != null && root != null) l.allowDeviceKey(root, ownPublic, deviceName)
        else "no-link"
        if (err == null) {
            deviceManual.remove(v.conn.id)
            connectDevices(v, "root")
        } else {
            deviceManual[v.conn.id] = true
            if (err != "no-link") deviceMessage[v.conn.id] = err
        }
    }

    /** Run a folder change, then show the folder list as the server now has it. */
    private fun folderChange(v: ServerView, work: () -> Unit) = io {
        try {
            work()
            v.items = v.vault.items()
            v.folderTick++
            v.offline = v.vault.offline
        } catch (e: IOException) {
            // On failure the folder list is left as it was, and only the offline state is
            // refreshed.
            v.offline = v.vault.offline
            notice = "Can't reach ${v.name} right now. Folders are changed on the server, so try again when it answers."
        }
    }

    /** Create a folder, then call [then] with what the vault returned for it. */
    fun createFolder(v: ServerView, name: String, then: (String) -> Unit = {}) =
        folderChange(v) { then(v.vault.createFolder(name)) }

    fun renameFolder(v: ServerView, id: String, name: String) =
        folderChange(v) { v.vault.renameFolder(id, name) }

    fun deleteFolder(v: ServerView, id: String) =
        folderChange(v) { v.vault.deleteFolder(id) }

    /** Delete the server's entries, and its folders when asked. What was deleted
     *  before a failure stays deleted. */
    fun deleteEverything(v: ServerView, serverItems: Boolean, folders: Boolean) {
        // Both checks happen before any work starts, so nothing is deleted while offline or while
        // reading via a copy.
        if (v.offline || v.viaCopy != null) {
            v.wipeResult = "Can't reach ${v.name} right now. Everything is deleted on the server, so try again when it answers."
            return
        }
        v.wipeResult = null
        io {
            val plan = v.vault.wipePlan(serverItems, folders)
            // For example, 3 entries and 2 folders start the line at "Deleting 0 of 5…".
            val total = plan.items.size + plan.folders.size
            try {
                v.wipeLine = "Deleting 0 of $total…"
                v.vault.deleteEverything(plan) { n, m -> v.wipeLine = "Deleting $n of $m…" }
                // For example, 1 entry and 2 folders with folders asked gives "Deleted 1 entry and
                // 2 folders."
                v.wipeResult = "Deleted ${plan.items.size} " +
                    (if (plan.items.size == 1) "entry" else "entries") +
                    (if (folders) " and ${plan.folders.size} " +
                        if (plan.folders.size == 1) "folder" else "folders" else "") + "."
            } catch (e: IOException) {
                v.wipeResult = "Stopped: ${v.name} stopped answering. What was deleted stays deleted. Try again when it answers."
            } catch (e: ServerRefused) {
                // The server's message is cut to 80 characters.
                v.wipeResult = "Stopped: ${v.name} refused (${e.message?.take(80)}). What was deleted stays deleted."
            }
            // This runs after success or a handled failure, so entries deleted before a stop show
            // as gone.
            v.wipeLine = null
            v.items = v.vault.items()
            v.folderTick++
            v.waiting = v.vault.waiting
            v.offline = v.vault.offline
            v.viaCopy = v.vault.viaCopy
            v.viaCopyAt = v.vault.viaCopyAt
        }
    }

    /** Start selecting, with the given entry already selected. */
    fun startSelect(v: ServerView, id: String? = null) {
        v.selecting = true
        if (id != null && id !in v.selected) v.selected.add(id)
    }

    fun endSelect(v: ServerView) {
        v.selecting = false
        v.selected.clear()
    }

    fun toggleSelected(v: ServerView, id: String) {
        // remove returns false when the id was absent, so the id is added instead.
        if (!v.selected.remove(id)) v.selected.add(id)
    }

    /** Add or remove the given ids from the selection. */
    fun setSelected(v: ServerView, ids: Collection<String>, on: Boolean) {
        // Removing first keeps ids from appearing twice when on is true.
        v.selected.removeAll(ids.toSet())
        if (on) v.selected.addAll(ids)
    }

    /** Delete the selected entries. Shared entries are skipped, and so are entries
     *  made by ZalvoTix unless [serverItems]. Nothing is tried while the server
     *  can't be reached. */
    fun deleteSelected(v: ServerView, serverItems: Boolean) {
        if (v.offline || v.viaCopy != null) {
            v.note = "Can't reach ${v.name} right now. Entries are deleted on the server, so try again when it answers."
            return
        }
        val apps = v.items.filter { it.id in v.selected && it.kind.isServerItem }.map { it.id }.toSet()
        val shares = v.items.filter { it.id in v.selected && it.orgId.isNotEmpty() }.map { it.id }.toSet()
        // The ids are fixed from the selection at call time. Shared entries are always left out,
        // and server items are left out unless serverItems is set.
        val ids = v.selected.filter { it !in shares && (serverItems || it !in apps) }
        io {
            try {
                // Show progress while the entries are deleted.
                v.wipeLine = "Deleting 0 of ${ids.size}…"
                v.vault.deleteEverything(ServerVault.Wipe(ids, emptyList())) { n, m -> v.wipeLine = "Deleting $n of $m…" }
                v.note = "Deleted ${ids.size} " + (if (ids.size == 1) "entry" else "entries") +
                    "." + (if (!serverItems && apps.isNotEmpty()) " ${apps.size} made by ZalvoTix " +
                        (if (apps.size == 1) "is" else "are") + " kept." else "")
            } catch (e: IOException) {
                v.note = "Stopped: ${v.name} stopped answering. What was deleted stays deleted."
            } catch (e: ServerRefused) {
                v.note = "Stopped: ${v.name} refused (${e.message?.take(80)}). What was deleted stays deleted."
            }
            v.wipeLine = null
            v.selecting = false
            v.selected.clear()
            v.items = v.vault.items()
            v.waiting = v.vault.waiting
            v.offline = v.vault.offline
            v.viaCopy = v.vault.viaCopy
            v.viaCopyAt = v.vault.viaCopyAt
        }
    }

    /** Move the ids that are selected to one folder. */
    fun moveSelected(v: ServerView, folderId: String) {
        // The selection is copied before the background work, so later changes don't alter what
        // moves.
        val ids = v.selected.toList()
        io {
            val byId = v.items.associateBy { it.id }
            for (id in ids) {
                val it = byId[id] ?: continue
                // Ids missing from the items are skipped, and entries already in that folder are
                // not saved again.
                if (it.folderId != folderId) v.vault.save(it.copy(folderId = folderId))
            }
            v.items = v.vault.items()
            v.waiting = v.vault.waiting
            v.offline = v.vault.offline
            v.viaCopy = v.vault.viaCopy
            v.viaCopyAt = v.vault.viaCopyAt
            v.folderTick++
            v.note = "Moved ${ids.size} " + (if (ids.size == 1) "entry" else "entries") + "."
            v.selecting = false
            v.selected.clear()
        }
    }

    /** Delete one entry. A shared entry the user can't delete only gets a note. */
    fun delete(v: ServerView, id: String) = io {
        val s = v.vault.delete(id)
        if (s is Saved.ReadOnly) v.note = "${s.name} is shared with you, so only whoever runs the share can delete it."
        v.items = v.vault.items()
        v.waiting = v.vault.waiting
        v.offline = v.vault.offline
            v.viaCopy = v.vault.viaCopy
            v.viaCopyAt = v.vault.viaCopyAt
    }

    /** Keep this server separate in the keyring, then rebuild its card. */
    fun keepSeparate(v: ServerView) = io {
        keyring?.keepSeparate(v.conn.id)
        reloadConn(v)
    }

    /** Rebuild one card from the keyring, carrying over its current state. */
    private fun reloadConn(v: ServerView, vault: ServerVault = v.vault) {
        val i = servers.indexOf(v)
        val ring = keyring
        val conn = ring?.server(v.conn.id)
        // Nothing is rebuilt when the card has left the list or the keyring no longer has this
        // server.
        if (conn == null || i < 0) return
        // A non-null conn means the keyring was non-null when it was read just above, which is
        // what the `!!` relies on.
        val fresh = viewOf(keyring!!, conn, vault)
        fresh.access = v.access
        fresh.items = v.items
        fresh.waiting = v.waiting
        fresh.offline = v.offline
        fresh.viaCopy = v.viaCopy
        fresh.viaCopyAt = v.viaCopyAt
        fresh.backLine = v.backLine
        fresh.backAt = v.backAt
        fresh.copyLine = v.copyLine
        fresh.note = v.note
        // The fresh card starts with its own map and list, so the old entries are added to them
        // rather than assigned.
        fresh.copyBadSince.putAll(v.copyBadSince)
        fresh.standbyLines.addAll(v.standbyLines)
        fresh.copyOffer = v.copyOffer
        fresh.linkId = v.linkId
        fresh.loading = false
        // Replacing by index keeps the card in the same place in the list.
        servers[i] = fresh
    }

    fun checkCopy(v: ServerView) = io { checkCopyNow(v) }

    private fun checkCopyNow(v: ServerView) {
        val copies = v.conn.copies
        if (copies.isEmpty()) {
            v.copyLine = null
            v.standbyLines.clear()
            return
        }
        val revision = v.vault.mainRevision()
        val now = wall()
        val lines = copies.map { endpoint ->
            val result = VaultCopyClient(copyHttp(endpoint)).status(endpoint)
            val key = "${endpoint.address}:${endpoint.port}"
            val line = CopyCheck.line(result, revision, now)
            if (result !is CopyStatusResult.Unreachable && result !is CopyStatusResult.Refused &&
                result !is CopyStatusResult.Unusable
            ) {
                // A reachable answer resets the failure clock, so the next failure starts its wait
                // from zero.
                v.copyBadSince.remove(key)
                endpoint to line
            } else {
                // A failing copy shows no line until it has been failing for a while.
                val since = v.copyBadSince.getOrPut(key) { now }
                // A failing copy's first failure time is kept in copyBadSince until a check
                // succeeds. Its line stays hidden until 1_800_000 wall() units have passed since
                // then.
                endpoint to (if (now - since < 1_800_000L) null else line)
            }
        }
        v.standbyLines.clear()
        v.standbyLines.addAll(lines)
        // Safe because copies was checked non-empty above. The first copy's line is the one shown
        // as the main line.
        v.copyLine = lines.first().second
        // A wrong certificate seen by the vault overrides whatever the first copy reported.
        if (v.vault.copyCertificateWrong && v.copyLine?.health != CopyHealth.WRONG_CERTIFICATE) {
            v.copyLine = CopyLine(CopyHealth.WRONG_CERTIFICATE, CopyTone.AMBER)
        }
    }

    // A missing or unreadable file counts as nothing declined. Blank lines are ignored.
    private fun declined(): Set<String> = runCatching {
        declinedFile.readLines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }.getOrDefault(emptySet())

    fun loadCopyOffers() {
        io {
            val link = link ?: return@io
            val list = try {
                link.servers()
            } catch (e: Exception) {
                null
            } ?: return@io
            for (view in servers) {
                val host = hostOf(view.conn.addresses.first())
                val match = list.firstOrNull {
                    it.address == host || it.name == view.conn.name ||
                        vaultAddress(it) == view.conn.addresses.first()
                }
                view.linkId = match?.id
                // Without a match the offer becomes "none", which keeps the server out of
                // copyOffered.
                view.copyOffer = match?.vaultCopy ?: "none"
                rememberLink(view, match?.id)
                if (match != null) adoptStandbys(view, match)
            }
            val now = mono()
            // Snapshot, because turnCopy sets copyOffer to "on", which removes the view from
            // copyOffered mid-loop.
            for (view in copyOffered.toList()) {
                val tries = autoCopyTries[view.conn.id] ?: 0
                // After a failed try, wait longer with each further try.
                if (tries > 0 && now - (autoCopyAt[view.conn.id] ?: 0L) < autoCopyWait(tries)) continue
                // The try is counted before its result is known, so a failing server backs off on
                // the next pass.
                autoCopyTries[view.conn.id] = tries + 1
                autoCopyAt[view.conn.id] = now
                turnCopy(view, "on")
            }
        }
    }

    private fun adoptStandbys(v: ServerView, m: VaultLinkServer) {
        val keyring = this.keyring ?: return
        // Sorting by id keeps the comparison below from seeing a change when only the order
        // differs. Standbys that CopyEndpoint.of rejects are dropped.
        val list = m.standbys.sortedBy { it.id }.mapNotNull { standby ->
            CopyEndpoint.of(
                standby.address, standby.port, standby.certSha256,
                standby.name.ifBlank { backupLabel }, standby.id, standby.app,
            )
        }
        // The app lists no standbys while its copy is on: keep copies set up here without an id.
        if (list.isEmpty() && m.vaultCopy == "on" && v.conn.copies.any { it.id.isBlank() }) return
        if (list.isEmpty() && v.conn.copies.isEmpty()) return
        // An unchanged list skips rewriting the keyring and rechecking.
        if (list == v.conn.copies) return
        keyring.setCopies(v.conn.id, list)
        v.vault.setStandbys(keyring.server(v.conn.id)?.standbysForAccount() ?: emptyList())
        reloadConn(v)
        // The view is looked up again after reloadConn, since the one held may no longer be the
        // listed one.
        serverView(v.conn.id)?.let {
            checkCopy(it)
            it.vault.writeStandbyList(list)
        }
    }

    internal fun setStandbyFor(id: String, list: List<CopyEndpoint>) {
        val keyring = this.keyring ?: return
        keyring.setCopies(id, list)
        val view = servers.firstOrNull { it.conn.id == id } ?: return
        view.vault.setStandbys(keyring.server(id)?.standbysForAccount() ?: emptyList())
        reloadConn(view)
    }

    private fun autoCopyRetry() {
        val now = mono()
        if (copyOffered.any { view ->
                val tries = autoCopyTries[view.conn.id] ?: 0
                // Uses the same wait test as loadCopyOffers, so that reload runs only when some
                // server's wait is over.
                tries > 0 && now - (autoCopyAt[view.conn.id] ?: 0L) >= autoCopyWait(tries)
            }
        ) {
            loadCopyOffers()
        }
    }

    fun declineOffer() {
        // Merges with the file rather than declinedNow, so ids declined earlier stay declined.
        val declined = declined() + copyOffered.map { it.conn.id }
        declinedNow = declined
        runCatching {
            // If the write fails, the decline holds only for this run.
            PrivateFiles.atomic(declinedFile, declined.joinToString("\n") + "\n")
        }
    }

    fun keepCopy(v: ServerView) {
        io { turnCopy(v, "on") }
    }

    fun stopCopy(v: ServerView) {
        io { turnCopy(v, "off") }
    }

    fun keepCopyAll() {
        io {
            for (view in copyOffered.toList()) turnCopy(view, "on")
        }
    }

    fun setCopyUpAgain(v: ServerView) {
        io {
            // Turning on again is tried only after the off step succeeded.
            if (turnCopy(v, "off")) turnCopy(v, "on")
        }
    }

    /** Asks the ZalvoTix app to turn the vault copy of [v] on or off; true when it did. */
    private fun turnCopy(v: ServerView, action: String): Boolean {
        val link = this.link
        v.copyBusy = true
        v.copyMessage = null
        // The same matching rules as loadCopyOffers fill linkId when no earlier load found it.
        if (v.linkId == null && link != null) {
            val list = try {
                link.servers()
            } catch (e: Exception) {
                null
            }
            val host = hostOf(v.conn.addresses.first())
            list?.firstOrNull {
                it.address == host || it.name == v.conn.name ||
                    vaultAddress(it) == v.conn.addresses.first()
            }?.let { v.linkId = it.id }
        }
        val linkId = v.linkId
        try {
            if (link != null && linkId != null) {
                val reply = try {
                    link.vaultCopy(linkId, action)
                } catch (e: Exception) {
                    null
                }
                if (reply == null) {
                    v.copyMessage = "Couldn't reach the ZalvoTix app. Open it, then try again."
                    return false
                }
                if (!reply.ok) {
                    // "refused" and "locked" are replaced by a generic message; any other error
                    // text is shown as is.
                    v.copyMessage = reply.error?.takeIf { it != "refused" && it != "locked" }
                        ?: "The ZalvoTix app isn't ready. Open it, then try again."
                    return false
                }
                if (action == "off") {
                    this.keyring?.setCopies(v.conn.id, emptyList())
                    v.vault.setStandbys(emptyList())
                    v.copyOffer = "possible"
                    v.copyLine = null
                    v.standbyLines.clear()
                    reloadConn(v)
                    activity.add("Stopped keeping a copy of ${v.name}")
                    return true
                }
                val endpoint = CopyEndpoint.of(reply.address, reply.port, reply.certSha256, backupLabel)
                if (endpoint == null) {
                    v.copyMessage = "The ZalvoTix app's answer wasn't understood. Nothing was changed here."
                    return false
                }
                this.keyring?.let { keyring ->
                    val id = v.conn.id
                    // Replaces an existing copy at the same address and port and keeps all the
                    // others.
                    val others = (keyring.server(v.conn.id)?.copies ?: emptyList())
                        .filterNot { it.address == endpoint.address && it.port == endpoint.port }
                    keyring.setCopies(id, others + endpoint)
                    v.vault.setStandbys(keyring.server(v.conn.id)?.standbysForAccount() ?: emptyList())
                }
                v.copyOffer = "on"
                reloadConn(v)
                activity.add("Keeping a copy of ${v.name} on ${endpoint.backupName}")
                serverView(v.conn.id)?.let { checkCopy(it) }
                return true
            }
            v.copyMessage = "Open the ZalvoTix app and add this server there first."
        } finally {
            v.copyBusy = false
            val view = serverView(v.conn.id)
            // If the server's view was replaced meanwhile, the current one gets the same state.
            if (view != null && view !== v) {
                view.copyBusy = false
                view.copyMessage = v.copyMessage
            }
        }
        return false
    }

    /** Runs [work] off the caller's thread unless inline; failures are dropped silently. */
    private fun quiet(work: () -> Unit) {
        // When inline, work runs on the caller's thread and its exceptions reach the caller.
        if (inline) {
            work()
        } else {
            worker.execute {
                try {
                    work()
                } catch (e: Exception) {
                }
            }
        }
    }

    fun refreshLinks() {
        quiet { refreshLinksNow() }
    }

    private fun refreshLinksNow() {
        val link = link ?: return
        val list = try { link.servers() } catch (e: Exception) { null }
        linkAnswered = list != null
        // This snapshot is taken before the steps below run, so pullForRefused and retryRefused
        // both see the refused set as it stood at the start of this refresh. It is empty when the
        // link did not answer.
        val notYet = if (list != null) refusedOnce.toSet() else emptySet()
        // The first moment we saw each server.
        list?.forEach { firstSeenAt.getOrPut(it.id) { mono() } }
        // The observed list is replaced only when its contents differ, so an unchanged answer does
        // not clear and refill it.
        if (list != null && list != linkServers.toList()) {
            linkServers.clear(); linkServers.addAll(list)
        }
        // Drop a found answer for a member vault when the list's memberVault state now contradicts it.
        list?.forEach {
            if (!isMemberVault(it)) return@forEach
            val answer = linkFound[it.id]
            // && binds tighter than ||, so each pair is tested on its own.
            if (answer == Found.VAULT && it.memberVault != "ready" || answer == Found.NONE && it.memberVault == "ready")
                linkFound.remove(it.id)
        }
        // learnFromLink runs before adoptLate, so adoptLate's "no entries" check sees the ids just
        // stored.
        if (list != null) {
            learnFromLink(list)
            adoptLate(list)
            askWhere()
            probeLinked(); autoPick()
            autoSetUp(); autoBackup(); autoCopyRetry(); checkJoin()
            healKeyring()
            repickEntries()
            placeAll()
            forgotFlow()
            reopenMembers(list)
            pullForRefused(notYet)
            retryRefused(notYet)
        }
    }

    private fun pullForRefused(held: Set<String>) {
        val ring = keyring ?: return
        val main = mainPw ?: return
        val link = link ?: return
        // Nothing is read back unless the Keyring is kept.
        if (!keepKeyring) return
        // Entries whose saved password was refused, or that wait for a password.
        val targets = servers.toList().filter {
            it.conn.id in held || it.conn.id in refusedOnce || it.access is Access.NeedsPassword
        }
        var merged = false
        for (sv in targets) {
            val entry = ring.server(sv.conn.id) ?: continue
            val sid = entry.sid ?: continue
            // Only a server the members own, whose member vault is ready.
            val srv = linkServers.firstOrNull { it.serverId == sid && membersOwn(it) } ?: continue
            if (srv.memberVault != "ready") continue
            // At most one read per server every 20 seconds.
            val now = mono()
            // The default of Long.MIN_VALUE / 2 makes the first read due without overflowing the
            // subtraction. With mono() at 5_000, the gap is about 4.6e18, which is at least
            // 20_000. Stamping before the read means a failed read also waits 20 seconds.
            if (now - (refusedPullAt[sid] ?: Long.MIN_VALUE / 2) < 20_000L) continue
            refusedPullAt[sid] = now
            val kept = try { KeyringKeeper(ring, carrier(link), main).pull(sid) }
                       catch (e: Exception) { KeptOutcome(Kept.FAILED, "Can't reach it now.") }
            // entry was read before the pull, so a differing password after the merge means the
            // pull brought a newer one.
            val moved = kept.merged && ring.server(entry.id)?.password != entry.password
            KeyLog.info("vault ${entry.id}: saved password refused, the Keyring kept on server $sid was read: " +
                "${kept.state}${if (moved) ", it holds a newer password" else ""}")
            // A newer password came in: forget the vault's copy so the entry is tried again.
            if (moved) {
                sv.vault.forgetCopy()
                retried.remove(entry.id)
            } else if (!kept.merged) continue
            merged = true
        }
        // The Keyring is reloaded and relearned once after the loop, not once per entry.
        if (merged) {
            loadServers(ring)
            learnFromLink(linkServers.toList())
        }
    }

    private fun entriesOf(k: Keyring, ls: VaultLinkServer): List<ConnServer> {
        ls.serverId?.takeIf { it.isNotBlank() }?.let { sid ->
            val hit = k.servers.filter {
                val s = it.sid ?: return@filter false
                s == sid || s in ls.formerIds
            }
            if (hit.isNotEmpty()) return hit
        }
        // Next, entries bound to this link id.
        k.servers.filter { it.linkId == ls.id }.takeIf { it.isNotEmpty() }?.let { return it }
        // Last, placed entries that share the vault's address or the server's name.
        val addr = vaultAddress(ls)
        return k.servers.filter { c ->
            val seen = k.resolve(c)
            // Unplaced entries never match here. With no vault address, only the name can match.
            !seen.unplaced && (addr != null && addr in seen.addresses || seen.name == ls.name)
        }
    }
    private fun learnFromLink(list: List<VaultLinkServer>) {
        val k = keyring ?: return
        logList(list)
        // Which listed server owns each entry.
        val lsIds = LinkPick.owners(list,
            { it.serverId?.takeIf { id -> id.isNotBlank() }.orEmpty() },
            { ls -> teachable(k, ls) }
        )
        for (ls in list) {
            val liveId = ls.serverId?.takeIf { it.isNotBlank() }  // a blank id counts as none
            for (entry in teachable(k, ls)) {
                // Identity, not equality: the entry is handled only under the very list element
                // the owner map picked, even if another element is equal to it.
                if (lsIds[entry.id] !== ls) continue  // owned by another listed server
                val sid = entry.sid
                // This covers an entry with no id and one holding a former id. teachable lets no
                // other mismatch through.
                val e = if (liveId != null && sid != liveId) {
                    // The entry's id is missing or an older one: store the current id.
                    k.put(entry.copy(sid = liveId))
                    // The entry is read back after put, and skipped if it is not there.
                    val stored = k.server(entry.id) ?: continue
                    KeyLog.info("entry ${entry.id} matched server $liveId, its id was ${if (sid == null) "not known yet" else "an older one"}")
                    stored
                } else entry
                // The list names the server again, so it is no longer hidden.
                if (liveId != null) hiddenSids.remove(liveId)
                // A blank address or the placeholder address, compared ignoring case, counts as no
                // known account.
                val known = k.resolve(e).email.let { if (it.isBlank() || it.equals("vault@librevault.invalid", true)) null else it }
                if (k.noteSeen(e.id, AppSeen(
                            liveId ?: e.sid,
                            keptTitle(ls),
                            vaultAddress(ls),
                            accountFor(ls) ?: known ?: "vault@librevault.invalid",
                            ls.vaultCertSha256,
                            ls.owned,
                            ls.keyringKept,
                        ))) {
                    KeyLog.info("entry ${e.id} placed from the app's list (server ${liveId ?: ls.id})")
                }
                val liveAccount = accountFor(ls)
                if (liveAccount != null) k.noteAccount(e.id, liveAccount)
            }
        }
        reopenWhereAccountChanged(k)
        hideGone(k, list)
        placeFound()
    }

    /**
     * The entries of [ls] that may learn its server id: those with no id, its current id, or one of its former ids.
     */
    private fun teachable(k: Keyring, ls: VaultLinkServer): List<ConnServer> {
        val liveId = ls.serverId?.takeIf { it.isNotBlank() }
        return entriesOf(k, ls).filter { e ->
            val sid = e.sid
            // When the listed server has no id, all of its entries are teachable.
            liveId == null || sid == null || sid == liveId || sid in ls.formerIds
        }
    }

    private fun logList(list: List<VaultLinkServer>) {
        // Server id (or link id) plus '+' for an owned server; logged only when it changes.
        val sig = list.joinToString(",") { "${it.serverId?:it.id}${if (it.owned) "+" else ""}" }
        if (sig == loggedList) return
        loggedList = sig
        KeyLog.info("link list received: ${list.size} servers (${list.count { it.owned }} owned)")
    }

    /**
     * Hide the placed servers the app no longer lists; the vault and its password are kept.
     */
    private fun hideGone(k: Keyring, list: List<VaultLinkServer>) {
        val known = HashSet<String>()
        list.forEach { ls -> entriesOf(k, ls).forEach { known.add(it.id) } }
        val listed = k.places?.listPlaced().orEmpty()
        val gone = goneWatch.pass(
            listed,
            known,
            list.count { !it.serverId.isNullOrBlank() }
        )
        if (gone.isEmpty()) return
        for (id in gone) {
            // The id is read before unplace.
            val sid = k.server(id)?.sid
            // The view, the access and the hidden id are dropped only when unplace reports a
            // change.
            if (k.unplace(id)) {
                servers.removeAll { it.conn.id == id }
                accessOf.remove(id)
                // Remember the hidden server's id.
                if (sid != null) hiddenSids.add(sid)
                KeyLog.info("entry $id hidden: the app no longer lists its server (${sid ?: "no id"}); the vault and its password are kept")
            }
        }
        // This is reached only when something was hidden in this pass.
        notHere = k.servers.count { k.resolve(it).unplaced }
    }

    private fun adoptLate(list: List<VaultLinkServer>) {
        val k = keyring ?: return
        val main = mainPw ?: return
        val link = link ?: return
        var merged = false
        for (ls in list) {
            val sid = ls.serverId?.takeIf { it.isNotBlank() } ?: continue
            if (!keepsMine(ls)) continue
            // Only servers that keep this Keyring and have no entry yet are adopted.
            if (entriesOf(k, ls).isNotEmpty()) continue
            val now = mono()
            // Read the kept Keyring at most once every 20 seconds per server, until it opened.
            val pullDue = now - (pulledAt[sid] ?: Long.MIN_VALUE / 2) >= 20_000L
            if (pulled[sid] != PullResult.OPENED && pullDue) {
                pulledAt[sid] = now
                val kept = try { KeyringKeeper(k, carrier(link), main).pull(sid) }
                   catch (e: Exception) { KeptOutcome(Kept.FAILED, "Can't reach it now.") }
                val result = PullResult.of(kept)
                result?.let { pulled[sid] = it }
                KeyLog.info("server $sid joined later: kept Keyring read, ${kept.state}${if (kept.merged) ", merged" else ""}${if (result == null) " (will try again)" else ""}")
                if (kept.merged) { loadServers(k); merged = true }
            }
            // Still no entry: find one whose saved password opens this server, at most every 80 seconds.
            if (!merged && entriesOf(k, ls).isEmpty()) {
                if (now - (signedInAt[sid] ?: Long.MIN_VALUE / 2) >= 80_000L) {
                    // The stamp is set before the probe, so a probe that finds nothing still waits
                    // 80 seconds.
                    signedInAt[sid] = now
                    vaultAddress(ls)?.let { liveUrl ->
                        SidTeacher.teach(k, sid) { raw ->
                            val config = ServerConfig(
                                raw.id, keptTitle(ls), liveUrl,
                                accountFor(ls) ?: "vault@librevault.invalid",
                                certSha256 = ls.vaultCertSha256)
                            ServerAccess(vaultFor(config), k).openFromConnector() is Access.Opened
                        }?.let {
                            KeyLog.info("entry $it had no server id: its saved password opens server $sid, so it is that server")
                            merged = true
                        }
                    }
                }
            }
        }
        // Entries merged or taught above now get their ids and places from the list.
        if (merged) learnFromLink(list)
    }

    /**
     * Whether an automatic set-up may go ahead for [s]. A server you own that is not a
     * member vault may be held back by [VaultMaking.hold]; the reason is logged once.
     */
    private fun mayMake(k: Keyring, s: VaultLinkServer): Boolean {
        if (s.owned && !isMemberVault(s)) {
            // A null reason means the set-up may go ahead. A missing account is passed as an empty
            // string.
            val block = VaultMaking.hold(
                entriesOf(k, s).isNotEmpty(), s.keyringKept, accountFor(s) ?: "",
                s.serverId?.let { pulled[it] },
            )
            ?: return true   // the set-up can happen
            // Log the reason once, and again only when it changes.
            if (holdLogged[s.id] != block) {
                // Keyed by the view id but logged with the server id where there is one.
                holdLogged[s.id] = block
                KeyLog.info("auto set-up waits for server ${s.serverId ?: s.id}: ${block}")
            }
            return false
        }
        return true
    }

    /**
     * Reopens each placed server whose account no longer matches the one its view shows,
     * with a fresh view and fresh access.
     */
    private fun reopenWhereAccountChanged(k: Keyring) {
        // Views whose server is no longer in the Keyring are skipped.
        servers.toList().forEach { v ->
            val server = k.server(v.conn.id) ?: return@forEach
            val mine = k.resolve(server)
            if (mine.unplaced) return@forEach
            // Accounts are compared ignoring case, so only a different address reopens the view.
            if (!mine.email.equals(v.conn.email, ignoreCase = true)) {
                val i = servers.indexOf(v)
                if (i < 0) return@forEach
                // Access and retry state for the old account does not carry over.
                accessOf.remove(v.conn.id); refusedOnce.remove(v.conn.id)
                retried.remove(v.conn.id)
                val fresh = viewOf(k, server)
                // The fresh view keeps the old link id, and it takes the old view's slot so the
                // order stays.
                fresh.linkId = v.linkId
                servers[i] = fresh
                refresh(fresh)
            }
        }
    }

    /**
     * Adds the servers that have become placed to the list, in the saved order, and counts
     * those that are not placed yet.
     */
    private fun placeFound() {
        val k = keyring ?: return
        val have = servers.map { it.conn.id }.toSet()
        val added = k.servers.filter { it.id !in have && !k.resolve(it).unplaced }
        // Counted before the early return, so the count updates even when nothing new is placed.
        notHere = k.servers.count { k.resolve(it).unplaced }
        if (added.isEmpty()) return
        val order = ServerOrder.parse(setting("order"))
        val addedView = added.map { viewOf(k, it) }
        // Existing views are sorted again along with the new ones by the saved order.
        val sorted = ServerOrder.sort(servers.toList() + addedView, order) { it.conn.id }
        servers.clear()
        servers.addAll(sorted)
        // Only new views are refreshed; existing ones keep their state.
        addedView.forEach(::refresh)
    }

    /**
     * The vault address in a where-reply, or null when the server isn't known: its vault
     * URL, else its first http or https address.
     */
    private fun whereAddress(w: WhereReply): String? {
        if (!w.known) return null
        // A blank vault URL falls back to the first web address, and other schemes are ignored.
        return (w.vaultUrl.takeIf { it.isNotBlank() }
            ?: w.addresses.firstOrNull { it.startsWith("http://") || it.startsWith("https://") })
            ?.let(Companion::normalise)
    }

    private fun askWhere() {
        val k = keyring ?: return
        val waiting = k.servers.filter { k.resolve(it).unplaced }
        for (s in waiting) {
            // Servers without a server id cannot be asked and are skipped.
            val key = s.sid ?: continue
            if (key in hiddenSids) continue
            val now = mono()
            // Halving Long.MIN_VALUE keeps now minus it from overflowing, so a server never asked
            // passes the one-minute check at once. With Long.MIN_VALUE itself the difference would
            // wrap negative and the server would never be asked.
            if (now - (whereAt[key] ?: (Long.MIN_VALUE / 2)) < WHERE_EVERY_MS) continue
            whereAt[key] = now   // Stamped before asking, answered or not, so a server is never over-asked.
            // Ask the link first, then the private network.
            val turns = listOf(
                "app" to { link?.where(key) },
                "vpn" to { vpnPlaces.where(key) },
            )
            for ((from, ask) in turns) {
                // A source that throws or answers nothing is passed over for the next one.
                val turn = (try { ask() } catch (e: Exception) { null }) ?: continue
                val address = whereAddress(turn) ?: continue
                k.noteSeen(s.id, AppSeen(
                    sid = key,
                    name = turn.name.takeIf { it.isNotBlank() } ?: "A server",
                    address = address,
                    source = from,
                ))
                break   // The second place is not asked, because the first answered.
            }
        }
        placeFound()
    }

    /** Places [v] at an address the user typed. */
    fun typeAddress(v: ServerView, typed: String) = io {
        val k = keyring ?: return@io
        val server = k.server(v.conn.id) ?: return@io
        // Each reading of the typed address is probed, and the first that answers is
        // noted; when none answers, the first reading is noted.
        val candidates = Companion.addressCandidates(typed)
        // A typed value with no readings notes nothing.
        val first = candidates.firstOrNull() ?: return@io
        val found = candidates.firstOrNull {
            // Any answer other than UNREACHABLE counts, even a refusal, since only reachability is
            // tested.
            vaultFor(ServerConfig(server.id, v.name, it, "vault@librevault.invalid")).probe() !=
                Probe.UNREACHABLE
        } ?: first
        k.noteTyped(server.id, server.sid, v.name, found)
        placeFound()
    }

    /**
     * Places a hidden vault at a typed address: every unplaced vault that has a password is
     * tried at each reading of the address, and the first that opens is placed there.
     */
    fun typeAddressForHidden(typed: String) = io {
        val k = keyring ?: return@io
        addressMessage = null
        // Only vaults with a stored password can be opened, so only those are tried.
        val hidden = k.servers.filter { k.resolve(it).unplaced && it.password != null }
        // Addresses are the outer loop, so the earliest reading that opens any vault wins. Opens
        // tried can reach readings times vaults.
        val opened = Companion.addressCandidates(typed).firstNotNullOfOrNull { address ->
            hidden.firstNotNullOfOrNull { server ->
                val vault = vaultFor(ServerConfig(server.id, "A server", address, "vault@librevault.invalid"))
                if (ServerAccess(vault, k).openFromConnector() is Access.Opened) server to address else null
            }
        }
        if (opened == null) {
            addressMessage = "No vault in your Keyring opens at that address."
        } else {
            k.noteTyped(opened.first.id, opened.first.sid, "A server", opened.second)
            placeFound()
        }
    }

    /** Whether [s] keeps your Keyring: you own it, or it keeps your own Keyring. */
    fun keepsMine(s: VaultLinkServer) = s.owned || s.ownKeyring

    /** True when [s] is a server you don't own that keeps your own Keyring. */
    private fun membersOwn(s: VaultLinkServer) =
        s.ownKeyring && !s.owned

    /**
     * Servers you own or that keep your own Keyring, and only those with a non-blank server id.
     */
    private fun ownedServers(): List<VaultLinkServer> =
        linkServers.toList().filter { keepsMine(it) && !it.serverId.isNullOrBlank() }

    /**
     * A failure to reach the link becomes a not-accepted answer instead of an exception.
     */
    private fun carrier(l: ZalvoTixLink): KeptCarrier =
        KeptCarrier { s, o, t, r ->
            try { l.keyring(s, o, t, r) } catch (e: Exception) { KeptAnswer(false, "Can't reach it now.") }
        }

    /**
     * Places the Keyring on each of your servers where it is due: when it changed, when
     * nothing is recorded yet, half an hour after it was placed, and five minutes after a
     * failure or a later. Runs again, up to three times in all, when it changed meanwhile;
     * a merge reloads the servers.
     */
    private fun placeAll() {
        val k = keyring ?: return
        val pw = mainPw ?: return
        val l = link ?: return
        if (!keepKeyring) return
        // Only one run at a time; the finally block resets the flag on every early return inside
        // the try.
        if (!placing.compareAndSet(false, true)) return
        try {
            var tries = 0
            do {
                // Read and cleared before placing, so a change made during this pass sets it again
                // and the loop runs once more.
                val dirty = keepDirty.also { keepDirty = false }
                // With no servers to keep on, the weak warning no longer applies.
                val boxes = ownedServers(); if (boxes.isEmpty()) { keepWeak = false; return }
                val keeper = KeyringKeeper(k, carrier(l), pw)
                keepWeak = !keeper.strongEnough
                // Too weak a password places nothing and leaves the earlier statuses as they were.
                if (keepWeak) return
                var adopted = false
                for (b in boxes) {
                    val id = b.serverId!!   // non-blank: see ownedServers
                    val prior = keptStatus[id]; val now = mono()
                    val fretting = prior?.let { it.state == Kept.FAILED || it.state == Kept.LATER } == true
                    // The pass is skipped while nothing changed and the last result is recent. A
                    // PLACED result is redone after half an hour (1_800_000 ms) and a FAILED or
                    // LATER one after five minutes (300_000 ms). Any other state is redone only
                    // when the Keyring changed.
                    if (!dirty && prior != null &&
                        (prior.state != Kept.PLACED || now - prior.at <= 1_800_000L) &&
                        (!fretting || now - prior.at <= 300_000L)) continue
                    // A thrown error counts as FAILED, so this server is tried again five minutes
                    // later.
                    val out = try {
                        keeper.place(id)
                    } catch (e: Exception) {
                        KeptOutcome(Kept.FAILED, "Can't reach it now.")
                    }
                    // Stamped with the time taken before placing, which later passes measure from.
                    keptStatus[id] = KeptStatus(out.state, out.note, now)
                    if (out.merged) adopted = true
                    KeyLog.info("Keyring on server ${id}: ${out.state}${if (out.merged) ", merged" else ""}")
                }
                // A merge can change the Keyring's servers, so the views and link servers are
                // rebuilt from it.
                if (adopted) {
                    loadServers(k)
                    learnFromLink(linkServers.toList())
                }
            } while (keepDirty && ++tries < 3)
        } finally { placing.set(false) }
    }

    /** Marks the Keyring as changed and places it again in the background. */
    fun keepSoon() { keepDirty = true; quiet(::placeAll) }

    /** The server id of [v]'s server, or null. */
    fun serverIdOf(v: ServerView): String? = keyring?.server(v.conn.id)?.sid

    fun switchKeepKeyring(on: Boolean) {
        // Saved before the state changes, so the choice survives a restart.
        putSetting("keepkeyring", if (on) "on" else "off")
        keepKeyring = on; keepMessage = null
        // Turning off removes the kept copies in the background.
        if (on) keepSoon() else io(::removeKept)
    }

    /** Removes your Keyring from your servers, and says in [keepMessage] what became of each. */
    private fun removeKept() {
        val k = keyring ?: return
        val pw = mainPw ?: return
        val l = link
        // Old statuses are cleared before removing, so none of them outlive the switch-off.
        keptStatus.clear(); keepWeak = false
        val boxes = ownedServers()
        if (l == null || boxes.isEmpty()) { keepMessage = "No Keyring was kept on your servers."; return }
        val keeper = KeyringKeeper(k, carrier(l), pw)
        val removed = mutableListOf<String>(); val kept = mutableListOf<String>()
        val failed = mutableListOf<String>()
        for (b in boxes) {
            // A thrown error counts as FAILED, and that server's copy is reported as staying.
            val (res, _) = try {
                keeper.remove(b.serverId!!)   // non-null: ownedServers
            } catch (e: Exception) {
                Removal.FAILED to null
            }
            when (res) {
                Removal.REMOVED -> removed += b.name
                Removal.NOT_THIS_ONE -> kept += b.name
                Removal.FAILED -> failed += b.name
                // Servers with nothing kept are left out of the message.
                Removal.NOTHING_THERE -> {}
            }
        }
        // One sentence for each outcome; the default only when there is none.
        keepMessage = listOfNotNull(
            if (removed.isNotEmpty()) "Removed your Keyring from ${listWords(removed)}." else null,
            if (kept.isNotEmpty()) "The Keyring on ${listWords(kept)} is a different one, so it stays." else null,
            if (failed.isNotEmpty()) "Couldn't reach ${listWords(failed)}, so its copy stays." else null,
        ).joinToString(" ").ifEmpty { "No Keyring was kept on your servers." }
    }

    private fun listWords(l: List<String>) =
        if (l.size <= 1) l.joinToString() else "${l.dropLast(1).joinToString(", ")} and ${l.last()}"

    fun replaceKept(sid: String) {
        io {
            val keyring = keyring ?: return@io
            val mainPw = mainPw ?: return@io
            val link = link ?: return@io
            val outcome = try {
                KeyringKeeper(keyring, carrier(link), mainPw).replace(sid)
            } catch (e: Exception) {
                // Any exception is recorded as FAILED, with the time it happened.
                KeptOutcome(Kept.FAILED, "Can't reach it now.")
            }
            keptStatus[sid] = KeptStatus(outcome.state, outcome.note, mono())
        }
    }

    fun startNewInstead() {
        // Only a copy from a server that membersOwn accepts can be given up for a new Keyring.
        if (!fetchedIsMembers) return
        val serverId = fetchedFrom?.serverId
        if (serverId != null && !serverId.isBlank()) {
            // Remembered so that forgotFlow can later replace or reset the old copy on that
            // server.
            putSetting("forgot", serverId)
        }
        fetched = null
        fetchedFrom = null
        fetchRecovery = false
        fetchMessage = null
        lockedError = null
        start = Start.Form
        go(Screen.SetUpKeyring)
    }

    private fun forgotFlow() {
        val forgotServer = forgotServer ?: run {
            forgotLine = null
            return
        }
        val keyring = keyring ?: return
        val mainPw = mainPw ?: return
        val link = link ?: return
        val server = linkServers.firstOrNull { it.serverId == forgotServer && membersOwn(it) }
        if (server == null) {
            forgotLine = null
            return
        }
        val list = entriesOf(keyring, server)
        // The old copy on that server is replaced at most once per run. The flag is cleared again
        // below unless the copy was placed, so a failed or refused replace is tried again on the
        // next call.
        if (keptStatus[forgotServer]?.state == Kept.DIFFERENT && !forgotReplaced && keepKeyring) {
            forgotReplaced = true
            val outcome = try {
                KeyringKeeper(keyring, carrier(link), mainPw).replace(forgotServer)
            } catch (e: Exception) {
                KeptOutcome(Kept.FAILED, "Can't reach it now.")
            }
            keptStatus[forgotServer] = KeptStatus(outcome.state, outcome.note, mono())
            KeyLog.info("forgotten Keyring: the old copy kept on server $forgotServer gave way to this device's: ${outcome.state}")
            if (outcome.state != Kept.PLACED) forgotReplaced = false
        }
        // The flow is done once the first entry for that server opens. The marker is cleared only
        // when this device's copy is placed there, or when keeping the Keyring is off.
        if (list.isNotEmpty() && serverView(list.first().id)?.access is Access.Opened) {
            if (keptStatus[forgotServer]?.state == Kept.PLACED || !keepKeyring) {
                // An empty value stands for no forgotten server, and forgotServer reads blank as
                // null.
                putSetting("forgot", "")
                forgotLine = null
                KeyLog.info("forgotten Keyring: put right on server $forgotServer")
            }
            return
        }
        if (server.memberVault == "ready" && list.isEmpty()) {
            // Asks again only after 300000 units of mono() have passed since the last try, and
            // never once the server reports that a reset was already asked.
            if (!server.resetAsked && mono() - forgotAskedAt >= 300000L) {
                forgotAskedAt = mono()
                // Null once the owner was asked, else why it couldn't be done.
                var why: String? = "The ZalvoTix app didn't answer."
                try {
                    why = link.askReset(server.id)
                } catch (e: Exception) {
                }
                KeyLog.info("forgotten Keyring: the owner of server $forgotServer " +
                    (if (why == null) "was asked to reset the vault" else "could not be asked"))
                forgotLine = when {
                    why == null -> "Asked the owner of ${server.name} to reset your vault"
                    // "no-link" means the app can't ask at all, so the user is told to ask the
                    // owner. Any other reason is retried after the wait above.
                    why != "no-link" -> "Couldn't ask the owner of ${server.name} yet. Trying again by itself"
                    else -> "Ask the owner of ${server.name} to reset your vault"
                }
            } else if (server.resetAsked) {
                forgotLine = "Asked the owner of ${server.name} to reset your vault"
            }
        } else if (server.memberVault == "resetting") {
            forgotLine = "Your vault on ${server.name} is being reset"
        } else {
            forgotLine = null
        }
    }

    /**
     * Ask the servers that keep the Keyring in turn, until one returns a
     * copy that can be opened. When none does, the reason of the first is
     * shown.
     */
    fun getFromServer() {
        io {
            val offer = keyringOffer ?: return@io
            val link = link ?: return@io
            fetchMessage = null
            var firstReason: String? = null
            for (s in keyringOffers()) {
                // serverId is never null here because keyringOffers drops servers with a null or
                // blank id.
                val r = try { link.keyring(s.serverId!!, "get") } catch (e: Exception) { KeptAnswer(false, "Can't reach it now.") }
                val blob = r.text
                val reason = when {
                    !r.ok -> r.error ?: "It couldn't be fetched."
                    // The extra null check lets blob be used as non-null in the branches below.
                    !(r.kept && !blob.isNullOrBlank() && blob != null) -> "Nothing LibreVault can open is kept on ${s.name}."
                    // Text that matches the LVCONN header pattern but isn't accepted gets an
                    // update hint. Anything else is reported as not openable.
                    !ConnectorFile.looksLike(blob) ->
                        if (Regex("""^LVCONN\d+ """).containsMatchIn(blob.trim())) "Update LibreVault to open the Keyring kept on ${s.name}."
                        else "Nothing LibreVault can open is kept on ${s.name}."
                    else -> null
                }
                // The first openable copy wins, and the servers after it are not asked.
                if (reason == null) {
                    fetched = blob; fetchedFrom = s; lockedError = null
                    fetchRecovery = false; start = Start.ServerMain
                    // Logged only when the first offer failed and a later server supplied the
                    // copy.
                    if (s != offer) KeyLog.info("the Keyring was taken from server ${s.serverId}: ${offer.serverId} did not give it")
                    return@io
                }
                if (firstReason == null) firstReason = reason
            }
            fetchMessage = firstReason ?: "It couldn't be fetched."
        }
    }

    /** Linked servers that keep this user's Keyring, while none is open. */
    fun keyringOffers(): List<VaultLinkServer> {
        if (keyring != null) return emptyList()
        return linkServers.filter { keepsMine(it) && it.keyringKept && !it.serverId.isNullOrBlank() }
    }

    fun keyringFromServer(main: String) {
        io {
            val blob = fetched ?: return@io
            // A successful open here is only a check. adopt opens the copy again and can still
            // return null.
            when (val r = ConnectorFile(iterations).open(blob, main)) {
                is ConnectorOpen.Failed ->
                    lockedError = if (r.why == ConnectorProblem.WRONG_MAIN) "That isn't the Keyring password." else "That copy can't be opened."
                is ConnectorOpen.Ok -> {
                    val (keyring) = Keyring.adopt(connectorStore, blob, main, iterations)
                    if (keyring == null) {
                        lockedError = "That copy can't be opened."
                    } else tookKeyring(keyring, main)
                }
            }
        }
    }

    /** Opened from a recovery key; the Keyring is then protected by [newMain]. */
    fun keyringFromServerWithRecovery(recoveryKey: String, newMain: String) {
        io {
            val blob = fetched ?: return@io
            when (ConnectorFile(iterations).openWithRecovery(blob, recoveryKey)) {
                is ConnectorOpen.Failed ->
                    lockedError = "That recovery key doesn't open this Keyring."
                is ConnectorOpen.Ok -> {
                    val (keyring) = Keyring.adoptWithRecovery(
                        connectorStore, blob, recoveryKey, newMain, iterations)
                    if (keyring == null) {
                        lockedError = "That recovery key doesn't open this Keyring."
                    } else {
                        tookKeyring(keyring, newMain)
                        // The password offer follows only when the recovery key parses as a
                        // OnePass code.
                        if (OnePass.code(recoveryKey) != null) offerPassword()
                    }
                }
            }
        }
    }

    /** Makes a Keyring taken from a server this phone's open Keyring. */
    private fun tookKeyring(k: Keyring, main: String) {
        // Captured before fetchedFrom is cleared below, for the activity line.
        val from = fetchedFrom
        // The password and keyring are set before setUpDevices, loadServers and keepSoon, which
        // run against them.
        lockedError = null; mainPw = main; keyring = k
        fetched = null; fetchedFrom = null; fetchRecovery = false; fetchMessage = null
        autoLock.touch()
        // Taking a Keyring from a server ends any forgotten-Keyring flow.
        if (forgotServer != null) putSetting("forgot", "")
        setUpDevices(k, main)
        learnFromLink(linkServers.toList())
        loadServers(k)
        start = Start.Form; screen = Screen.Home; offerRecoveryKey()
        if (from != null) activity.add("$deviceName took your Keyring from ${from.name}")
        keepSoon()
    }

    /** Offers to join a linked server whose opened vault entry still uses the placeholder e-mail. */
    private fun checkJoin() {
        val keyring = keyring
        // While a join is working, the current prompt is kept as it is.
        val prompt = if (keyring != null && !joinWorking) {
            linkServers.toList().firstNotNullOfOrNull { server ->
                if (server.joinEmail.isBlank() || joinLater.contains(server.id)) return@firstNotNullOfOrNull null
                val view = servers.firstOrNull { it.linkId == server.id }
                if (view != null && view.conn.email.equals("vault@librevault.invalid", ignoreCase = true)
                    && view.access is Access.Opened
                ) {
                    JoinPrompt(view.conn.id, view.name, server.joinEmail)
                } else null
            }
        } else {
            joinPrompt
        }
        if (keyring == null) {
            joinPrompt = null
            return
        }
        // A shown prompt is dropped only when no server qualifies and no join is working.
        if (prompt == null && joinPrompt != null && !joinWorking) {
            joinPrompt = null
        } else if (prompt != null) {
            // The prompt is swapped only for a different server, so the same server keeps its
            // existing prompt.
            if (joinPrompt?.serverId != prompt.serverId) {
                joinPrompt = prompt
            }
        }
    }

    fun joinNotNow() {
        val prompt = joinPrompt
        if (prompt != null) {
            val server = linkServers.firstOrNull { server ->
                servers.firstOrNull { it.conn.id == prompt.serverId }?.linkId == server.id
            }
            // checkJoin skips link ids in joinLater. The set lives only as long as this model.
            joinLater.add(server?.id ?: "")
        }
        joinPrompt = null
        joinError = null
        if (screen is Screen.JoinAccount) {
            go(Screen.Home)
        }
    }

    /**
     * Moves the prompted server's items into the account [email] signs in to.
     * If the new sign-in does not open, the server's entry goes back to the
     * account it was in before.
     */
    fun joinSubmit(email: String, password: String) {
        io {
            val prompt = joinPrompt ?: return@io
            val keyring = keyring ?: return@io
            val v = serverView(prompt.serverId) ?: return@io
            joinError = null
            joinWorking = true
            try {
                // Kept from before the move so the entry can be put back unchanged if the new
                // account does not open.
                val wasServer = v.conn
                val result = AccountSwitch.moveServerItems(v.vault, email, password)
                when (result) {
                    AccountSwitch.Result.WrongPassword ->
                        joinError = "That is not the master password for ${email.trim()}. " +
                            "Nothing was changed. Your server keys are safe in the account " +
                            "LibreVault uses now."
                    is AccountSwitch.Result.Failed ->
                        joinError = "${result.why.trimEnd('.')}. " +
                            "Nothing was changed. Your server keys are safe in the account " +
                            "LibreVault uses now, so you can try again."
                    is AccountSwitch.Result.Moved -> {
                        // The moved entry signs in afresh with the new email and password.
                        val movedTo = wasServer.copy(email = email.trim(), password = password)
                        v.vault.forgetCopy()
                        keyring.put(movedTo)
                        // The cached access belongs to the old account; removing it makes
                        // accessFor build one for the reloaded view.
                        accessOf.remove(wasServer.id)
                        reloadConn(v, vaultFor(movedTo.config()))
                        val again = serverView(wasServer.id)
                        val opened = again?.let { accessFor(it).openFromConnector() }
                        // Only Opened or Fixed count as success. A view that vanished after the
                        // reload also rolls back.
                        if (again == null || (opened !is Access.Opened && opened !is Access.Fixed)) {
                            // The new account did not open, so point the entry
                            // back at the account it was in before.
                            keyring.put(wasServer)
                            // Dropped again because the cached access was just built for the new
                            // account.
                            accessOf.remove(wasServer.id)
                            reloadConn(again ?: v, vaultFor(wasServer.config()))
                            serverView(wasServer.id)?.let { apply(it, accessFor(it).openFromConnector()) }
                            joinError = "The new sign-in did not open, so LibreVault" +
                                " went back to the old account. Nothing was lost. " +
                                "You can try again."
                        } else {
                            apply(again, opened)
                            joinPrompt = null
                            joinNotice = "Everything is in your own account now."
                            activity.add("Moved ${again.name}'s keys into ${movedTo.email}")
                            go(Screen.Server(wasServer.id))
                        }
                    }
                }
            } catch (e: Exception) {
                joinError = "It could not be finished (${e.message ?: "an error"}). " +
                    "Nothing was changed. You can try again."
            } finally {
                // Runs on every outcome, including a thrown exception, so the form never stays
                // busy.
                joinWorking = false
            }
        }
    }

    /** Put a refusal in plain words. */
    private fun refusalWords(why: String): String =
        if (why.contains("hasn't given ZalvoTix this server's key"))
            "The ZalvoTix app hasn't signed in to it yet. LibreVault keeps trying by itself."
        else why

    /**
     * Servers kept in my own keyring whose keyring check has not come back
     * yet, for up to three minutes after each was first seen.
     */
    fun checkingServers(): List<VaultLinkServer> {
        val t = mono()
        return linkServers.filter {
            // A server with no first-seen time gives t - t = 0, so it counts as checking. 180000
            // ms is three minutes.
            keepsMine(it) && !it.keyringChecked && !it.keyringKept &&
                t - (firstSeenAt[it.id] ?: t) < 180000L
        }
    }

    fun startState(): StartState = when {
        // Checking is tested first, so the offer and set-up screens wait until every check returns
        // or times out.
        checkingServers().isNotEmpty() -> StartState.CHECKING
        keyringOffer != null -> StartState.OFFER
        linkServers.any { keepsMine(it) } -> StartState.SET_UP
        else -> StartState.JOIN_FIRST
    }

    /** Opens the ZalvoTix app, if it is linked. */
    fun openZalvoTix() {
        // Any failure to open the app is ignored.
        try {
            link?.openApp()
        } catch (_: Exception) {
        }
    }
    private fun autoSetUp() {
        val k = keyring ?: return
        if (!autoVaults) return
        val t = mono()
        // Stop tracking made vaults whose server is gone or now names a member vault.
        justMade.removeAll {
            // A missing server gives null, which is not "none", so its id is removed as well. An
            // id stays only while its server still names "none".
            linkServers.firstOrNull { x -> x.id == it }?.memberVault != "none"
        }
        // Besides the ready servers, member vaults that can be made but are not ready yet.
        val ready = linkReady
        // Servers already in ready are left out so none is handled twice in ready + fresh.
        val fresh = linkServers.filter {
            isMemberVault(it) && it.vaultEmail.isNotBlank()
                && vaultAddress(it) != null && it !in ready && it.id !in justMade
        }
        for (s in ready + fresh) {
            // Only servers where no vault was found get one made.
            if (linkFound[s.id] != Found.NONE) continue
            val tries = autoSetUpTries[s.id] ?: 0
            // A problem not caused by refusals waits for the owner to retry.
            if (s.id in autoProblem && tries == 0) continue
            // Back off after refusals.
            if (tries > 0 && t - (autoSetUpAt[s.id] ?: 0L) < autoSetUpWait(tries)) continue
            val address = vaultAddress(s) ?: continue
            if (!mayMake(k, s)) continue
            if (isMemberVault(s) && s.vaultEmail.isBlank()) continue
            // A member vault replaces its existing entry and keeps its id.
            val replacing = if (isMemberVault(s)) entriesOf(k, s).firstOrNull() else null
            // A new id is "s-" plus the first eight characters of a random UUID, for example
            // "s-1a2b3c4d".
            val config = ServerConfig(replacing?.id ?: ("s-" + UUID.randomUUID().toString().take(8)),
                keptTitle(s), address, emailFor(s), certSha256 = s.vaultCertSha256)
            val conn = ConnServer(config.id, config.name, listOf(config.address), config.email,
                cert = config.certSha256)
            val v = ServerView(conn, vaultFor(config))
            // The local copy of the replaced vault is forgotten before the new one is made under
            // the same id.
            if (replacing != null) v.vault.forgetCopy()
            val master = Passwords.strong()
            // Set once ZalvoTix has taken the sign-up.
            var carried = false
            val open = if (s.vaultCertSha256.isNotBlank()) {
                // The certificate is known, so the vault is made directly.
                v.vault.create(master, accountIterations)
            } else {
                // Otherwise the sign-up goes through ZalvoTix.
                createInvited(v, master, s.id) { carried = true }
            }
            val resetNote = if (replacing != null) " (the owner reset the old one)" else ""
            if (isMemberVault(s) && carried && open !is Open.Online && open !is Open.Offline) {
                // ZalvoTix took the sign-up and the server is making the
                // vault, so it is recorded without having opened yet.
                KeyLog.info("auto set-up started a vault for server ${s.serverId ?: s.id}" +
                    ": the server is making it" + resetNote)
                addMade(v, master, s, replacing, false)
                autoSetUpTries.remove(s.id)
                autoProblem.remove(s.id)
                continue
            }
            if (open is Open.Online || open is Open.Offline) {
                KeyLog.info("auto set-up made a vault for server ${s.serverId ?: s.id}" + resetNote)
                addMade(v, master, s, replacing)
                autoSetUpTries.remove(s.id)
                autoProblem.remove(s.id)
                continue
            }
            if (open == Open.NotInvited) {
                if (s.vaultCertSha256.isBlank())
                autoProblem[s.id] = "It wasn't let in. Tap to try again."
                continue
            }
            // Tries are not counted here, so the next pass tries again. Only member vaults show a
            // problem.
            if (open == Open.Unreachable) {
                if (isMemberVault(s)) autoProblem[s.id] =
                    "Your vault was started but couldn't be opened yet. Tap to try again."
                continue
            }
            // A refusal counts toward the retries; after three it is shown.
            if (open is Open.Refused) {
                // With tries at 2, n becomes 3 and the refusal is shown. Later refusals keep
                // replacing the message.
                val n = tries + 1
                autoSetUpTries[s.id] = n
                autoSetUpAt[s.id] = t
                if (n >= 3) autoProblem[s.id] = refusalWords(open.message)
                continue
            }
            // Any other result leaves tries at 0, so the problem check above holds it until the
            // owner retries.
            autoProblem[s.id] = "It couldn't be made. Tap to try again."
        }
    }

    /**
     * Makes the vault with the sign-up handed to ZalvoTix when it is linked,
     * and with a plain [ServerVault.create] when it is not or answers "no-link".
     * [onCarried] runs once ZalvoTix has taken the sign-up.
     */
    private fun createInvited(v: ServerView, master: String, linkId: String?, onCarried: () -> Unit = {}): Open {
        val l = link
        if (linkId != null && l != null) {
            var why: String? = null
            val open = v.vault.createVia(master, accountIterations) { credentials ->
                // null means ZalvoTix took the sign-up; otherwise the reason it did not.
                val refused = try {
                    l.register(linkId, credentials)
                } catch (e: Exception) {
                    // A thrown error becomes the refusal reason, so it is treated like a no from
                    // ZalvoTix.
                    e.message ?: "The ZalvoTix app didn't answer."
                }
                why = refused
                if (refused == null) onCarried()
                refused
            }
            // Only the "no-link" answer falls back to a plain create. If the callback never ran,
            // why stays null and the result of createVia is kept.
            if (why != "no-link") return open
        }
        return v.vault.create(master, accountIterations)
    }

    private fun autoBackup() {
        if (keyring == null) return
        val l = link ?: return
        val t = mono()
        refreshBackupName(l)
        reportBackupKey(l)
        // An existing backup is only replaced once its server refused it.
        if (backupName != null || loginBook.backup != null) {
            if (backupRefused()) {
                // The same backoff applies before dropping a refused backup, so a refusal does not
                // cause a new pairing on every pass.
                if (autoBackupTries > 0 && t - autoBackupAt < autoCopyWait(autoBackupTries)) return
                dropBackup()
            } else return
        }
        // Wait longer between tries the more have failed.
        if (autoBackupTries > 0 && t - autoBackupAt < autoCopyWait(autoBackupTries)) return
        // Counted before asking for an offer, so failed offers back off too. Nothing here resets
        // the count.
        autoBackupTries++
        autoBackupAt = t
        val offer = try {
            l.backupOffer()
        } catch (e: Exception) {
            BackupOffer(null, e.message ?: "The ZalvoTix app didn't answer.")
        }
        val autoLink = offer.link
        if (autoLink == null) {
            // Without a link the name holds the reason; "no-link" is not shown.
            if (offer.name != "no-link") autoBackupProblem = offer.name
            return
        }
        // What ZalvoTix says wins; the form's source is the fallback.
        val address = offer.source?.takeIf { it.isNotBlank() } ?: formSource.takeIf { it.isNotBlank() }
        val displayName = offer.deviceName?.takeIf { it.isNotBlank() } ?: deviceName
        pairBackup(autoLink, address, displayName)
        // Read again after pairing, which may take a while, instead of reusing t.
        backupNameAt = mono()
        learnBackupName(offer.name)
        // The name exists now, so the report can carry it.
        reportBackupKey(l)
    }
    fun retryBackup() {
        io {
            val k = keyring ?: return@io
            backupPending = !k.pushBackup()
        }
    }

    /**
     * Whether the SSH backup's server has refused it. While a push is
     * pending, it is retried at most every five minutes.
     */
    private fun backupRefused(): Boolean {
        val ssh = backup as? SshConnectorBackup ?: return false
        // Only while the server has not refused and a push is pending. 300000 ms is five minutes.
        // pushBackup returning true clears the pending flag.
        if (!ssh.refused && backupPending && mono() - backupCheckAt >= 300000L) {
            backupCheckAt = mono()
            keyring?.let { backupPending = !it.pushBackup() }
        }
        return ssh.refused
    }

    /** Forgets the backup everywhere it is kept, including its files. */
    private fun dropBackup() {
        loginBook.backup = null
        // The login book is saved only when the main password is known. Otherwise the cleared
        // backup is not saved here.
        mainPw?.let { loginBook.save(it) }
        backup = null
        keyring?.backup = null
        backupName = null
        backupPending = false
        backupAt = 0L
        replacingBackup = false
        backupMessage = null
        // All state is cleared before the files. A failed delete is ignored and does not undo
        // that.
        runCatching {
            backupAtFile.delete()
            backupNameFile.delete()
            reportedKeyFile.delete()
        }
    }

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
                it.vault.setStandbys(ring.server(s.id)?.standbysForAccount().orEmpty())
                reloadConn(it)
            }
        }
    }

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
        val err = try { l.reportOwnKey(key.publicLine) } catch (e: Exception) { "no answer" }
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
                if (at != null && now - at < PROBE_AGAIN_MS) return@mapNotNull null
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
        val deadline = now + PROBE_WAIT_MS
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

    /** Pick this link server and connect to it. */
    fun useLinkServer(s: VaultLinkServer) {
        pickLinkServer(s)
        connect()
    }

    /**
     * Moves the add form on by itself, at most once: to getting the Keyring
     * from a server when one is offered, or else to the only ready link server.
     */
    private fun autoPick() {
        if (!autoPicked && keyring == null && !moreOptions && start == Start.Form
                && (screen is Screen.AddServer || screen == Screen.Home) && keyringOffer != null) {
            // The flag is set before the call, so a call that comes back here cannot pick a second
            // time.
            autoPicked = true
            getFromServer()
            // From Home this also opens the add form, with false.
            if (screen !is Screen.AddServer) go(Screen.AddServer(false))
            return
        }
        // singleOrNull gives null both when no link server is ready and when more than one is, so
        // this step only runs with exactly one.
        val only = linkReady.singleOrNull() ?: return
        if (!autoPicked && keyring == null && !moreOptions && start == Start.Form
                && screen is Screen.AddServer && keyringOffer == null) {
            autoPicked = true
            useLinkServer(only)
        }
    }

    /**
     * Remember the picked link server and fill the form with its name and
     * vault address, or its plain address over http when it has none.
     */
    fun pickLinkServer(s: VaultLinkServer) {
        linkPick = s
        formName = s.name
        formAddress = vaultAddress(s) ?: "http://${s.address}"
    }

    /**
     * The pinned login for a server, by its connector id: the stored one, or
     * one taken from the link server it matches. Null when there is none or
     * the link server has no host keys.
     */
    private fun pinnedFor(v: ServerView): LoginBook.Pinned? {
        // A stored pin always wins over anything the link server now reports.
        loginBook.pinned[v.conn.id]?.let { return it }
        // Not pinned yet. Prefill from the link if it is still here, matched by
        // the host, the name or the vault address.
        val address = hostOf(v.conn.addresses.first())
        // When the link lookup throws, it is treated the same as no match, and nothing is pinned.
        // Only the first address of the connector is compared.
        val fromLink = (try { link?.servers() } catch (e: Exception) { null })
                ?.firstOrNull { s ->
                    s.address == address || s.name == v.conn.name
                            || vaultAddress(s) == v.conn.addresses.first()
                } ?: return null
        // Without host keys there is nothing to pin.
        val keys = HostKeys.normalise(fromLink.hostKeys)
        if (keys.isEmpty()) return null
        val pinned = LoginBook.Pinned(fromLink.port, fromLink.user, keys)
        // The pin taken from the link is cached. It is written to disk only while the main
        // password is known.
        loginBook.pinned[v.conn.id] = pinned
        mainPw?.let { loginBook.save(it) }
        return pinned
    }

    fun connect() {
        io {
            start = Start.Connecting
            // The email only counts for a member vault picked from the link at the typed address.
            val picked = linkPick?.takeIf { isMemberVault(it) && vaultAddress(it) == normalise(formAddress) }
            val email = picked?.let { emailFor(it) } ?: "vault@librevault.invalid"
            // Each candidate address is probed; the first that answers is kept,
            // else the first one tried.
            var pending: ServerView? = null
            var probed = Probe.UNREACHABLE
            val tried = ArrayList<String>()
            val links = linkServers.toList()
            val vaultCerts = links.mapNotNull { ls ->
                vaultAddress(ls)?.let { it to ls.vaultCertSha256 }
            }
            for (candidate in addressCandidates(formAddress, vaultCerts)) {
                tried += candidate
                // The link server at this address, if any, for its vault certificate.
                val pin = links.firstOrNull { vaultAddress(it) == candidate }
                val cfg = ServerConfig(
                        // A random id, not one made from the name or address.
                        id = "s-" + UUID.randomUUID().toString().take(8), name = formName.ifBlank { hostOf(formAddress) },
                        address = candidate, email = email, certSha256 = pin?.vaultCertSha256.orEmpty())
                // This is the same certificate hash given to cfg, so the probe and the later open
                // check the same certificate.
                val trust = pin?.vaultCertSha256.orEmpty()
                val v = ServerView(ConnServer(cfg.id, cfg.name, listOf(cfg.address),
                        cfg.email, cert = trust), vaultFor(cfg))
                val result = v.vault.probe()
                if (pending == null || result != Probe.UNREACHABLE) {
                    pending = v
                    probed = result
                }
                // Candidates after the first one that answers are never probed.
                if (result != Probe.UNREACHABLE) break
            }
            triedAddresses = tried
            val v = pending ?: return@io
            pendingServer = v
            // This clears a create flag left by an earlier connect, so mainPassword cannot make a
            // vault for the wrong server.
            pendingCreate = false
            when (probed) {
                Probe.FOUND -> {
                    typeVaultPassword = false
                    start = Start.Found
                }
                Probe.NO_VAULT -> {
                    // Nothing to open. Without a Keyring the main password is
                    // asked for first; with one the vault is made at once with
                    // a strong random password.
                    if (keyring == null) {
                        pendingCreate = true
                        start = Start.MainPassword
                    } else {
                        start = Start.Creating
                        // The Keyring exists already, so once the create succeeds,
                        // useServerPassword goes straight to finishAdd.
                        useServerPassword(Passwords.strong(), true)
                    }
                }
                Probe.UNREACHABLE -> start = Start.Unreachable
            }
        }
    }

    fun serverPassword(password: String, create: Boolean) {
        io { useServerPassword(password, create) }
    }

    private fun useServerPassword(password: String, create: Boolean) {
        val v = pendingServer ?: return
        // This is cleared before the attempt. A failed create then leaves mainPassword nothing to
        // act on.
        pendingCreate = false
        when (val r = if (create) createInvited(v, password, linkPick?.id) else v.vault.open(password)) {
            is Open.Online, is Open.Offline -> {
                // The vault password is held here until the Keyring exists, and mainPassword
                // passes it to finishAdd.
                pendingPassword = password
                if (keyring == null) start = Start.MainPassword else finishAdd(v, password)
            }
            Open.WrongPassword -> lockedError = "That isn't the vault password."
            is Open.WrongOnCopy -> lockedError =
                    "The copy on ${r.name} can be a few minutes behind, so it may still want the previous password."
            Open.NotInvited -> start = Start.NotInvited
            Open.Unreachable -> start = Start.Unreachable
            is Open.Refused -> lockedError = r.message
            is Open.NeedsCode, Open.WrongCode -> lockedError =
                    "This account asks for a two-step code. Add the server, then type the code on its page."
        }
    }

    /**
     * Create the Keyring with this main password, then finish adding the
     * pending server, or make its vault when it has none yet.
     */
    fun mainPassword(main: String) {
        io {
            val v = pendingServer ?: return@io
            // Return when neither an opened vault password nor a pending create is waiting for
            // this Keyring.
            if (pendingPassword == null && !pendingCreate) return@io
            val k = Keyring.create(connectorStore, main, iterations)
            // mainPw is set before keyring, so the books saved during setup already have the
            // password.
            mainPw = main
            keyring = k
            setUpDevices(k, main)
            val vaultPw = pendingPassword
            if (vaultPw != null) {
                finishAdd(v, vaultPw)
            } else {
                // No vault on the server yet: make one with a strong random password.
                start = Start.Creating
                // keyring is now set, so a successful create finishes the add at once and does not
                // ask for the main password again.
                useServerPassword(Passwords.strong(), create = true)
            }
        }
    }

    /** Add the server to the Keyring, open it and go back to the home screen. */
    private fun finishAdd(v: ServerView, password: String) {
        // The picked link server's id, and its server id when it has one, are
        // kept on the new entry.
        val cfg = ConnServer(
            v.conn.id, v.conn.name, v.conn.addresses, v.conn.email, password,
            linkId = linkPick?.id, cert = v.conn.cert,
            sid = linkPick?.takeIf { !it.serverId.isNullOrBlank() }?.serverId)
        // Both callers reach this only with a Keyring set.
        val k = keyring!!
        k.put(cfg)
        val view = ServerView(cfg, v.vault)
        servers.add(view)
        saveOrder()
        apply(view, Access.Opened(false, null))
        moveWaitingKeys(view)
        linkPick?.let { ls ->
            val pinned = HostKeys.normalise(ls.hostKeys)
            if (pinned.isNotEmpty()) {
                // Link host keys replace any pin already stored for this id. A link server without
                // host keys pins nothing.
                loginBook.pinned[cfg.id] = LoginBook.Pinned(ls.port, ls.user, pinned)
                mainPw?.let { loginBook.save(it) }
            }
        }
        // The pick and the pending server are cleared so the next add cannot reuse them.
        linkPick = null
        pendingServer = null; pendingPassword = null; lockedError = null
        start = Start.Form; formName = ""; formAddress = ""
        // The next add starts on the name and address, like the first.
        screen = Screen.Home
    }

    /** Lock: drop the Keyring and everything opened with it, then show the locked screen. */
    fun lock() {
        // Machine keys belong to this keyring.
        machines.lock()
        cliGrants.clear()
        recoveryAuto = false
        recoveryCommit = null
        recoveryOffered = false

        // Clear search state before the Keyring goes.
        searchOpen = false; searchQuery = ""
        gate.clear()
        // A control request still waiting is refused.
        controlAsk?.answer?.complete(false)
        controlAsk = null

        // The listener is detached before the Keyring is dropped, so a late change cannot reach
        // this model.
        keyring?.onChange = null
        tcp?.close(); tcp = null
        keyring = null; mainPw = null; keptStatus.clear(); keepWeak = false; keepDirty = true
        fetched = null
        fetchedFrom = null
        recoveryKey = null
        servers.clear(); accessOf.clear(); listedFor = null
        screen = Screen.Locked
    }

    /** Change the Keyring password; the books are saved under it and the PIN is dropped. */
    fun changeMain(new: String) {
        io { keyring?.changeMain(new)
            mainPw = new
            loginBook.save(new)
            peerBook.save(new)
            placesBook.save(new, true)
            val hadPin = pinOn
            // The notice below tells the user to set a PIN again only when one was on.
            dropPin(); dropPassSeal()
            notice = if (hadPin) "Keyring password changed. Set your PIN again in Settings." else
                "Keyring password changed."
            screen = Screen.Settings
        }
    }

    fun changeServerPassword(v: ServerView, new: String) {
        io {
            val k = keyring ?: return@io
            // Only this one server is changed. Its vault is built from its resolved config.
            val state = ChangeAll(k, vault = { sv -> vaultFor(k.resolve(sv).config()) }).changeOne(v.conn.id, new)
            v.note = when (state) {
                ChangeState.CHANGED -> "Changed. The LibreVault Keyring has the new one."
                ChangeState.WAITING -> "Waiting: it is changed when the server answers."
                else -> "Not changed. The old password stays."
            }
            reloadConn(v); refresh(v); screen = Screen.Server(v.conn.id)
        }
    }

    /** Change every placed server's password: a strong random one each, or the one given in [own]. */
    fun changeAll(strong: Boolean, own: Map<String, String>) {
        io {
            val k = keyring ?: return@io
            changeView = ChangeView.RUNNING
            changeStates.clear()
            // Only placed, non-separate servers with a stored password are marked pending before
            // the run.
            for (s in k.servers) if (!s.unplaced && !s.separate && s.password != null) changeStates[s.id] = ChangeState.PENDING
            changeLine = ChangeAll(k, vault = { sv -> vaultFor(k.resolve(sv).config()) },
                progress = { id, st -> changeStates[id] = st }
            ).run { sv -> if (strong) Passwords.strong() else own[sv.id].orEmpty() }.line
            changeView = ChangeView.DONE
            // The views are reloaded so they show the passwords the run stored.
            loadServers(k)
        }
    }

    /** Try each waiting password once. */
    fun resumeWaiting() {
        io {
            val k = keyring ?: return@io
            val all = ChangeAll(k, vault = { sv -> vaultFor(k.resolve(sv).config()) }) { id, st ->
                changeStates[id] = st
            }
            // Each placed server with a next password is resumed once. Unplaced ones are skipped.
            for (s in k.servers.filter { it.next != null && !it.unplaced }) all.resume(s.id)
        }
    }

    /** Every server with its password from the Keyring and its vault's items and folders. */
    private fun savedServers(): List<SavedServer> = servers.map { v ->
        SavedServer(v.name, v.conn.addresses, v.conn.email,
            password = keyring?.server(v.conn.id)?.password,
            items = v.vault.items(), folders = v.vault.folders())
    }

    /** Save every server's vault as a copies file that opens with [password]. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun saveCopy(password: String) {
        // Cleared first, so an old result doesn't show while the save dialog is open.
        copiesMessage = null
        // The date is in ISO form, yyyy-MM-dd, so saved copies sort by date.
        platform.saveText("LibreVault-${java.time.LocalDate.now()}.lvault",
            SavedCopy(iterations).write(savedServers(), password),
        ) { copiesMessage = if (it) "Saved a copy." else "Not saved." }
    }

    /** Save the Server passwords sheet. */
    fun saveSheet() {
        copiesMessage = null
        platform.saveText("LibreVault-server-passwords.txt", SavedCopy(iterations).sheet(savedServers())) {
            copiesMessage = if (it) "Saved the Server passwords sheet." else "Not saved."
        }
    }

    /** Read a copies file into the vaults of the matching servers here. */
    fun bringIn(password: String) {
        platform.openText { text ->
            if (text == null) return@openText
            io {
                // Null covers both a wrong password and text that isn't a copies file.
                val list = SavedCopy(iterations).read(text, password)
                if (list == null) {
                    copiesMessage = "That file didn't open: check its password."
                    return@io
                }
                var added = 0
                var already = 0
                for (server in list) {
                    // The same server: by its connection name, any shared address, or its shown name.
                    val view = servers.firstOrNull { v ->
                        v.conn.name == server.name ||
                            v.conn.addresses.any { it in server.addresses } ||
                            v.name == server.name
                    } ?: continue
                    // A copies file reports nothing skipped, so the skipped list is always empty
                    // here. Folder names come from the saved server.
                    val outcome = importInto(view.vault,
                        ImportResult(server.items, emptyList(), server.folderNames()))
                    already += outcome.already
                    added += outcome.added
                    view.items = view.vault.items()
                    // Bumped so that anything reading folderTick sees a change after folder names
                    // may have been added.
                    view.folderTick++
                    view.waiting = view.vault.waiting
                }
                // Counts are summed over every matched server. Servers with no match are passed
                // over without being counted.
                copiesMessage = "Brought in ${plural(added, "item")}, $already already here."
            }
        }
    }

    /** Import a Bitwarden export into [target], with its folders. */
    fun importBitwarden(target: ServerView, password: String?) {
        platform.openText { text ->
            text ?: return@openText
            io {
                // Null means the text isn't a Bitwarden export or the password doesn't open it. A
                // null password is passed through for unlocked exports.
                val r = BitwardenImport.parse(text, password)
                    ?: run {
                        copiesMessage = "That file isn't a Bitwarden export, or its password is wrong."
                        return@io
                    }
                val vault = target.vault
                val outcome = importInto(vault, r)
                target.items = vault.items()
                target.waiting = vault.waiting
                copiesMessage = buildString {
                    append("Imported ")
                    append(plural(outcome.added, "item"))
                    append(", ")
                    append(outcome.already)
                    append(" already here")
                    // Example: 2 refiled and 1 with no folder appends ", 2 items put back in their
                    // folders. 1 item could not be put in a folder…".
                    if (outcome.refiled > 0) append(", ${plural(outcome.refiled, "item")} put back in " +
                        "${if (outcome.refiled == 1) "its folder" else "their folders"}")
                    if (outcome.noFolder > 0) append(". ${plural(outcome.noFolder, "item")} could not be put in a folder " +
                        "because the server didn't answer: import the file again later")
                    // Skipped entries are joined with ", " and end the message without a full
                    // stop.
                    if (r.skipped.isNotEmpty()) append(". Not imported: ${r.skipped.joinToString()}")
                    else append(".")
                }
            }
        }
    }

    private fun lvault(): Lvault = Lvault(lvaultKdf, iterations)

    /** What a backup file of [kind] holds: every server, or [only] that one. */
    private fun contentsFor(kind: LvaultKind, only: ServerView?): LvaultContents {
        val list: List<SavedServer> = when {
            // A KEYRING file holds no vaults, even when a server is given.
            kind == LvaultKind.KEYRING -> emptyList()
            only != null -> listOf(SavedServer(only.name, only.conn.addresses, only.conn.email,
                password = keyring?.server(only.conn.id)?.password,
                items = only.vault.items(), folders = only.vault.folders()))
            else -> savedServers()
        }
        val date = LocalDate.now().toString()
        // KEYRING and whole-Keyring files carry the Keyring data; a VAULTS file never does. While
        // the Keyring is locked, data is null.
        val data: ConnectorData? = if (kind != LvaultKind.VAULTS) keyring?.data else null
        return LvaultContents(kind, date, data, list)
    }

    /** Write a backup file, locked with [password] or else the main password. */
    fun saveBackupFile(kind: LvaultKind, only: ServerView?, password: String?) {
        io {
            // A typed password wins over the main password. With neither, nothing is written.
            val pw = password ?: mainPw ?: run {
                savedMessage = "Not saved: the Keyring is locked."
                return@io
            }
            val text = lvault().write(contentsFor(kind, only), pw)
            val serverName = only?.name
            // Only a VAULTS file names its server in the file name.
            platform.saveText(Lvault.fileName(kind, if (kind == LvaultKind.VAULTS) serverName else null), text) {
                savedMessage = if (it) "Saved. Keep it somewhere safe." else "Not saved."
            }
        }
    }

    /** Save every item, unlocked, as a file another password manager can import. */
    fun exportForOtherManager() {
        io {
            val items = servers.flatMap { it.vault.items() }
            val name = "LibreVault export for another password manager ${LocalDate.now()}.json"
            // Folder maps are merged in server order, so when two servers share a folder key, the
            // later server's name wins.
            val folders = servers.fold(emptyMap<String, String>()) { acc, v -> acc + v.vault.folders() }
            platform.saveText(name, BitwardenExport.json(items, folders)) {
                savedMessage = if (it) "Saved. This file is not locked: delete it once you have used it."
                else "Not saved."
            }
        }
    }

    fun chooseBackupFile() {
        platform.openText { text ->
            if (text != null) openBackupText(text, null)
        }
    }

    /** Look into a backup file before asking for its password. */
    fun openBackupText(text: String, name: String?) {
        // The kind is read without the password. An unknown kind still opens the screen, showing
        // the error.
        val kind = lvault().peek(text)
        fileText = text
        fileKind = kind
        fileContents = null
        fileError = if (kind == null) "This isn't a LibreVault backup file." else null
        fileMessage = null
        // Reset until a password opens the file.
        fileOld = false
        // An explicit name wins. After that comes the usual name for the kind, then a plain
        // fallback.
        fileName = name ?: kind?.let { Lvault.fileName(it) } ?: "Backup file"
        go(Screen.OpenFile)
    }

    /** Read the open backup file with the typed password. */
    fun unlockBackupFile(password: String) {
        io {
            // With no file open this does nothing.
            val text = fileText ?: return@io
            when (val open = lvault().open(text, password)) {
                is LvaultOpen.Ok -> {
                    fileContents = open.contents
                    fileOld = open.oldFormat
                    fileError = null
                }
                LvaultOpen.WrongPassword -> fileError = "That isn't the password for this file."
                LvaultOpen.Damaged -> fileError = "This file can't be read. It may be damaged."
            }
        }
    }

    /**
     * fileName and fileOld are left as they are; openBackupText sets both again.
     */
    fun closeBackupFile() {
        fileText = null
        fileContents = null
        fileError = null
        fileMessage = null
        fileKind = null
    }

    /** Merge the open backup file into the Keyring and the matching servers' vaults. */
    fun bringBackFile() {
        io {
            val contents = fileContents ?: return@io
            val kr = keyring
            if (kr == null) {
                fileMessage = "Unlock your Keyring first: bringing a file back needs it open."
                return@io
            }
            val fileKeyring = contents.keyring
            val serversAdded = if (fileKeyring != null) {
                val before = kr.servers.size
                kr.mergeIn(fileKeyring)
                // The servers list is rebuilt before the loop below, so vaults in the file can
                // match servers the merge just added.
                loadServers(kr)
                // Counts only servers the merge added. Servers already in the Keyring add nothing,
                // so a file merged twice reports 0 the second time.
                kr.servers.size - before
            } else {
                0
            }
            var added = 0
            var already = 0
            var skipped = 0
            for (server in contents.servers) {
                // The same server: by its connection name, any shared address, or its shown name.
                val view = servers.firstOrNull { v ->
                    v.conn.name == server.name ||
                        v.conn.addresses.any { it in server.addresses } ||
                        v.name == server.name
                }
                // Unlike bringIn, an unmatched vault is counted so the message can say it was
                // skipped.
                if (view == null) {
                    skipped++
                    continue
                }
                val outcome = importInto(view.vault,
                    ImportResult(server.items, emptyList(), server.folderNames()))
                already += outcome.already
                added += outcome.added
                view.items = view.vault.items()
                view.folderTick++
                view.waiting = view.vault.waiting
            }
            val parts = buildList {
                if (contents.keyring != null) {
                    add(if (serversAdded > 0) "${plural(serversAdded, "server")} added to your Keyring"
                        else "Your Keyring already had everything")
                }
                if (contents.servers.isNotEmpty()) {
                    add("${plural(added, "item")} brought in, $already already here" +
                        (if (skipped > 0) ", ${plural(skipped, "vault")} skipped because that server isn't here"
                        else ""))
                }
            }
            fileMessage = parts.joinToString(". ") + "."
        }
    }

    fun makeRecoveryKey() = io {
        // Without an open Keyring nothing happens and the screen stays.
        val kr = keyring ?: return@io
        recoveryKey = kr.makeRecoveryKey()
        recoveryMessage = null
        screen = Screen.RecoveryKey
    }

    /**
     * Offer a Recovery key, once, when one is worth offering:
     *
     *   - only where [autoRecoveryKey] allows it;
     *   - only to a Keyring that has none yet;
     *   - only once;
     *   - never when the vault was opened at a caller's request (openedByCaller);
     *   - never over a Recovery key already on screen.
     *
     * The key is written only when the person closes its screen: see [finishRecovery].
     */
    fun offerRecoveryKey() {
        val live = keyring ?: return
        if (!autoRecoveryKey) return            // the platform decides: see the property
        if (live.hasRecovery || recoveryOffered) return
        if (openedByCaller) return
        if (recoveryKey != null) return         // already up: don't mint a second one over it
        // Set before the key is prepared, so it counts as offered for the rest of this model's
        // life even if preparing fails.
        recoveryOffered = true

        // The key is only prepared here; commit writes it later, in finishRecovery, once the
        // person closes the screen. Until then the Keyring keeps no Recovery key.
        val (generated, commit) = Recovery.make().let { raw -> Recovery.format(raw) to { live.recoveryKey = raw } }
        recoveryKey = generated
        recoveryCommit = commit
        recoveryAuto = true
        recoveryMessage = null
        screen = Screen.RecoveryKey
    }

    /** Close the Recovery-key screen, writing an offered key first. */
    fun finishRecovery() {
        // Only an offered key has a commit waiting. A key asked for from Settings gets none here.
        if (recoveryAuto) {
            // Cleared right after it runs, so a second close can't write the same key again.
            recoveryCommit?.invoke()
            recoveryCommit = null
            recoveryAuto = false
            recoveryKey = null
            recoveryMessage = null
            go(Screen.Home)
        } else {
            // Asked for from Settings: back there, or Home once the Keyring is locked.
            recoveryKey = null
            recoveryMessage = null
            go(if (keyring != null) Screen.Settings else Screen.Home)
        }
    }

    // ----- recovery sheet (share it / save it / print it) ------------------
    /** Hand the recovery sheet to the system share dialog as a text file. */
    fun shareRecovery() {
        val key = recoveryKey ?: return
        platform.shareText(
            "LibreVault recovery key ${LocalDate.now()}.txt",
            Recovery.sheetText(key, LocalDate.now().toString()),
        ) { saved ->
            recoveryMessage = if (saved) "Done. Keep it away from this phone." else "Not shared."
        }
    }

    /** Save the recovery key as a PNG QR code. */
    fun saveRecoveryQr() {
        val key = recoveryKey ?: return
        platform.saveBytes(
            "LibreVault recovery key ${LocalDate.now()}.png",
            Recovery.qrPng(key),
        ) { saved ->
            recoveryMessage = if (saved) "Saved. Keep it away from this computer." else "Not saved."
        }
    }

    /** Print the recovery sheet. */
    fun printRecovery() {
        val key = recoveryKey ?: return
        platform.printHtml(
            "LibreVault recovery key.html",
            Recovery.sheetHtml(key, LocalDate.now().toString(), true),
        ) { done ->
            recoveryMessage = if (done) "Opened to print." else "Not printed."
        }
    }

    /** Save the recovery sheet to a text file. */
    fun saveRecoveryFile() {
        val key = recoveryKey ?: return
        platform.saveText(
            "LibreVault recovery key ${LocalDate.now()}.txt",
            Recovery.sheetText(key, LocalDate.now().toString()),
        ) { kept ->
            recoveryMessage = if (kept) "Saved. Keep it away from this computer." else "Not saved."
        }
    }

    companion object {
        // --- candidate address guessing ----------------------

        /** Given what the user typed, the addresses we should try, in order.
         *
         *  The rules:
         *   - a bare host gets https tried first; a typed http:// puts http first.
         *   - a scheme together with a port is used exactly as typed.
         *   - otherwise: ports known for this host from saved services, then
         *     9503 and 7345, for both schemes on that host.
         *   - saved services on the same host come before everything else. */
        fun addressCandidates(typed: String, known: List<Pair<String, String>> = emptyList()): List<String> {
            val raw = typed.trim().trimEnd()
            if (raw.isEmpty()) return emptyList()
            val hasScheme = raw.startsWith("http://") || raw.startsWith("https://")
            // schemes to try, in preference order
            val schemeOrder = if (raw.startsWith("http://")) listOf("http", "https") else listOf("https", "http")

            val body = raw.substringAfter("://", raw)   // host[:port][/path...]
            val hostPart = body.substringBefore('/')
            val host = hostPart.substringBefore(':')
            val hasPort = hostPart.contains(':')

            // scheme and port both given: use it as typed
            if (hasScheme && hasPort) return listOf(raw)

            // Ports worth trying, in priority order:
            //  - the port typed, if any
            //  - ports saved services on this host use
            //  - then the two default ports
            val knownPorts = mutableSetOf<String>()
            if (hasPort) knownPorts.add(hostPart.substringAfter(':'))
            for ((s, _) in known) {
                if (hostOf(s) == host) {
                    val p = s.substringAfter("//").substringBefore('/').substringAfter(':', "")
                    if (p.isNotEmpty()) knownPorts.add(p)
                }
            }
            val portsToTry = knownPorts + listOf("9503", "7345")

            // expand: preference scheme first, then fall back to the other, for each port
            val out = mutableListOf<String>()
            val seen = mutableSetOf<String>()
            fun add(u: String) { if (seen.add(u)) out.add(u) }

            for (scheme in schemeOrder) {
                if (!hasPort) add("$scheme://$host")        // portless first
                for (port in portsToTry) add("$scheme://$host:$port")
            }
            // saved services on the same host rank first
            val forHost = known.map { it.first }.filter { hostOf(it) == host }
            return (forHost + out).distinct()
        }

        /** The host part of a URL or bare host. */
        fun hostOf(s: String): String {
            val b = normalise(s).substringAfter("//").substringBefore('/')
            return b.substringBefore(':')
        }

        /** Normalise a user-typed address to a full URL. */
        fun normalise(input: String): String {
            val raw = input.trim().trimEnd()
            return if (raw.startsWith("http://") || raw.startsWith("https://")) raw
                   else "https://$raw"
        }
    }
}

/**
 * Ten minutes, in milliseconds.
 */
private const val TIDY_AGAIN = 10L * 60 * 1000

const val ALLOWED_APPS = "allowed-apps.json"

const val FORGOT_ASK_MS = 5 * 60_000L

const val WEEKLY_CHECK_MS = 3 * 60 * 60_000L  // 3h

/** Prefix of a stored vault name that [shownName] hides. */
private const val MY_VAULT = "My vault on "

/**
 * Strip the "My vault on " prefix for display only. The stored name stays
 * intact.
 */
fun shownName(stored: String): String = stored.removePrefix(MY_VAULT)

/**
 * Import a parsed file. An item already present (same content, or the same
 * non-empty id, or - when the file places it in a folder - an unfiled item with
 * the same kind, name, username and uri) is not added again; if it has no
 * folder and the file names one, it gets that folder. Merging never moves an
 * item out of a folder.
 */
fun importInto(vault: ServerVault, r: ImportResult): ImportOutcome {
    // Mutable copy so items added or re-foldered earlier in this same import count as duplicates
    // for later rows: a file listing one entry twice adds it once.
    val existing = vault.items().toMutableList()
    val folderIds = HashMap<String, String?>()   // folder name (lowercase) → id, resolved once
    var added = 0; var already = 0; var merged = 0; var lost = 0
    for ((i, incoming) in r.items.withIndex()) {
        // Folders line up with items by index; a missing or empty entry means the item goes
        // unfiled.
        val folderName = r.folders.getOrElse(i) { "" }
        val fid = if (folderName.isEmpty()) "" else
            folderIds.getOrPut(folderName.lowercase()) { vault.folderId(folderName) } ?: ""
        // The item is still imported, just without a folder; lost counts how many asked for a
        // folder that could not be resolved.
        if (folderName.isNotEmpty() && fid.isEmpty()) lost++
        val dupe = existing.find { it.sameContent(incoming) || (it.id == incoming.id && incoming.id.isNotEmpty()) }
            ?: if (fid.isNotEmpty()) existing.find {   // same kind, name, username and uri, still unfiled
                it.folderId.isEmpty() && it.kind == incoming.kind &&
                it.name == incoming.name && it.username == incoming.username &&
                it.uri == incoming.uri
            } else null
        when {
            // Merge only sets the folder; everything else on the item stays.
            dupe != null -> {
                already++
                if (fid.isNotEmpty() && dupe.folderId.isEmpty()) {
                    // The list entry is replaced too, so a later matching row sees the item as
                    // filed and does not merge it a second time.
                    vault.save(dupe.copy(folderId = fid)); existing[existing.indexOf(dupe)] = dupe.copy(folderId = fid); merged++
                }
            }
            else -> {
                // Id and rev are blanked, so an incoming id never carries over to the stored copy.
                val item = incoming.copy(id = "", revision = "", folderId = fid)
                vault.save(item); existing.add(item); added++
            }
        }
    }
    // Merged items are also counted in already. For example, 3 rows with 1 new and 2 duplicates,
    // one of which gains a folder, gives added 1, already 2, merged 1.
    return ImportOutcome(added, already, merged, lost)
}

/** A [PlaceSource] that never knows a place. */
val NoPlaceSource = PlaceSource { null }

const val PIN_FILE = "pin.seal"

const val PIN_MIN = 4

const val PIN_ITERATIONS = 1_000_000

/** Failed PIN tries allowed. */
const val PIN_TRIES = 5

const val PIN_TAG = "lvpin"

const val NO_FOLDER = "\u0000none"

const val NO_LINK = "no-link"
const val KEEP_RECHECK_MS = 30 * 60_000L

const val KEEP_RETRY_MS = 5 * 60_000L

const val HEAL_EVERY_MS = 10 * 60_000L

const val AUTO_COPY_RETRY_MS = 5 * 60_000L

const val AUTO_SETUP_QUIET_TRIES = 3

const val BACKUP_NAME_REFRESH_MS = 24 * 60 * 60_000L

const val CHECK_WAIT_MS = 3 * 60_000L

const val PROBE_WAIT_MS = 1_500L

const val PROBE_THREADS = 4

const val PROBE_AGAIN_MS = 30_000L

const val WHERE_EVERY_MS = 60_000L

const val LATE_PULL_MS = 20_000L
const val FRESH_ON_SCREEN_MS = 15_000L
const val FRESH_OFF_SCREEN_MS = 120_000L
const val FRESH_SOON_MS = 3_000L
const val FRESH_BACKOFF_MAX_MS = 300_000L

/** Wait before the next auto-copy attempt, by how many tries came before. */
fun autoCopyWait(tries: Int): Long = when (tries) {
    // Tries counted before this one: autoCopyWait(2) is 15 minutes, and 4 or more (or a negative
    // count) caps at 6 hours.
    0 -> 0L
    1 -> 5 * 60_000L
    2 -> 15 * 60_000L
    3 -> 60 * 60_000L
    else -> 6 * 60 * 60_000L
}

/** Wait before the next automatic set-up attempt, by how many tries came before. */
fun autoSetUpWait(tries: Int): Long = when (tries) {
    // Same scheme with one more step: autoSetUpWait(4) is 1 hour, and 5 or more caps at 6 hours.
    0 -> 0L
    1 -> 60_000L
    2 -> 5 * 60_000L
    3 -> 15 * 60_000L
    4 -> 60 * 60_000L
    else -> 6 * 60 * 60_000L
}
