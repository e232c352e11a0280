package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.BackupLink
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.ConnectorBackup
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.DeviceKey
import org.zalvotix.vault.core.DeviceNames
import org.zalvotix.vault.core.DeviceRow
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.FileCopyStore
import org.zalvotix.vault.core.GoneWatch
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.JoinRequest
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.LvaultKdf
import org.zalvotix.vault.core.PeerBook
import org.zalvotix.vault.core.PlacesBook
import org.zalvotix.vault.core.PullResult
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.SshExec
import org.zalvotix.vault.core.SyncClient
import org.zalvotix.vault.core.SyncHost
import org.zalvotix.vault.core.SyncTransport
import org.zalvotix.vault.core.TcpSyncServer

/**
 * The vault app model: per-server state, the workflows and what the UI renders.
 */
class VaultModel(
    private val platform: VaultPlatform,
    /** HTTP client the model talks to the servers with. */
    private val http: Http,
    private val inline: Boolean,
    /** PBKDF2 iterations for the server password. */
    private val iterations: Int,
    /** Iterations for the account recovery key. */
    private val accountIterations: Int,
    /** SSH client factory, one per backup login. */
    private val sshFor: (BackupLogin) -> SshExec,
    /** HTTP client factory, one per backup link. */
    private val pairHttp: (BackupLink) -> Http,
    /** Port to listen on for the LAN exchange. */
    private val syncPort: Int,
    /** Opens the sync transport for a server on a port. */
    private val transportFor: (serverId: String, port: Int) -> SyncTransport,
    /** Name this device announces. */
    private val deviceName: String,
    /** HTTP client factory for each copy destination. */
    private val copyHttp: (CopyEndpoint) -> Http,
    /** Lists the host keys a host offers on a port. */
    private val scanHostKeys: (host: String, port: Int) -> List<String> = { _, _ -> emptyList() },
    private val link: ZalvoTixLink,
    /** Monotonic clock in milliseconds. */
    private val mono: () -> Long = { System.nanoTime() / 1_000_000 },
    /** Epoch clock in milliseconds. */
    private val wall: () -> Long = { System.currentTimeMillis() },
    private val probeHttp: Http,
    /** Source of the places reachable through the VPN. */
    private val vpnPlaces: PlaceSource,
    /** Runs a task in the background. */
    private val background: ((() -> Unit) -> Unit) = { body -> Thread(body, "lptvault-bg").start() },
    private val autoRecoveryKey: Boolean,
    /** Single background thread for work the user doesn't wait on. */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "zalvotix-vault-model").apply { isDaemon = true }
    },
    private val connectorStore: FileConnectorStore,
    private val copies: FileCopyStore,
) {
    class KeptStatus(val state: Kept, val note: String?, val at: Long)

    class PeerView(val id: String, val name: String, val state: String)

    private var asidesHealed = false
    // Nullable, so null is a third value apart from true and false.
    private var autoAnswer: Boolean? = null
    private var autoBackupAt = 0L
    private var autoBackupTries = 0
    private var autoPicked = false
    private var backup: ConnectorBackup? = null
    private var fetched: String? = null
    private var fetchedFrom: VaultLinkServer? = null
    private var forgotReplaced = false
    private var joinHost: Pair<String, String>? = null
    private var joinSealed: String? = null
    private var joinSecret: String? = null
    private var joining: SyncClient.Joining? = null
    private var linkPick: VaultLinkServer? = null
    private var listedFor: Keyring? = null
    private var loggedList: String? = null
    private var mainPw: String? = null
    private var memSeal: String? = null
    private var memTries = 0
    private var neverSites: NeverHere? = null
    private var onRefreshed: ((ServerView) -> Unit)? = null
    // Volatile, so a write on one thread is seen by reads on every other thread without a lock.
    @Volatile
    private var openedByCaller = false
    private var pendingKey: DeviceKey? = null
    private var pendingLogin: BackupLogin? = null
    private var pendingPassword: String? = null
    private var pendingServer: ServerView? = null
    private var recoveryCommit: (() -> Unit)? = null
    private var recoveryOffered = false
    private var syncHost: SyncHost? = null
    private var tcp: TcpSyncServer? = null

    // Built on first use. By default the lazy delegate is synchronized, so two threads reading it
    // at once still get one instance.
    private val siteIcons by lazy { SiteIcons() }

    // Snapshot state: setting it makes every composable that read it recompose.
    var screen by mutableStateOf<Screen>(Screen.Accounts)
    var keyring by mutableStateOf<Keyring?>(null)
    // Kept private, so outside code can't add or remove servers directly; any change here
    // recomposes its readers.
    private val servers = mutableStateListOf<ServerView>()
    var busy by mutableStateOf(false)
    var notice by mutableStateOf<String?>(null)
    private val sharing by lazy { Sharing() }
    var start by mutableStateOf<String?>(null)
    var formName by mutableStateOf("")
    var formAddress by mutableStateOf("")
    var pendingCreate by mutableStateOf(false)
    var lockedError by mutableStateOf<String?>(null)
    var connectorDamaged by mutableStateOf(false)
    var changeView by mutableStateOf(ChangeView())
    private val changeStates = mutableStateMapOf<String, ChangeState>()
    var changeLine by mutableStateOf<String?>(null)
    var copiesMessage by mutableStateOf<String?>(null)
    private val loginBook = LoginBook()
    private val placesBook = PlacesBook()
    private val peerBook = PeerBook()
    private val deviceNames = DeviceNames()
    var backupName by mutableStateOf<String?>(null)
    private var backupNameAt = 0L
    var backupAt by mutableStateOf<Long?>(null)
    var weeklyOn by mutableStateOf(false)
    var weeklyLast by mutableStateOf(0L)
    var weeklyBusy by mutableStateOf(false)
    private var weeklyCheckedAt = 0L

    // Keeps two weekly backups from running at once.
    private val weeklyRunning = AtomicBoolean(false)
    var replacingBackup by mutableStateOf(false)
    var backupPending by mutableStateOf(false)
    var backupMessage by mutableStateOf<String?>(null)
    var formLink by mutableStateOf("")
    var formSource by mutableStateOf("")
    var formDevice by mutableStateOf("")
    var joinCode by mutableStateOf("")
    var joinMessage by mutableStateOf<String?>(null)
    private val joinRequests = mutableStateListOf<JoinRequest>()
    private val peers = mutableStateListOf<PeerView>()
    // Plain map rather than snapshot state, so writing to it never causes recomposition; anything
    // the UI must show from it has to be copied into a state field.
    private val syncState = HashMap<String, String>()
    private val deviceRows = mutableStateMapOf<String, List<DeviceRow>>()
    private val deviceMessage = mutableStateMapOf<String, String>()
    private val deviceLogin = mutableStateMapOf<String, Boolean>()
    var ownPublic by mutableStateOf<String?>(null)
    private val linkServers = mutableStateListOf<VaultLinkServer>()
    var linkAnswered by mutableStateOf(false)
    private val linkFound = mutableStateMapOf<String, Found>()
    var moreOptions by mutableStateOf(false)
    var typeVaultPassword by mutableStateOf(true)
    var controlAsk by mutableStateOf(true)
    var editionAsk by mutableStateOf(true)
    var neverList by mutableStateOf(emptyList<String>())
    var allowedApps by mutableStateOf(emptyList<String>())
    var unlockWhy by mutableStateOf<String?>(null)
    var focusUnlock by mutableStateOf(false)
    private val activity = mutableStateListOf<String>()
    // Volatile for the same reason: the value can change on one thread and be read on another.
    @Volatile
    private var screenOn = true
    private val gate = ControlGate()
    private val autoLock = AutoLock()
    var autoLockMinutes by mutableStateOf(0)
    var lockedNotice by mutableStateOf<String?>(null)
    var pinAskAfterRestart by mutableStateOf(true)
    // Fixed here, unlike iterations and accountIterations, which come in through the constructor.
    private val pinIterations = 1000
    var pinOn by mutableStateOf(true)
    var pinError by mutableStateOf<String?>(null)
    var passOn by mutableStateOf(false)
    var passOffer by mutableStateOf(false)
    var passError by mutableStateOf<String?>(null)
    // Atomic, so testing and setting the flag happen in one step and only one thread can claim it
    // at a time.
    private val firstRunning = AtomicBoolean(false)
    private val machines by lazy { Machines() }
    // Concurrent map, so entries can be read and added from several threads without a lock.
    private val nameBooks = ConcurrentHashMap<String, FileNameBook>()
    private val cliGrants = CliGrants()
    // Holds no state; it is only an object to synchronize on.
    private val cliAskLock = Any()
    var openType by mutableStateOf<String?>(null)
    var openFolder by mutableStateOf<String?>(null)
    var searchOpen by mutableStateOf(false)
    var searchQuery by mutableStateOf("")
    // Plain map keyed by string, holding a time in milliseconds; changes here do not recompose.
    private val healTried = HashMap<String, Long>()
    private val repickTried = HashMap<String, Long>()
    var idOnly by mutableStateOf(false)
    var canGoBack by mutableStateOf(false)
    var moveNote by mutableStateOf<String?>(null)
    // platform.deviceId() runs once, on first read, and every later read gets that same value.
    val deviceId: String by lazy { platform.deviceId() }
    private var pinnedHttp: ((String) -> Http)? = null
    var notHere by mutableStateOf(false)
    private val accessOf = HashMap<String, ServerAccess>()
    private val memberStateSeen = HashMap<String, String>()
    private val startedVaults = HashSet<String>()
    private val startedTriedAt = HashMap<String, Long>()
    private val refusedOnce = HashSet<String>()
    private val retried = HashSet<String>()
    private val freshAt = HashMap<String, Long>()
    private val freshFails = HashMap<String, Int>()
    // Atomic, so only one thread at a time can claim it with a compare-and-set.
    private val freshGate = AtomicBoolean(false)
    var refreshing by mutableStateOf(false)
    // Atomic, separate from the refreshing state field, so claiming it does not depend on a
    // snapshot write being visible yet.
    private val refreshGate = AtomicBoolean(false)
    private val tidyAfter = HashMap<String, Long>()
    var autofillStep by mutableStateOf(0)
    private val deviceManual = mutableStateMapOf<String, Boolean>()
    var declinedNow by mutableStateOf(false)
    private val autoCopyTries = HashMap<String, Int>()
    private val autoCopyAt = HashMap<String, Long>()
    private val refusedPullAt = HashMap<String, Long>()
    private val hiddenSids = HashSet<String>()
    private val goneWatch = GoneWatch()
    // Plain maps and sets from here on are bookkeeping the UI does not observe directly.
    private val pulled = HashMap<String, PullResult>()
    private val pulledAt = HashMap<String, Long>()
    private val signedInAt = HashMap<String, Long>()
    private val holdLogged = HashMap<String, String>()
    private val whereAt = HashMap<String, Long>()
    var addressMessage by mutableStateOf<String?>(null)
    // Snapshot map, so putting or removing a status recomposes whoever reads it.
    private val keptStatus = mutableStateMapOf<String, KeptStatus>()
    var keepKeyring by mutableStateOf<Keyring?>(null)
    var keepWeak by mutableStateOf(false)
    var keepMessage by mutableStateOf<String?>(null)
    // Volatile, so a change flagged on one thread is seen by the next reader on another.
    @Volatile
    private var keepDirty = false
    // Atomic, so claiming and releasing it are each one step.
    private val placing = AtomicBoolean(false)
    var forgotLine by mutableStateOf<String?>(null)
    private var forgotAskedAt = 0L
    var fetchMessage by mutableStateOf<String?>(null)
    var fetchRecovery by mutableStateOf(false)
    var joinPrompt by mutableStateOf<String?>(null)
    var joinError by mutableStateOf<String?>(null)
    var joinWorking by mutableStateOf(false)
    private val joinLater = HashSet<String>()
    var joinNotice by mutableStateOf<String?>(null)
    private val autoProblem = mutableStateMapOf<String, String>()
    private val autoSetUpTries = HashMap<String, Int>()
    private val justMade = HashSet<String>()
    private val autoSetUpAt = HashMap<String, Long>()
    private val closedStrips = mutableStateListOf<String>()
    private val firstSeenAt = HashMap<String, Long>()
    var autoBackupProblem by mutableStateOf<String?>(null)
    private var backupCheckAt = 0L
    private var reportKeyAt = 0L
    // Creates threads as needed and reuses idle ones, which end after sixty seconds unused. Unlike
    // the worker, its threads are not daemons, so a running probe can keep the process alive.
    private val probePool: ExecutorService = Executors.newCachedThreadPool()
    // Concurrent key set, so probe threads can add and remove entries while the main thread reads
    // them, without a lock.
    private val probing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val probedAt = HashMap<String, Long>()
    var triedAddresses by mutableStateOf(emptyList<String>())
    var savedMessage by mutableStateOf<String?>(null)
    private var lvaultKdf: LvaultKdf? = null
    var fileText by mutableStateOf("")
    var fileName by mutableStateOf("")
    var fileKind by mutableStateOf("")
    var fileContents by mutableStateOf<String?>(null)
    var fileOld by mutableStateOf<String?>(null)
    var fileError by mutableStateOf<String?>(null)
    var fileMessage by mutableStateOf<String?>(null)
    var recoveryKey by mutableStateOf<String?>(null)
    var recoveryMessage by mutableStateOf<String?>(null)
    var recoveryAuto by mutableStateOf(false)
}
