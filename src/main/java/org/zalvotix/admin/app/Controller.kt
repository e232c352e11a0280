package org.zalvotix.admin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.IOException
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.math.max
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.api.EditionDefaults
import org.zalvotix.admin.app.confirmShutdown as confirmShutdownRun
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.costs.CostLine
import org.zalvotix.admin.domains.DnsLookup
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.Wake
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.PanelLink
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.RecentOpen
import org.zalvotix.admin.model.Seed
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerScope
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.calmBackgroundOnce
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.model.sshCallLog
import org.zalvotix.admin.model.sshHost
import org.zalvotix.admin.model.sshRouteResolver
import org.zalvotix.admin.oneapp.Incoming
import org.zalvotix.admin.oneapp.IncomingLink
import org.zalvotix.admin.platform.LaunchResult
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.PartnerApp
import org.zalvotix.admin.platform.PartnerApps
import org.zalvotix.admin.platform.Permission
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.ServerSecrets
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.platform.WebOpen
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.ssh.SshCandidate
import org.zalvotix.admin.ssh.SshConfig
import org.zalvotix.admin.ssh.SshHost
import org.zalvotix.admin.status.Alert
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.status.Alerts
import org.zalvotix.admin.status.Busy
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.RateLimit
import org.zalvotix.admin.status.ReadOnlyKey
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.Snap
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.status.SshOutcome
import org.zalvotix.admin.status.StatusParser
import org.zalvotix.admin.transfer.Transfer
import org.zalvotix.admin.ui.AppNames
import org.zalvotix.admin.ui.Look
import org.zalvotix.admin.ui.PortalPrefs
import org.zalvotix.admin.ui.WebAddress
import org.zalvotix.admin.ui.hostedBy
import org.zalvotix.admin.unlock.UnlockOutcome
import org.zalvotix.admin.unlock.UnlockOutput
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase
import org.zalvotix.admin.vpn.EditionAsk
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.admin.vpn.WhereWay
import org.zalvotix.admin.web.FillPage
import org.zalvotix.admin.web.SecretsFillVault
import org.zalvotix.admin.web.WebFiller
import org.zalvotix.admin.web.WebMatch
import org.zalvotix.admin.web.WebPolicy

/**
 * The app's state and the calls being made, between the screens and the checks.
 * The glue between the screens and the platform — holds state, calls the cores.
 * Owns the server list and derives each server's reachability: [lookAt] is the check for one
 * server: the reachability probe (with a delayed re-probe of a unit that was up at its last status
 * read), the status read, ssh healing, the reads, then settling.
 * Holds the app's servers and terminal tabs and the actions on them, and runs the server
 * operations against the [Platform], the ssh access and the managed keys.
 */
class Controller @Throws(IOException::class) constructor(
    val p: Platform,
    val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + p.io + CoroutineExceptionHandler { _, e -> p.log(e.toString()) },
    ),
) {

    /** Called after every refresh cycle that ran to its end. */
    var afterRefresh: (() -> Unit)? = null
    // Brings the window to the front while LibreVault waits for the user.
    var bringToFront: (() -> Unit)? = null
  private var busy = false
  private val busyLock = Any()
    @Volatile internal var gating = false

    private var lastReconnectTick = 0L
  private var noticeJob: Job? = null

    // The password of the unlock in progress, wiped by wipePending().
    internal var pendingSecret: CharArray? = null

    private var pollJob: Job? = null

    internal var retryAfterUnlock: (() -> Unit)? = null

    private var retryAfterUnlockAt = 0L

    private var tabsRestored = false
  private var unlockJob: Job? = null

    private var vaultWasOpening = false

    /** True while a held action runs after the prompt was answered, so that action passes the step. */
    private var vpnAnswered = false

    // What a connection was waiting to do, so the blocked step can carry on. Null when the prompt was reached on its own.
    private var vpnPending: (() -> Unit)? = null

    // Set once the vault reports ready, so the checks may start.
    @Volatile
    internal var wakeChecks = false

    // ---- state the screens read ----
    val servers = mutableStateListOf<Server>()
    val accounts = mutableStateListOf<ProviderAccount>()

    var demo = false

    private var settingsState by mutableStateOf(Settings())
    var settings: Settings
        get() = settingsState
        set(value) {
            // Each assignment applies the look again, even when the new value equals the old one.
            settingsState = value
            Look.portalChosen = value.portalChosen
            Look.apply(
                value.themePreset,
                value.themeAccent,
                value.startupAnimation,
                PortalPrefs(
                    value.portalShow,
                    value.portalColors,
                    value.portalColor1,
                    value.portalColor2,
                    value.portalBlend,
                    value.portalSpeed,
                ),
            )
        }

    private var vaultSeen: SecretsStatus? = null
  var versionsFor by mutableStateOf<String?>(null)
  var keysReveal by mutableStateOf(false)
  var dashEditing by mutableStateOf<String?>(null)

    var hiddenRoles by mutableStateOf<Set<Role>>(emptySet())

    var chipsLimitReached: Boolean by mutableStateOf(false)
  /**
   * 15 000 ms = 15 seconds, the same span as PROBE_LIMIT_MS and WAKE_GAP_MS.
   */
  val CHIPS_LIMIT_MS = 15000L

    /** Reconnect state per unreachable server id. */
    private val redo = HashMap<String, Redo>()

    var reconnectBaseMs: Long = 0L

    private var reconnectJob: Job? = null

    /** Servers with a full status read already launched. */
    val fullPending = HashSet<String>()

  private val looksRunning = AtomicInteger(0)

  val lookSeq = ConcurrentHashMap<String, Int>()

    // Which servers we are turning on.
    val starting = mutableStateMapOf<String, Boolean>()

    var wakeCheckMs: Long = 0L

  private val keyLoadAt = HashMap<String, Long>()
  private val factSig = HashMap<String, String>()

  private val factRuns = mutableStateMapOf<String, Int>()
    // when a server's facts were last confirmed while it was online
    val lastGoodAt = mutableStateMapOf<String, Long>()

    var lockedStartSkipped by mutableStateOf(false)
    var vaultEverOpen by mutableStateOf(false)

  private val sshErrorLogged = HashMap<String, String>()
    internal val sshPausedUntil = HashMap<String, Long>()

    /** Servers with an ssh-heal retry scheduled, so the cycle cannot stack up redundant runs. */
    internal val sshRetryPending = HashSet<String>()

  private val deviceTried = HashSet<String>()

    val systemJobs: SnapshotStateMap<String, String> = mutableStateMapOf()

  private val returns = ArrayList<Ret>()

  var settingsVisits by mutableStateOf(0)

  var unlockManualFor by mutableStateOf<String?>(null)

    // Servers for which LibreVault was already asked to be opened.
    private val unlockVaultAsked = HashSet<String>()

    // How often an unlock polls for its key while waiting.
    var unlockKeyPollMs: Long = 1_000

    // How long to wait for LibreVault's key when no ssh config alias has one.
    var unlockKeyPatienceMs: Long = 120_000

    // How long to wait for LibreVault's key when an ssh config alias has one
    // to fall back on.
    var unlockKeyGraceMs: Long = 20_000

    var newTabAsk: Boolean by mutableStateOf(false)

    /** A certificate waiting to be trusted. */
    var certAsk: CertAsk? by mutableStateOf(null)

    var webPage: TermTab? by mutableStateOf(null)

    val panels: SnapshotStateList<TermTab> = mutableStateListOf()

    val spares: SnapshotStateMap<String, TermTab> = mutableStateMapOf()

    internal var spareDelayMs: Long = 0

    private val panelUsed: MutableMap<String, Long> = mutableMapOf()

    val pages: SnapshotStateList<TermTab> = mutableStateListOf()

    private val pageMax = 20

    var termPage: TermTab? by mutableStateOf(null)

    val phoneTabs: SnapshotStateList<TermTab> = mutableStateListOf()

    /** Apply a change to the current settings under a lock, so concurrent
     *  partial changes don't overwrite each other. */
    private val settingsLock = Any()

    // What each server last looked like, so we notify on a change and not on every poll.
    private val snapshotState = HashMap<String, Snap>()

    init {
        // The starting look is set before the follow rule, which takes over once a paired server
        // carries a theme.
        Look.apply("night-glass", null, true)
        // The look follows the first paired server that carries a theme.
        Look.followSource = { servers.firstNotNullOfOrNull { it.paired?.theme } }
    }

    var introStage by mutableStateOf(IntroStage.NONE)

    // Read by checks that must be re-evaluated when the app is resumed.
    var resumed by mutableStateOf(0)

    /**
     * Whether the phone lets traffic past LibreVPN. Asked once per resume and held until the next one. A read that fails is taken as allowed.
     */
    private var vpnAllowedAt = -1
    private var vpnAllowedWas = true
    var vaultOpenedOnce by mutableStateOf(false)
    var vpnSkipBox by mutableStateOf(false)
    var vpnAsk by mutableStateOf(false)
    internal var partnerList: List<PartnerApp> = PartnerApps.recommended

    // The partner app that serves as LibreVault for this build.
    internal var vaultPartner: PartnerApp = PartnerApps.libreVault
  /**
   * This is a plain HashMap, not Compose state, so writes here do not trigger recomposition.
   */
  val joinedAt = HashMap<String, Long>()

  val joinBusyAt = HashMap<String, Long>()

    // ---- screens ----
    var screen by mutableStateOf<Screen>(Screen.Home)
    var opened by mutableStateOf<String?>(null)
    var sectionState by mutableStateOf(ServerSection.OVERVIEW)
    var extTabState by mutableStateOf<String?>(null)
    var sectionSheet by mutableStateOf(false)
    var selected by mutableStateOf<String?>(null)
    var search by mutableStateOf("")
    var searchOpen by mutableStateOf(false)
    var notice by mutableStateOf<Notice?>(null)
    var refreshing by mutableStateOf(false)
    val reach = mutableStateMapOf<String, Reach>()
    /**
     * A plain map, so changes here alone do not redraw.
     */
    val unreachableSince = HashMap<String, Long>()
    var hosts by mutableStateOf<List<SshHost>>(emptyList())

    val checkResults = mutableStateMapOf<String, String>()
    var checking         by mutableStateOf(false)
    // The platform's own SSH, or the system's when it has none.
    val ssh: SshAccess = p.ssh ?: SystemSsh(this)
    private var secretsSeenResume = -1
    val companyKeys = CompanyKeys(this)
    val namecheapVia by lazy { NamecheapVia(this) }
    private var vaultLookedAt = -1L

    var secretsRev by mutableStateOf(0)
    val vaultFacts = VaultFacts(p.secrets, p.now)

    init {
        (p.serverSecrets as? LibreVaultSecrets)?.onFact = { kind, id, held ->
            val was = vaultFacts.get(kind, id)?.held
            vaultFacts.record(kind, id, held)
            // Only a change in what the vault holds is worth a redraw.
            if (was != held) {
                // The vault callback may arrive off the UI thread, so the counter that screens
                // observe is bumped through the UI dispatcher.
                scope.launch(p.uiDispatcher) { secretsRev++ }
            }
        }
        (p.serverSecrets as? LibreVaultSecrets)?.onChanged = {
            scope.launch(p.uiDispatcher) { secretsRev++ }
        }
        (p.serverSecrets as? LibreVaultSecrets)?.onVaultChanged = { changed ->
            vaultChanges.onChanged(changed)
        }
        (p.serverSecrets as? LibreVaultSecrets)?.onReadyChanged = { ready ->
            vaultFacts.vaultReadyChanged()
            if (ready) {
                // Written from the vault's callback and read by the checks, hence the volatile
                // field.
                wakeChecks = true
                p.log("librevault: ready, its vaults are open; the checks start")
                scope.launch(p.uiDispatcher) { vaultOpenedOnce = true }
            } else {
                p.log("librevault: not ready; the checks wait")
            }
            scope.launch(p.uiDispatcher) { secretsRev++ }
        }
    }

    val privateNet by lazy { PrivateNet(this) }
    val selfHeal = SelfHealHub(this)
    val ovh = OvhHub(this)
    val hetznerKey = HetznerKeyHub(this)
    val contabo = ContaboHub(this)
    val njalla = NjallaHub(this)
    val hetzner = HetznerHub(this)
    val upcloud = UpCloudHub(this)
    val alphavps = AlphaVpsHub(this)
    val wizard = Wizard(this)
    val installer = Installer(this)
    val providers = ProviderHub(this)
    val checklist = Checklist(this)
    val pair = PairHub(this)
    val access by lazy { AccessHub(this) }
    val dnsZone    by lazy { DnsZoneHub(this) }
    val diskUnlock = DiskUnlockHub(this)
    val keyHealth = KeyHealthHub(this)
    val vaultCopy by lazy { VaultCopyHub(this) }
    val appLoginDoor by lazy { AppLoginDoor(this) }

    init {
        // The controller is handed over while still being built: properties declared after this
        // line are still unset if attach reads them at once.
        p.appLogins.attach(this)
    }

    val removal by lazy { ServerRemovalHub(this) }
    val autoUnlocking = hashSetOf<String>()

  var incoming by mutableStateOf<Incoming?>(null)
    val devices  = DevicesHub(this)

  val safe get() = secretsAvailable
    val ext      = ExtHub(this)
    val safety = SafetyHub(this)
    val costs = CostsHub(this)
    internal val setup      = ServerSetup(this)
    val keys       = ManagedKeys(this)
    val recover         = RecoveryHub(this)
    val recovery        = ServerRecoveryHub(this)
    val backIn        = GetBackInHub(this)

    val appsGaveUp = mutableStateMapOf<String, Boolean>()
    /**
     * The extra setup steps come from the adoption hub, so setup must already exist when this
     * runs.
     */
    val adopt      = AdoptHub(this).also { hub -> setup.extra = { s -> hub.stepsFor(s) } }
    val domains    = DomainsHub(this)

  var quickDialog by mutableStateOf<QuickDialog?>(null)

  var restartPanel by mutableStateOf<RestartPanel?>(null)
    val expectedOffline = hashSetOf<String>()
    /**
     * Polls every 3 s for up to 600_000 ms, which is 10 minutes; the vault waits 3_600_000 ms, one
     * hour, and the grace is 90 s.
     */
    internal var restartPollMs    = 3_000L
    private var restartWaitMs    = 600_000L
    private var vaultPatienceMs  = 3_600_000L
    internal var restartGraceMs   = 90_000L
    var wide by mutableStateOf(false)
    val terminalTabs = mutableStateListOf<TermTab>()
    var activeTabState by mutableStateOf<String?>(null)

  var unlockPanel by mutableStateOf<UnlockPanel?>(null)
    /**
     * Polls every 3 s for up to 180_000 ms, three minutes, moving to the next disk after 15 s.
     */
    private var unlockPollMs     = 3_000L
    private var unlockWaitMs     = 180_000L
    private var unlockNextDiskMs = 15_000L

    // ---- live measurements ----
    val status        = mutableStateMapOf<String, ServerStatus>()
    val sshMode       = mutableStateMapOf<String, SshMode>()
    val hostKeyChanged = mutableStateMapOf<String, Boolean>()
    val cpuHistory    = mutableStateMapOf<String, List<CpuSample>>()
    val sshNote       = mutableStateMapOf<String, String>()
    val keyWaitsVault = mutableStateMapOf<String, Boolean>()
    val keyBusy    = mutableStateMapOf<String, Boolean>()
    /**
     * Plain maps, not Compose state: writing to these does not redraw any screen.
     */
    val gates = hashMapOf<String, PollGate>()
    val snaps = hashMapOf<String, Snap>()
    val lastFull      = hashMapOf<String, Long>()      // SSH sampling clock
    val limiter     = RateLimit()
    private var retryDelayMs = 3_000L

    /**
     * Kotlin runs property initializers and init blocks in the order written, so this load can
     * call providers, pair and save only because those are set above; hubs declared below are not
     * yet built here.
     */
    init {
        val s = p.storage.load()
        if (s != null) try {
            val lib = appJson.decodeFromString(Library.serializer(), s)
            servers += lib.servers.map(Standbys::migrate)
            accounts += lib.accounts
            // The settings are stored only after migration, so the comparison below sees whether
            // migration changed them.
            settings = calmBackgroundOnce(ServerScope.migrate(lib.servers, lib.settings))
            // Write the list back when loading it changed anything.
            if (settings != lib.settings || lib.servers.any { it.vaultCopy != null }) {
                save()
            }
            providers.applySandbox()
            selected = null
        } catch (e: Exception) {
            // A list that cannot be decoded is reported instead of thrown, so the app still opens.
            say("The saved server list could not be read: ${e.message}", true)
        } else {
            // Nothing saved yet: start from the edition's defaults, if it has any.
            EditionDefaults.brand?.let { applyEditionDefaults(it) }
        }
        // Runs whether the load worked, failed or found nothing.
        loadHosts()
        // A route lookup that throws gives null instead of failing the SSH call.
        sshRouteResolver = { sv -> runCatching { pair.routeFor(sv) }.getOrNull() }
        sshCallLog = { sv, addr -> logSshAddress(sv, addr) }
        // Host migration and rerouting may fail without stopping construction.
        runCatching { pair.migrateHosts(); pair.reroute() }
    }

    private val sshAddressLogged = HashMap<String, String>()
    internal val enroll by lazy { EnrollHub(this) }
    val bank by lazy { BankHub(this) }
    val appKeys by lazy { AppKeysHub(this) }
    val keyRec by lazy { KeyReconcile(this) }
    val vaultChanges by lazy { VaultChangesHub(this) }
    val inviteWizard by lazy { InviteWizard(this) }
    var reconcileOnOpen = true
    internal val patrol by lazy { Patrol(this) }
    val autoSetup  = AutoSetupHub(this)
    internal val firstRun by lazy { FirstRunHub(this) }
    val firstPassword = FirstPasswordHub(this)
    val sso = MemberSso(this)
    val memberVault = MemberVaultHub(this)
    val checkSince = hashMapOf<String, Long>()
  val dnsWanted by lazy { DnsWantedHub(this) }
  val notices by lazy { NoticesHub(this) }
  val activity by lazy { TasksHub(this) }
  val serverMove by lazy { ServerMoveHub(this) }
  val disk by lazy { DiskSpaceHub(this) }
  val tidy by lazy { TidyHub(this) }
  internal val diskGrow by lazy { DiskGrowHub(this) }
  val hostCheck by lazy { HostCheckHub(this) }
  val vaultMove by lazy { VaultMoveHub(this) }
  val vaultJoin by lazy { VaultJoinHub(this) }
  val companies by lazy { CompanyDetect(this) }
  val netOwners by lazy { NetOwners(p.http, p.cache, p.now, p.log) }
  val networks by lazy { NetworksHub(this) }
  val partners by lazy { PartnersHub(this) }
  val pcImport by lazy { PcImportHub(this) }
  val sshNames by lazy { SshNamesHub(this) }
  val users by lazy { UsersHub(this) }
  val sudo by lazy { SudoHub(this) }
  val caps by lazy { CapsHub(this) }
  val health by lazy { HealthHub(this) }
  val peopleHub by lazy { PeopleHub(this) }
  val sshRefresh by lazy { SshRefreshHub(this) }
  val keyRefresh by lazy { KeyRefreshHub(this) }
  val blocks by lazy { BlocksHub(this) }
  val updateAll by lazy { UpdateAllHub(this) }
  val weekly by lazy { WeeklyHub(this) }
  val apps by lazy { AppHub(this) }
  val security by lazy { SecurityHub(this) }
  val revoke by lazy { RevokeHub(this) }
  val backupServers by lazy { BackupServerHub(this) }
  val deviceKeys = DeviceKeyHub(this)
  val backupPanel by lazy { BackupPanel(this) }
  val storageBoxes by lazy { StorageBoxHub(this) }
  val hzBackups by lazy { LibreBackupHetznerHub(this) }
  val backupLink by lazy { BackupLinkHub(this) }
  val mailRelay by lazy { MailRelayHub(this) }
  val backupSetup by lazy { BackupSetupHub(this) }
  val backupKeys by lazy { BackupKeysHub(this) }
  val serverRestore by lazy { ServerRestoreHub(this) }
  val backupLinks by lazy { BackupLinksRun(this) }
  val tools by lazy { ServerToolsHub(this) }
  val backupAccess by lazy { BackupAccessHub(this) }
  val relay by lazy { RelayHub(this) }
  val offsite by lazy { OffsiteHub(this) }
  val vault by lazy { VaultBackupHub(this) }
  val connect by lazy { ConnectHub(this) }
  val sshVpn by lazy { SshVpnHub(this) }
  val rangeClash by lazy { RangeClashHub(this) }

    var guideReturn: Screen = Screen.Home

    /** One step of the back history: the place left and the place it led to. */
    private class Ret(val from: Spot, val to: Spot)

    init {
        // As above, a failed migration or merge leaves the controller usable.
        runCatching { sshNames.migrate() }
        runCatching { joinSameServerEntries() }
    }

    private val panelMax = 5

    fun startIntro() {
        // The intro starts only on a first run: neither done flag is set and no server exists yet.
        if (!settings.introDone && !settings.firstRunDone && servers.isEmpty()) introStage = IntroStage.WELCOME
    }

    /** LibreVPN is asked for: networks are available and the viewer's partner apps include LibreVPN. */
    fun libreVpnNeeded(): Boolean =
        p.networks.available &&
            PartnerApps.forPerson(partners.viewer()).any { it.id == PartnerApps.libreVpn.id }

    /** Installed on this phone; without an installer, any partner VPN state other than NONE counts. */
    fun libreVpnInstalled(): Boolean {
        // Re-evaluated on resume so coming back after an install clears the gate.
        resumed
        // Reading resumed makes Compose readers of this check run again after each resume.
        return if (p.installer.available) p.installer.installed(PartnerApps.libreVpn.pkg)
        else p.networks.partner() != org.zalvotix.admin.platform.PartnerState.NONE
    }

    /** How the app should behave right now. */
    val vpnGate: VpnGate.State
        get() = VpnGate.state(libreVpnNeeded(), libreVpnInstalled(), settings.libreVpnSkipped, libreVpnAllowed())
    fun libreVpnAllowed(): Boolean {
        // Without an installer, or with LibreVPN not installed, this check never holds the gate;
        // the installed check covers that case.
        if (!p.installer.available || !p.installer.installed(PartnerApps.libreVpn.pkg)) return true
        val now = resumed
        if (now != vpnAllowedAt) {
            vpnAllowedAt = now
            // Any exception from the partner query counts as allowed, and that answer is kept
            // until resumed changes.
            vpnAllowedWas = runCatching {
                p.networks.partner() == org.zalvotix.admin.platform.PartnerState.HOLDS
            }.getOrDefault(true)
        }
        return vpnAllowedWas
    }

    /** From the gate, open LibreVPN and ask it for the VPN. A failure is ignored. */
    fun allowLibreVpn() {
        // Any exception from opening LibreVPN is dropped, and the prompt stays as it was.
        runCatching { p.networks.openPartner(true) }
    }

    /** Whether a missing LibreVault holds the app, unless the app was already opened without it. */
    val vaultGated: Boolean
        get() = !vaultOpenedOnce && VpnGate.vaultBlocks(libreVaultNeeded(), libreVaultInstalled())

    /** True when the way in without the vault should appear: the vault would hold the app and the partner error is about the vault. */
    val vaultWayIn: Boolean
        get() = !vaultOpenedOnce && VpnGate.vaultBlocks(libreVaultNeeded(), libreVaultInstalled())
            && partners.error != null && partners.errorApp == vaultPartner.id

    /** Open the app without the vault when that way in is offered. */
    fun openWithoutVault() {
        // vaultWayIn is checked again here, so a press on a stale button does nothing once the way
        // in is no longer offered.
        if (vaultWayIn) {
            vaultOpenedOnce = true
            finishVpnGate()
        }
    }

    /**
     * Whether the VPN gate shows: no intro is running, and the app or the vault is blocked, or a step was asked for and is blocked.
     */
    val vpnGateShown: Boolean
        get() = introStage == IntroStage.NONE && (
            VpnGate.blocksApp(vpnGate) || vaultGated ||
                vpnAsk && VpnGate.blocksStep(vpnGate))

    /** Run a connection action now, or hold it behind the VPN prompt while the step is blocked. */
    fun afterVpnGate(go: () -> Unit) {
        if (!vpnStepBlocked()) {
            go()
            return
        }
        // Only one action is held: a second blocked call replaces the first, which never runs.
        vpnAsk = true
        vpnPending = go
    }

    /** Typing the confirmation phrase waives this gate for good. */
    fun skipLibreVpn(typed: String): Boolean {
        if (!VpnGate.phraseOk(typed)) return false
        updateSettings(settings.copy(libreVpnSkipped = true))
        finishVpnGate()
        return true
    }

    /** Close the prompt and run the held action, if there is one. */
    fun finishVpnGate() {
        vpnAsk = false
        // The held action is taken out before it runs, so an action that reaches finishVpnGate or
        // afterVpnGate again cannot run a second time.
        val pending = vpnPending
        vpnPending = null
        if (pending != null) {
            // What was blocked was a connection: carry it on, this once past the step.
            vpnAnswered = true
            // The flag is cleared in finally so an exception from the held action cannot leave
            // later connection steps passing the gate.
            try {
                pending()
            } finally {
                vpnAnswered = false
            }
        }
    }

    // vpnAnswered lets exactly the action run by finishVpnGate through; every other caller still
    // sees the gate.
    fun vpnStepBlocked(): Boolean = VpnGate.blocksStep(vpnGate) && !vpnAnswered

    /** Install LibreVPN through the installer, or open its download page when there is none. */
    fun installLibreVpn() {
        // Without an installer, the download page opens in place of an install.
        if (p.installer.available) partners.install(PartnerApps.libreVpn) else p.launcher.openUrl("https://app.example/vpn", false, "")
    }

    /**
     * Whether LibreVault has a download and is offered to the viewer.
     */
    fun libreVaultNeeded(): Boolean =
        vaultPartner.apkUrl.isNotBlank() && PartnerApps.forPerson(partners.viewer(), listOf(vaultPartner)).isNotEmpty()

    /** Whether LibreVault is installed on this phone or, without an installer, known to the server secrets helper. */
    fun libreVaultInstalled(): Boolean {
        // Re-evaluated when coming back here, so returning from the store clears the prompt.
        resumed
        return if (p.installer.available) {
            p.installer.installed(vaultPartner.pkg)
        } else {
            // Without an installer, ask the server secrets helper instead.
            p.serverSecrets.status != org.zalvotix.admin.platform.SecretsStatus.NOT_INSTALLED
        }
    }

    /** Install LibreVault through the installer, or open its download page when there is none. */
    fun installLibreVault() {
        if (p.installer.available) {
            partners.install(vaultPartner)
        } else {
            val url = vaultPartner.computerUrl
            p.launcher.openUrl(if (url.isBlank()) "https://app.example/download/" else url, false, "")
        }
    }

    /**
     * Whether to show the Fetch LibreVault row: LibreVault is offered here, or there is no installer and a computer download exists.
     */
    fun canFetchLibreVault(): Boolean =
        libreVaultNeeded() || !p.installer.available && vaultPartner.computerUrl.isNotBlank()

    /** The way back into LibreVault once it is on this device: open it, or fall back to installing it if the phone no longer knows the package. One button, one job. */
    fun connectLibreVault() {
        // openApp is tried only when the vault counts as installed. A false result from it also
        // falls back to installing.
        if (!libreVaultInstalled() || !p.launcher.openApp(vaultPartner.pkg)) {
            installLibreVault()
        }
    }

    /** Servers in the form LibreVault reads, with a carried group listed once under its new host. */
    fun vaultLinkServers(): List<org.zalvotix.admin.vpn.VaultLinkServer> {
        val all = vaultLinkServersAll()
        // Moves whose entries were swapped under a confirmed server id and not taken back.
        val carried = settings.serverMoves
            .filter { it.entriesSwapped && it.serverIdOk && it.state != "back" }
        // A move without an aside has left its source host, so that host is not listed.
        val departed = carried.filter { it.asideId.isBlank() }.map { it.aId }.toSet()
        // For example, a carried move from "a" to "b" with a blank asideId drops server "a", and
        // "b" is listed with a's identity.
        val rest = all.filter { it.id !in departed }
        return rest.map { s ->
            var out = s
            // The latest move onto this server, and the paired record of its source server.
            val carry = carried.lastOrNull { it.bId == s.id }
            val done = carry?.let { c -> servers.firstOrNull { it.id == c.aId }?.paired }
            // If the source server is gone or no longer paired, the target is listed unchanged.
            if (carry != null && done != null) {
                val carrier = done.serverId
                // The move's own id, else the id the source server was paired under.
                val name = carry.carriedId.ifBlank { carrier }
                out = if (s.serverId != null) {
                    // A server that already knows its id keeps it.
                    out
                } else out.copy(
                    serverId = name,
                    formerIds = if (carry.carriedId.isNotBlank()) carry.carriedFormer else done.formerIds,
                    keyringKept = done.keyringKept,
                    // A group this portal only watches is read as a backup peer.
                    owned = !done.isMember,
                )
            }
            out
        }
    }

    // Every server with an address, a pairing or a backup link, in the form LibreVault reads.
    private fun vaultLinkServersAll(): List<VaultLinkServer> =
        servers.filter {
            // A server with no host, no pairing and no backup link is left out of LibreVault's
            // list.
            it.host.isNotBlank() || it.privateHost.isNotBlank() || it.paired != null || linkIsBackup(it)
        }.map { server ->
            val paired = server.paired
            val member = paired != null && paired.isMember
            VaultLinkServer(
                server.id,
                server.name,
                server.host.ifBlank { server.privateHost },
                server.sshPort,
                server.sshUser,
                server.hostKeys,
                if (member) "none" else vaultCopy.stateOf(server),
                vaultUrlOf(server),
                if (backupServers.isBackupServer(server)) {
                    // A backup server whose document or vault certificate is missing gets an empty
                    // fingerprint.
                    backupServers.doc(server)?.vaultServer?.certSha256 ?: ""
                } else {
                    ""
                },
                if (member) memberVault.offered(server) else "",
                if (member) memberVault.stateOf(server) else "",
                vaultJoin.emailFor(server),
                if (member) {
                    memberVault.accountOf(server)
                } else {
                    // Building the list also calls learnAccount for every non-member server, so
                    // each call to vaultLinkServers repeats it.
                    vaultJoin.accountFor(server).also { vaultJoin.learnAccount(server) }
                },
                if (member) emptyList() else vaultCopy.linkStandbys(server),
                linkServerId(server),
                paired?.formerIds ?: emptyList(),
                if (paired != null) paired.keyringKept else linkIsBackup(server) && server.keyringKept,
                paired != null && !paired.isMember || linkIsBackup(server),
                if (paired != null) paired.isMember || paired.keyringChecked
                else !linkIsBackup(server) || server.keyringChecked,
                keepsOwnKeyring(server),
                member && memberVault.asked(server),
            )
        }

    // A member keeps its own keyring only while no server here is paired as a non-member.
    internal fun keepsOwnKeyring(s: Server): Boolean {
        val paired = s.paired
        // A single non-member pairing anywhere turns off the own keyring for every member.
        return paired != null && paired.isMember && paired.ownKeyring &&
            servers.none { val other = it.paired; other != null && !other.isMember }
    }

    enum class IntroStage {
        NONE,
        WELCOME,
        PERMISSIONS,
        APPS,
        LOOK,
    }

    /** Remembers when a server was joined; the settling window measures from it. */
    fun noteJoined(id: String) { joinedAt[id] = p.now() }

    /** Whether a server is mid-join or was joined less than three minutes ago. */
    fun joinSettling(s: Server): Boolean {
        val now = p.now()
        // A join you can see never reads as a lost server, at any age: the
        // health loop holds its hand while one is visibly underway.
        if ((pair.phase == PairPhase.WORKING)
            || pair.finishing[s.id] != null
            || firstRun.holding(s)) {
            // Refreshing the busy time restarts the settle window from the last moment the join
            // was seen, not from when it began.
            joinBusyAt[s.id] = now; return true
        }
        // The later of the two times counts.
        val since = maxOf(joinedAt[s.id] ?: 0L, joinBusyAt[s.id] ?: 0L)
        // Three minutes is 180000 ms; joined at 1000000 and checked at 1120000 still settles, at
        // 1181000 it doesn't. A zero time means never joined.
        return since > 0 && now - since < 3*60000
    }

    /** Whether a pairing or a LibreVault opening is underway, or any non-member
     *  paired server or unpaired backup server is still settling after a join. */
    fun anyJoinSettling(): Boolean = (pair.phase == PairPhase.WORKING)
        || (p.serverSecrets as? LibreVaultSecrets)?.opening == true
        || servers.any {
            val paired = it.paired
            ((paired != null && !paired.isMember)
                || (paired == null && backupServers.isBackupServer(it)))
                && joinSettling(it)
        }

    private fun linkIsBackup(s: Server) = s.paired == null
        && backupServers.idOf(s) != null
        && (s.backupId != null || backupServers.isBackupServer(s))

    private fun linkServerId(s: Server): String? = s.paired?.serverId
        ?: if (linkIsBackup(s)) backupServers.idOf(s) else null

    /** The listing standing for a server id: the one paired under it, one that
     *  held it before, the link for a backup server under it, or the listing
     *  with that id. */
    fun serverByAnyId(id: String): Server? {
        // A blank id never matches anything, even a listing paired under a blank server id.
        if (id.isBlank()) return null
        // The order decides ties: a current pairing beats a former id, which beats a backup link,
        // which beats a plain listing id.
        sameServer(id)?.let { return it }
        servers.firstOrNull { it.paired?.formerIds?.contains(id) == true }?.let { return it }
        servers.firstOrNull { it.paired == null && linkIsBackup(it) && backupServers.idOf(it) == id }?.let { return it }
        return servers.firstOrNull { it.id == id }
    }

    /** Among the listings paired under an id, a reachable one, else the last. */
    private fun sameServer(id: String): Server? {
        val all = servers.filter { it.paired?.serverId == id }
        // When none is reachable, the last in list order wins.
        return all.firstOrNull { reach[it.id] == Reach.ONLINE } ?: all.lastOrNull()
    }

    /** Whether a server move not in the "back" state involves this listing. */
    private fun inMove(s: Server) = settings.serverMoves
        .any { it.state != "back" && (it.aId == s.id || it.bId == s.id) }

    /** Joins listings paired to the same server into one, keeping the preferred,
     *  else a reachable, else the last one. Returns how many were joined away. */
    fun joinSameServerEntries(prefer: String? = null): Int {
        var joined = 0
        for (id in servers.mapNotNull { it.paired?.serverId }.filter(String::isNotBlank).distinct()) {
            // Listings in an unfinished move are never merged, so a group can shrink below two and
            // be skipped.
            val group = servers.filter { it.paired?.serverId == id && !inMove(it) }
            if (group.size < 2) continue
            // A preferred id only wins when it is in this group.
            val keep = group.firstOrNull { it.id == prefer }
                ?: group.firstOrNull { reach[it.id] == Reach.ONLINE }
                ?: group.last()
            for (dup in group.filterNot { it.id == keep.id }) {
                // Re-read the kept listing on every pass, because the previous merge replaced it
                // in the list and the captured copy would drop those fields.
                val k = servers.first { it.id == keep.id }
                servers[servers.indexOfFirst { it.id == k.id }] = k.copy(
                    group = k.group ?: dup.group,
                    notes = if (dup.notes.isBlank() || k.notes.contains(dup.notes)) k.notes
                        else if (k.notes.isBlank()) dup.notes else (k.notes + "\n" + dup.notes).take(400),
                    host = k.host.ifBlank { dup.host },
                    privateHost = k.privateHost.ifBlank { dup.privateHost },
                    links = (k.links + dup.links).distinctBy { it.url },
                    quickCommands = (k.quickCommands + dup.quickCommands).distinctBy { it.command },
                )
                // Selection and the last server are moved to the kept listing before the duplicate
                // is removed.
                if (selected == dup.id) selected = k.id
                if (settings.lastServer == dup.id) settings = settings.copy(lastServer = k.id)
                remove(dup)
             p.log("two entries for one server: ${dup.name} joined into ${k.name}")
             say("${dup.name} was the same server as ${k.name}, so the two were joined.")
             joined++
            }
        }
        return joined
    }

    /** Where a server can be reached: its name, up to twelve addresses, its
     *  vault address and, when paired, up to four direct ways in with their pins. */
    fun whereIs(id: String): WhereReply {
        if (id.isBlank()) return WhereReply()
        val s = serverByAnyId(id) ?: return WhereReply()
        // Addresses are trimmed and deduplicated before the cap of twelve, in the order host,
        // private host, paired addresses.
        val hosts = (listOf(s.host, s.privateHost) + (s.paired?.addresses ?: emptyList()))
            .map(String::trim).filter(String::isNotBlank).distinct().take(12)
        val hubs = if (s.paired == null) emptyList() else
            pair.directWays(s).map { it.trimEnd('/') }.distinct().take(4)
                .map { WhereWay(it, pair.pinFor(s, it).orEmpty()) }
        return WhereReply(true, s.name, hosts, vaultUrlOf(s), hubs)
    }

    /** The LibreVault address for a server: a backup server's own, a member's
     *  through the member vault, otherwise its vault port on the VPN address
     *  or a private host. Empty when there is none. */
    internal fun vaultUrlOf(s: Server): String {
        // The backup check runs first, so a backup server's own vault is used even if it is also
        // paired.
        if (backupServers.isBackupServer(s)) return backupServers.doc(s)?.vaultServer?.url.orEmpty()
        val doc = s.paired ?: return ""
        // Members ignore the vault port.
        if (doc.isMember) return memberVault.addressOf(s)
        val port = doc.vaultPort ?: return ""
        // Private, loopback and carrier-grade NAT ranges.
        val host = doc.publicAddresses?.vpnAddress?.takeIf { it.isNotBlank() }
            ?: s.host.takeIf {
                // Only the address prefix is checked; a public host fails the match and gives no
                // address.
                Regex("(10|127)\\..*|192\\.168\\..*|172\\.(1[6-9]|2\\d|3[01])\\..*|100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\..*")
                    .matches(it)
            }
            ?: return ""
        return "${if (doc.vaultHttps) "https" else "http"}://$host:$port"
    }

    /** The permission rows: LibreVPN unless it is not needed, LibreVault when
     *  needed, then the platform's own rows, in a fixed order. */
    fun permissionRows(): List<Permission> {
        // Read so the rows are derived again on resume.
        resumed
        // A VPN that is not needed shows no row at all.
        val vpn = when (val v = vpnGate) {
            VpnGate.State.NOT_NEEDED -> null
            else -> Permission(
                "librevpn", "LibreVPN", "Reaches your servers privately.",
                v == VpnGate.State.OK,
                "No private way in to your servers.",
                note = when (v) {
                    VpnGate.State.SKIPPED -> "Skipped. Invites can't connect this device."
                    VpnGate.State.ALLOW -> "Installed. Android still has to allow it."
                    else -> ""
                },
                button = if (libreVpnInstalled()) "Allow" else "Install",
            )
        }
        val vault = if (libreVaultNeeded()) Permission(
            "librevault", "LibreVault", "Keeps your passwords safe.",
            libreVaultInstalled(),
            "Passwords and keys can't be kept.",
            button = "Install",
        ) else null
        val fromPlatform = if (p.permissions.available)
            p.permissions.list()
                .filter { it.id != "alwayson" }
                // The microphone row is always shown as optional.
                .map { if (it.id == "mic" && !it.optional) {
                    Permission(it.id, it.title, it.why, it.granted, it.without,
                        optional = true, note = it.note, button = it.button)
                } else it }
        else emptyList()
        // Display order, by row id.
        val order = listOf("librevpn", "librevault", "notifications", "camera", "mic", "battery", "install")
        // Ids missing from the order get index -1 and sort first; the sort is stable, so they keep
        // their platform order.
        return (listOfNotNull(vpn, vault) + fromPlatform)
            .sortedBy { order.indexOf(it.id) }
    }

    fun allowPermission(id: String, then: (Boolean) -> Unit = {}) {
        when (id) {
            // The VPN and the vault are apps: they are switched on or installed instead of
            // asked for, and the caller hears false.
            "librevpn" -> {
                if (libreVpnInstalled()) allowLibreVpn() else installLibreVpn()
                // The caller hears false because nothing was granted yet.
                then(false)
            }
            "librevault" -> { installLibreVault(); then(false) }
            else -> p.permissions.request(id) { granted -> resumed++; then(granted) }
        }
    }

    fun allowAll(then: () -> Unit = {}, only: Set<String>? = null) {
        val pending = permissionRows()
            .filter { !it.granted && !it.optional && it.id != "librevpn" && it.id != "librevault" && (only == null || it.id in only) }
            .map { it.id }
        // Asks one after another, each once the previous answer is in.
        fun next(i: Int) {
            // With nothing pending, then runs at once.
            if (i >= pending.size) { then(); return }
            allowPermission(pending[i]) { next(i + 1) }
        }
        next(0)
    }

    fun withPermission(id: String, go: () -> Unit) {
        val row = permissionRows().firstOrNull { it.id == id }
        // An unknown id has no row and runs go directly; only a row known to be ungranted is asked
        // for.
        if (row?.granted == false) {
            allowPermission(id) { granted ->
                if (!granted) say("That needs ${permissionRows().firstOrNull { it.id == id }?.title ?: "a permission"} allowed in Android's settings.", error = true) else go()
            }
        } else {
            go()
        }
    }

    fun scanQr(then: (String) -> Unit) = withPermission("camera") { p.qr.scan(then) }

    /* Choosing a section leaves any extension tab. */
    var section: ServerSection
        get() = sectionState
        set(v) {
            sectionState = v
            // Any extension tab is left, so onOverview and onSection can become true.
            extTabState = null
        }

    val extTab: String? get() = extTabState

    val onOverview: Boolean get() = sectionState == ServerSection.OVERVIEW && extTabState == null

    fun onSection(sec: ServerSection): Boolean = sectionState == sec && extTabState == null

    fun personActed() {
        EditionAsk.deliberate(System.currentTimeMillis())
        (p.serverSecrets as? LibreVaultSecrets)?.person()
    }

    private fun afterPermissions(): IntroStage =
        if (partners.missing().isNotEmpty()) IntroStage.APPS else IntroStage.LOOK

    fun introNext() {
        // From LOOK, or any other stage, the intro ends and is marked as seen.
        introStage = when (introStage) {
            // Skips the permissions step when no required permission is missing.
            IntroStage.WELCOME -> if (permissionRows().none { !it.granted && !it.optional }) afterPermissions() else IntroStage.PERMISSIONS
            IntroStage.PERMISSIONS -> afterPermissions()
            IntroStage.APPS -> IntroStage.LOOK
            else -> { updateSettings(settings.copy(introDone = true)); IntroStage.NONE }
        }
    }

    /* True when the id was never seen unreachable, or has been for at least ms. */
    fun goneFor(id: String, ms: Long): Boolean {
        // An id with no recorded time counts as gone.
        val s = unreachableSince[id] ?: return true
        return p.now() - s >= ms
    }

    /* ---- LibreVault vaults ----------------------------------------------------------------- */

    val secrets: ServerSecrets get() {
        /* Once per resume: the vault link is refreshed, and work that waited for the vault
           runs as soon as it is available. */
        if (secretsSeenResume != resumed) {
            secretsSeenResume = resumed
            (p.serverSecrets as? LibreVaultSecrets)?.refresh()
            val waiting = retryAfterUnlock
            if (waiting != null && p.serverSecrets.status == SecretsStatus.AVAILABLE) {
                // Cleared before running, so the work runs once even if secrets is read again
                // during it.
                retryAfterUnlock = null
                (p.serverSecrets as? LibreVaultSecrets)?.clearPerson()
                waiting()
            }
        }
        return p.serverSecrets
    }

    val vaultApprovalWaiting: Boolean
        get() = (p.serverSecrets as? LibreVaultSecrets)?.approvalWaiting == true

    /* Holds again back until the vault lets the app in; false when nothing is waiting. */
    fun waitForVaultApproval(again: () -> Unit): Boolean {
        if (!vaultApprovalWaiting) return false
        // Only one waiting action is kept; a later call replaces an earlier one.
        retryAfterUnlock = again
        say(if (secrets.status == SecretsStatus.AVAILABLE)
            "Allow ${Brand.name} in LibreVault to continue."
        else "Unlock LibreVault to continue.", error = true)
        return true
    }

    val secretsAvailable: Boolean get() { secretsRev; return secrets.status == SecretsStatus.AVAILABLE }

    internal fun vaultTick(nowMs: Long = p.now()) {
        /* Looks at most once every two seconds. */
        val lookedAt = vaultLookedAt
        // Skips unless two seconds have passed since the last look. A clock that went backwards
        // gives a negative gap, which is not skipped. Example: looked at 10_000, then 11_999 is
        // skipped and 12_000 looks again.
        if (lookedAt >= 0 && nowMs - lookedAt in 0L until 2_000L) return
        vaultLookedAt = nowMs

        var s = p.serverSecrets.status
        val opening = (p.serverSecrets as? LibreVaultSecrets)?.openingHold == true
        // The first time the vault is seen available, checks are woken, unless the opening hold is
        // still on.
        if (s == SecretsStatus.AVAILABLE && !vaultEverOpen) { vaultEverOpen = true; if (!opening) wakeChecks = true }
        if (s == SecretsStatus.AVAILABLE && !opening) {
            if (vaultSeen != null && vaultSeen != SecretsStatus.AVAILABLE) wakeChecks = true
        }
        /* The opening hold just lifted with the vault available. */
        if (vaultWasOpening && !opening && s == SecretsStatus.AVAILABLE) { wakeChecks = true; secretsRev++ }
        // Remembered so the next tick can tell when the opening hold lifts.
        vaultWasOpening = opening

        /* A retry scheduled for a later time runs once it is due and the vault stayed open. */
        if (s == SecretsStatus.AVAILABLE && s == vaultSeen) {
            val due = retryAfterUnlockAt
            if (due > 0 && nowMs >= due) {
                val pending = retryAfterUnlock
                // Both fields are cleared before the call, so a retry that registers a new one
                // keeps it.
                retryAfterUnlockAt = 0
                retryAfterUnlock = null
                pending?.invoke()
            }
            return
        }

        if (s == vaultSeen) return
        val first = vaultSeen == null
        vaultSeen = s
        p.log("librevault: ${s.name.lowercase()} (${(p.serverSecrets as? LibreVaultSecrets)?.why ?: "no link"})")
        // The first reading only records the status.
        if (first) {
            if (s == SecretsStatus.AVAILABLE) companyKeys.moveHeld()
            return
        }
        // Bumping the resume count makes the next read of secrets refresh the vault link once.
        resumed++
        secretsRev++

        if (s == SecretsStatus.AVAILABLE) {
            companyKeys.moveHeld()
            patrol.runNow()
            val waiting = retryAfterUnlock
            if (waiting != null) {
                retryAfterUnlock = null
                (p.serverSecrets as? LibreVaultSecrets)?.clearPerson()
                waiting()
            }
        }
    }

    /* Only LibreVault can fill pages; without it there is no filler. */
    internal fun fillerFor(session: TerminalSession, quiet: (String) -> Boolean = { false }): WebFiller? {
        // Without LibreVault there is no filler, and callers get null.
        if (p.serverSecrets !is LibreVaultSecrets) return null
        val page = object : FillPage {
            override val address: String get() = session.address.orEmpty()
            override fun eval(js: String, then: (String) -> Unit) = session.runForResult(js, then)
        }
        return WebFiller(
            SecretsFillVault({ ownServerHosts() }, { p.serverSecrets as? LibreVaultSecrets }),
            page,
            { work -> scope.launch { work() } },
            privateHosts = { ownServerHosts() },
            log = { m -> p.log(m) },
            quiet = quiet,
        )
    }

  /** Private hosts that paired servers answer on. */
  internal fun ownServerHosts(): Set<String> =
    servers.toList()
      .filter { it.paired != null }
      .flatMap { listOfNotNull(it.host, it.privateHost, it.webUrl) + (it.paired?.addresses ?: emptyList()) }
      .mapNotNull { WebMatch.hostOf(it) }
      .filter { WebMatch.isPrivateHost(it) }
      .toSet()

  fun openVaultUnlock() {
    personActed()
    p.log("unlock: raising LibreVault's unlock page")
    // With a secret store that is not LibreVault, the cast gives null and no unlock page is
    // opened.
    LibreVaultNeeded.tracked(this) { (p.serverSecrets as? LibreVaultSecrets)?.openUnlock() }
  }

  /** Reads a secret's presence again when the vault facts call for it. */
  internal fun refreshVaultFact(kind: SecretKind, id: String) {
    // Only a LibreVault store can report a secret as unsure; any other store, or a missing one,
    // counts as sure.
    val unsure = (p.serverSecrets as? LibreVaultSecrets)?.isUnsure(kind, id) == true
    if (!vaultFacts.shouldRead(kind, id, unsure)) return
    // The result is not used here; the read happens only to refresh the secret's presence.
    quietly { secrets.has(kind, id) }
  }

  /**
   * A null or unknown id falls back to the OVH hub, so this never returns null, unlike hostOf.
   */
  fun host(id: String?): HostHub =
    when (id) { "upcloud" -> upcloud; "contabo" -> contabo; "hetzner-cloud" -> hetzner; "njalla" -> njalla; "alphavps" -> alphavps; else -> ovh }

  /** The server's host hub, or null where its provider has none. */
  fun hostOf(s: Server): HostHub? = when (s.provider.type) {
    ProviderType.OVH -> ovh
    ProviderType.CONTABO -> contabo
    ProviderType.NJALLA -> njalla
    ProviderType.HETZNER -> hetzner
    ProviderType.UPCLOUD -> upcloud
    // AlphaVPS only once the server has a service name
    ProviderType.ALPHAVPS -> if (s.provider.serviceName != null) alphavps else null
    else -> null
  }

  /** Routes an incoming link to the flow that handles it. */
  fun openLink(raw: String) {
    val link = IncomingLink.classify(raw) ?: return
    // Held until the VPN step clears, then replayed.
    if (vpnStepBlocked()) { afterVpnGate { openLink(raw) }; return }
    incoming = link
    when (link) {
      is Incoming.Pair -> {
        installer.open()
        installer.choose(PathId.HAVE_LP)
      }
      is Incoming.Access -> {
        installer.open()
        installer.choose(PathId.HAVE_LP)
      }
      is Incoming.Join -> {
        installer.open()
        installer.choose(PathId.JOIN)
      }
      is Incoming.AddBackup -> {
        // Add-backup links are not kept as incoming; they only open the installer on the have-LP
        // path.
        incoming = null
        installer.open()
        installer.choose(PathId.HAVE_LP)
      }
      is Incoming.Connect -> {
        installer.open()
        installer.choose(PathId.HAVE_LP)
        // Connect skips ahead to the pair-code step once the path is chosen.
        installer.go("pair-code")
      }
      is Incoming.Invite -> {
        pair.reset()
      }
      is Incoming.Ext -> {
        // Ext links are opened once and not kept
        incoming = null
        openExt(link.id, link.arg)
      }
    }
  }

  /** Choosing a tab leaves the terminal page. */
  var activeTab: String?
    get() = activeTabState
    set(v) {
      activeTabState = v
      // Setting the tab to null leaves the terminal page as it is.
      if (v != null) {
        termPage = null
      }
    }

  /** Whether the server's key sign-in is locked and waiting on the vault. */
  fun signInWaitsVault(id: String): Boolean =
    sshMode[id] == SshMode.KEY_LOCKED && keyWaitsVault[id] == true

  /** Whether the server's SSH note is a can't-reach one. */
  fun sshNoteIsReach(id: String) = sshNote[id]?.startsWith("Can't reach") == true

  /** Logs the address SSH uses for a server, only when it changes. */
  internal fun logSshAddress(s: Server, addr: String) {
    // put returns the address logged before, so an unchanged address is skipped, while the first
    // address seen for a server (previous null) is always logged.
    if (sshAddressLogged.put(s.id, addr) == addr) return
    val side = if (pair.isPrivateAddress(addr)) "private network" else "public address"
    p.log(
      "ssh ${s.name}: using $addr ($side; route=${s.route.ifBlank { "none" }}, " +
        "host=${s.host}, privateHost=${s.privateHost.ifBlank { "none" }})",
    )
  }

  @Throws(IOException::class)
  fun applyEditionDefaults(d: EditionDefaults) {
    // If applyTo throws, neither settings nor servers have been touched yet.
    val (s, changed) = d.applyTo(settings, servers.toList())
    settings = s
    // The list is cleared and refilled in place rather than replaced, so holders of this state
    // list see the change.
    servers.clear()
    servers.addAll(changed)
  }

  // ---- derived views ----

  val library: Library get() = Library(servers = servers.toList(), accounts = accounts.toList(), settings = settings)

  /** Welcome shows until first run is done, while there are no servers. */
  val needsWelcome: Boolean get() = !settings.firstRunDone && servers.isEmpty()

  /** Whether the terms still need accepting. */
  val termsNeeded: Boolean get() = settings.termsAccepted != 1

  /** The terms gate applies once there are servers, in member mode, or after first run. */
  val termsGate: Boolean get() = termsNeeded && (servers.isNotEmpty() || memberMode || settings.firstRunDone)

  /** Records acceptance of the terms. */
  fun acceptTerms() {
    // Already accepted leaves settings untouched, so accepting again writes nothing.
    if (settings.termsAccepted != 1) {
      updateSettings(settings.copy(termsAccepted = 1))
    }
  }

  /** Whether a card is open; `kind` "health" reads the health cards, anything
   * else the security ones. */
  fun cardOpen(kind: String, id: String): Boolean =
    (if (kind == "health") settings.healthOpen else settings.securityOpen).contains(id)

  /**
   * Flips membership: ["a"] toggled with "a" gives [], and toggled with "b" gives ["a", "b"].
   * Removal drops only the first matching entry.
   */
  private fun List<String>.toggleCardFlip(id: String): List<String> =
    if (contains(id)) this - id else this + id

    /** Replace a server's panel links; blank URLs are dropped, and any URL that can't be normalised rejects the whole save. */
    fun saveLinks(id: String, links: List<PanelLink>): Boolean {
        val i = servers.indexOfFirst { it.id == id }
        if (i < 0) return false
        val clean = links.filter { it.url.isNotBlank() }.map { link ->
            val url = WebAddress.normalise(link.url) ?: return false
            link.copy(link.label.trim(), url)
        }
        servers[i] = servers[i].copy(links = clean)
        save()
        say("Links saved")
        return true
    }

    internal fun ownsRoute(s: Server): Boolean =
        s.sshAlias != null || s.keyPath != null || s.paired != null || s.sshNames.isNotEmpty()

    /** Remove a server and drop everything kept for it. */
    fun remove(s: Server) {
        // A throw from forgetFile counts as not forgotten. The server is still removed; the user
        // is only warned.
        val forgotten = runCatching { sshNames.forgetFile(s) }.getOrDefault(false)
        if (!forgotten) {
            say(
                "${s.name} was removed, but its SSH names file in ~/.ssh/config.d (lp-${s.id}.conf) was left because a copy couldn't be kept first.",
                true,
            )
        }
        servers.removeAll { it.id == s.id }
        reach.remove(s.id)
        dropPanels(s.id)
        status.remove(s.id)
        cpuHistory.remove(s.id)
        sshMode.remove(s.id)
        sshNote.remove(s.id)
        gates.remove(s.id)
        snaps.remove(s.id)
        lastFull.remove(s.id)
        health.forget(s.id)
        selfHeal.forget(s.id)
        security.forget(s.id)
        caps.forget(s.id)
        backupServers.forget(s.id)
        deviceKeys.forget(s.id)
        storageBoxes.forget(s.id)
        weekly.forget(s.id)
        backupKeys.forget(s.id)
        if (opened == s.id) opened = null
        if (selected == s.id) selected = null
        if (settings.lastServer == s.id) settings = settings.copy(lastServer = null)
        setup.forget(s)
        forgetTraces(s.id)
        save()
    }

    /** Drop a server from recent opens, enrolled devices and key places; keys left with no place are dropped. */
    fun forgetTraces(id: String) {
        editSettings { st ->
            val prefix = "server:$id:"
            st.copy(
                recent = st.recent.filter { it.id != id },
                enrolled = st.enrolled.map { d ->
                    if (id in d.servers) d.copy(servers = d.servers - id) else d
                },
                keys = st.keys.mapNotNull { r ->
                    if (r.places.none { it.startsWith(prefix) }) r
                    else r.copy(places = r.places.filterNot { it.startsWith(prefix) })
                        .takeIf { it.places.isNotEmpty() }
                },
            )
        }
    }

    fun hasTraces(id: String): Boolean {
        val st = settings
        if (st.recent.any { it.id == id }) return true
        if (st.enrolled.any { id in it.servers }) return true
        // Uses the same "server:<id>:" prefix as forgetTraces, so whatever forgetTraces removes
        // stops counting here.
        if (st.keys.any { r -> r.places.any { it.startsWith("server:$id:") } }) return true
        return id in st.vaultForgetPending || st.pendingCleanups.any { it.server.id == id }
    }

    val selectedServer: Server?
        get() = servers.firstOrNull { it.id == selected }

    fun select(id: String?) {
        // The section resets to the overview only when a different server is chosen.
        if (id != selected) section = ServerSection.OVERVIEW
        selected = id
        opened = id
        activeTab = null
        var st = settings.let { if (it.lastServer != id) it.copy(lastServer = id) else it }
        if (id != null) {
            val now = p.now()
            val top = st.recent.firstOrNull()
            // Re-opening the same server within a minute doesn't push a new recent entry.
            if (top == null || top.id != id || now - top.at >= 60_000L) {
                // Moves the id to the front, drops its older entry and keeps at most 8.
                st = st.copy(recent = (listOf(RecentOpen(id, now)) + st.recent.filter { it.id != id }).take(8))
            }
        }
        // Writes only when something changed, so repeated selects don't save.
        if (st != settings) {
            settings = st
            save()
        }
        // Runs in the scope so select returns without waiting for reconcile.
        if (id != null && reconcileOnOpen) {
            servers.firstOrNull { it.id == id }?.let { server ->
                scope.launch { reconcile(server) }
            }
        }
    }

    /** Every space-separated word of the query must appear in the server's searchable text. */
    fun matches(s: Server, q: String): Boolean {
        // Locale.ROOT keeps case folding the same on every device locale. A blank query matches
        // every server.
        val words = q.trim().lowercase(Locale.ROOT).split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return true
        val hay = listOfNotNull(s.name, s.host, s.sshAlias, s.group, s.notes, Commands.providerName(s))
            .joinToString(" ")
            .lowercase(Locale.ROOT)
        // Words match as substrings, so "prod web" matches a server named "webprod".
        return words.all { it in hay }
    }

    fun visibleGroups(): List<Pair<String, List<Server>>> =
        grouped().map { (name, list) ->
            name to list.filter {
                // Hidden roles are ignored when grouping by the user's own groups.
                matches(it, search) && (settings.groupBy == "mine" || Roles.of(it) !in hiddenRoles)
            }
        }.filter { it.second.isNotEmpty() }

    fun visibleServers(): List<Server> = visibleGroups().flatMap { it.second }

    /** Move the selection through the visible servers, clamped at both ends. */
    fun step(delta: Int) {
        val list = visibleServers()
        if (list.isEmpty()) return
        val at = list.indexOfFirst { it.id == selected }
        // If nothing visible is selected, moving forward starts at the first server and moving
        // back at the last.
        val i = if (at < 0) {
            if (delta > 0) 0 else list.lastIndex
        } else {
            (at + delta).coerceIn(list.indices)
        }
        select(list[i].id)
    }

    fun groupKey(s: Server): String? =
        if (settings.groupBy == "mine") s.group?.takeIf { it.isNotBlank() }
        else Roles.of(s).title

    fun grouped(): List<Pair<String, List<Server>>> {
        // "mine" keeps groups in order of first appearance. Otherwise groups follow the Role
        // order, and roles without servers are left out.
        val names = if (settings.groupBy == "mine") servers.map { groupKey(it) }.distinct()
            else Role.values().map { it.title }.filter { name -> servers.any { groupKey(it) == name } }
        return names.map { name -> name.orEmpty() to servers.filter { groupKey(it) == name } }
    }

    /** Moves a server by delta places among the servers of its own group, in the stored order. */
    fun move(s: Server, delta: Int) {
        val name = groupKey(s)
        val sameGroup = servers.filter { groupKey(it) == name }
        val i = sameGroup.indexOfFirst { it.id == s.id }
        val j = i + delta
        // A server at either end of its group, or a delta past that end, leaves the order
        // unchanged and saves nothing.
        if (j < 0 || j >= sameGroup.size) return
        val realFrom = servers.indexOfFirst { it.id == s.id }
        val realTo = servers.indexOfFirst { it.id == sameGroup[j].id }
        // Swaps the two entries in the full list, so servers of other groups keep their places.
        // With a stored order A1 B1 A2, moving A2 by -1 gives A2 B1 A1.
        val tmp = servers[realFrom]; servers[realFrom] = servers[realTo]; servers[realTo] = tmp
        save()
    }

    /** The servers that have not been moved elsewhere. */
    fun liveServers(): List<Server> = servers.filter { serverMove.movedTo(it) == null }

    /** The servers matching the search whose role is not hidden. */
    fun visibleFlat(): List<Server> =
        servers.filter { matches(it, search) && !hiddenRoles.contains(Roles.of(it)) }

    /** Moves a server to position `to` among the visible ids, rebuilding the whole stored order, and saves it if it changed. */
    fun reorderServers(id: String, visible: List<String>, to: Int) {
        val next = ServerOrder.move(servers.toList(), visible, id, to)
        // Only ids are compared, so an unchanged order neither rewrites the list nor saves.
        if (next.map { it.id } == servers.map { it.id }) return
        servers.clear()
        servers.addAll(next)
        save()
    }

    /** The non-blank group names already used by the servers. */
    fun groupNames(): List<String> =
        servers.mapNotNull { it.group?.takeIf { group -> group.isNotBlank() } }.distinct()

    fun refresh() {
        // Drops calls while a cycle launched here is still running. The flag is reset in finally
        // even if the cycle throws.
        if (demo || refreshing) return
        refreshing = true
        scope.launch {
            try {
                refreshAll(false)
            } finally {
                refreshing = false
            }
        }
    }

    internal suspend fun refreshAll(quiet: Boolean) {
        if (vaultPaused()) return
        // sweepOnce reaches here without the refreshing check, so this flag is what stops two
        // cycles from overlapping.
        if (synchronized(busyLock) { if (busy) true else { busy = true; false } }) return
        try {
            loadHosts()
            // Works on a copy, so servers added or removed during the cycle don't affect this
            // round. All servers refresh concurrently.
            val fresh = servers.toList().map { s -> scope.async { checkNow(s, quiet) } }
            fresh.awaitAll()
        } finally {
            synchronized(busyLock) { busy = false }
        }
        // The ticks run only after busy is cleared, each in its own runCatching, so one failing
        // skips neither the others nor afterRefresh. A failing server refresh propagates from
        // awaitAll and skips them all.
        runCatching { weekly.tick() }
        runCatching { keyRefresh.tick() }
        runCatching { sshRefresh.tick() }
        runCatching { afterRefresh?.invoke() }
    }

    /** Runs one quiet refresh of all servers, if status checks are on. */
    suspend fun sweepOnce() {
        if (settings.statusChecks) refreshAll(true)
    }

    /** The tasks running on a server: its restart, an unlock, a restore or move, disk jobs and the host's own running tasks. */
    fun runningTasks(s: Server): List<RunningTask> {
        val out = mutableListOf<RunningTask>()

        // Each key carries a kind prefix, so tasks of different kinds never share a key.
        val r = restartPanel?.takeIf { it.serverId == s.id && it.working }
        if (r != null) out += RunningTask(
            "restart:${s.id}", s.id, "Restarting ${s.name}",
            r.steps.firstOrNull { it.state == JobStep.ACTIVE }?.label ?: "Starting",
        )
        if (s.id in autoUnlocking) out += RunningTask(
            "unlock:${s.id}", s.id, "Unlocking ${s.name}", "Using the saved disk password",
        )
        val restore = serverRestore.active()?.takeIf { it.lostId == s.id && it.state == "running" }
        if (restore != null) out += RunningTask(
            "restore:${restore.id}", s.id, "Restoring ${restore.name}",
            serverRestore.stepNote.ifBlank { serverRestore.stepOf(restore)?.doing ?: "" },
        )
        val move = serverMove.active()?.takeIf { it.aId == s.id && it.state == "running" }
        if (move != null) out += RunningTask(
            "move:${move.id}", s.id, "Moving ${move.name}",
            serverMove.stepNote.ifBlank { serverMove.stepOf(move)?.doing ?: "" },
        )
        disk.running(s)?.let { out += it }
        tidy.running(s)?.let { out += it }
        diskGrow.running(s)?.let { out += it }

        for (t in activity.tasks[s.id].orEmpty().filter { it.running }) {
            out += RunningTask("task:${t.id}", s.id, t.title, t.step.ifBlank {
                if (t.status == "queued") "Waiting its turn" else "Working"
            })
        }
        return out
    }

    /** A short word for what keeps a server busy, or null when nothing does. */
    fun busyVerb(s: Server): String? {
        // Checks run in priority order, so a restart outranks an unlock, and a system job outranks
        // starting or updating.
        val r = restartPanel?.takeIf { it.serverId == s.id && it.working }
        if (r != null) return if (r.phase == RestartPhase.WAITING_UNLOCK) "Waiting to be unlocked" else "Restarting"
        if (s.id in autoUnlocking) return "Unlocking"
        systemJobs[s.id]?.let { return it }
        if (starting[s.id] == true) return "Starting"
        if (activity.tasks[s.id].orEmpty().any { it.running && it.title.startsWith("Update") }) return "Updating"
        if (reach[s.id] == Reach.WAITING_UNLOCK) return "Waiting to be unlocked"
        return null
    }

    /**
     * Whether a server's chips can be shown. Always true once the chips limit is reached or the
     * server has been moved; otherwise its reach must be known and the network engine must have
     * answered while networks are available.
     */
    fun chipsReady(s: Server): Boolean {
        if (chipsLimitReached) return true
        if (serverMove.movedTo(s) != null) return true
        val r = reach[s.id] ?: return false
        if (r == Reach.CHECKING || r == Reach.UNKNOWN) return false
        if (!networks.engineAnswered && networks.available) return false
        return true
    }

    class RunningTask(val key: String, val serverId: String, val title: String, val step: String)

    /** Touch every part once so each is created up front; one that fails does not stop the rest. */
    private fun makeParts() {
        runCatching { privateNet }
        runCatching { dnsZone }
        runCatching { vaultCopy }
        runCatching { removal }
        runCatching { enroll }
        runCatching { bank }
        runCatching { keyRec }
        runCatching { inviteWizard }
        runCatching { patrol }
        runCatching { firstRun }
        runCatching { dnsWanted }
        runCatching { notices }
        runCatching { activity }
        runCatching { serverMove }
        runCatching { serverRestore }
        runCatching { disk }
        runCatching { tidy }
        runCatching { diskGrow }
        runCatching { hostCheck }
        runCatching { companies }
        runCatching { netOwners }
        runCatching { networks }
        runCatching { partners }
        runCatching { pcImport }
        runCatching { sshNames }
        runCatching { users }
        runCatching { sudo }
        runCatching { caps }
        runCatching { health }
        runCatching { peopleHub }
        runCatching { sshRefresh }
        runCatching { keyRefresh }
        runCatching { blocks }
        runCatching { updateAll }
        runCatching { weekly }
        runCatching { apps }
        runCatching { security }
        runCatching { revoke }
        runCatching { backupServers }
        runCatching { backupPanel }
        runCatching { storageBoxes }
        runCatching { backupLink }
        runCatching { offsite }
        runCatching { connect }
        runCatching { sshVpn }
        runCatching { rangeClash }
    }

    fun startPolling() {
        // Demo mode never starts any loop.
        if (demo) { chipsLimitReached = true; return }
        // Clearing pollJob in stopPolling is what lets a later call start polling again.
        if (pollJob != null) return       // already polling
        gating = true
        makeParts()
        // A failing first network tick does not stop the loops from starting.
        scope.launch { runCatching { networks.tick() } }
        scope.launch { connectLoop() }
        reconnectJob = scope.launch { reconnectLoop(this@Controller) }
        pollJob = scope.launch { pollingLoop(this@Controller) }
    }

    /** The first connection pass: once [CHIPS_LIMIT_MS] has passed, the chips show whatever is known. */
    private suspend fun connectLoop() = chipsLimitTimer(this)

    fun stopPolling() {
        pollJob?.cancel(); pollJob = null
        reconnectJob?.cancel(); reconnectJob = null
    }

    /**
     * Retries unreachable servers once they are due. A gap of over 15 s since the last tick (the device slept)
     * or the server's network coming up resets the backoff so the retry happens at once.
     */
    internal fun reconnectTick() {
        if (demo) return
        val now = p.now()
        // The first tick only records the time and never counts as a wake. For example, ticks at
        // 10_000 and then 26_000 are 16_000 ms apart, which is over 15_000, so the backoff resets.
        val woke = lastReconnectTick != 0L && now - lastReconnectTick > WAKE_GAP_MS
        lastReconnectTick = now
        // Iterates over a snapshot, so changes to the server list during the loop do not disturb
        // it.
        for (server in servers.toList()) {
            if (reach[server.id] == Reach.UNREACHABLE && server.id !in expectedOffline) {
                // A server seen unreachable for the first time gets its first retry
                // reconnectBaseMs from now. With the default of 0 that is this tick.
                val r = redo.getOrPut(server.id) { Redo(at = now + reconnectBaseMs) }
                val row = networks.forServer(server.id)
                val netUp = (if (row != null) networks.state(row) else null) is NetState.Done
                // This reads as woke || (netUp && !r.netUp). The network check resets only when
                // the network goes from not done to done, not on every tick while it stays up.
                if (woke || netUp && !r.netUp) {
                    r.tries = 0
                    r.at = now
                }
                r.netUp = netUp
                // The running flag allows at most one reconnect per server at a time, even when
                // ticks fire while it is still running.
                if (!r.running && now >= r.at) {
                    r.running = true
                    scope.launch { reconnect(server, r) }
                }
                continue
            }
            // Servers that are reachable or expected offline lose their reconnect state, so their
            // next outage starts with fresh backoff.
            redo.remove(server.id)
        }
    }

    /** The device's network changed: retry every unreachable server in two seconds. */
    fun networkChanged() {
        val at = p.now() + 2_000L
        for (server in servers.toList()) {
            if (reach[server.id] == Reach.UNREACHABLE && server.id !in expectedOffline) {
                val r = redo.getOrPut(server.id) { Redo(at = at) }
                // An attempt already running keeps its tries and time. Only idle entries are
                // rescheduled.
                if (!r.running) {
                    r.tries = 0
                    r.at = at
                }
            }
        }
    }

    fun checkOne(s: Server) {
        scope.launch { checkAsked(s) }
    }

    internal suspend fun checkAwait(s: Server) {
        checkNow(s, quiet = false, needFull = true)
    }

    internal suspend fun checkAsked(s: Server) {
        checkNow(s, quiet = false)
    }

    internal suspend fun checkQuiet(s: Server) {
        checkNow(s, quiet = true)
    }

    /** Checks one server now, in the background. */
    fun check(s: Server) { checkOne(s) }

    /** Marks a server as taken offline on purpose, so reconnect attempts leave it alone. */
    fun expectOffline(id: String) { expectedOffline.add(id) }

    fun forgetExpectedOffline(id: String) {
        expectedOffline -= id
    }

    fun isExpectedOffline(id: String): Boolean = expectedOffline.contains(id)

    /** Starts an unlock with a copy of [secret], if the open unlock panel is for [s] and can submit. */
    fun submitUnlockChars(s: Server, secret: CharArray) {
        val panel = unlockPanel?.takeIf { it.serverId == s.id } ?: return
        if (!panel.canSubmit) return
        // startUnlock gets its own copy, so clearing or reusing [secret] afterwards does not
        // change it.
        startUnlock(s, panel, secret.copyOf())
    }

    /** True when this device can run SSH and the server has a host or an SSH alias. */
    fun hasSsh(s: Server): Boolean =
        p.device.canRunSsh && (s.host.isNotBlank() || !s.sshAlias.isNullOrBlank())

    /**
     * True when at least one server is not a paired member device, or when there are no servers at all.
     */
    val managesAny: Boolean
        get() = servers.any { it.paired?.isMember != true } || servers.isEmpty()

    /**
     * Probes the management paths of a server. Paired servers are probed through the pair hub;
     * others over SSH. If only the unlock port answers (directly), the server waits to be unlocked.
     */
    internal fun probe(s: Server): Reach {
        val unlock = Commands.unlockTarget(s, hosts)
        if (s.paired != null) {
            // An unreachable paired server may still answer directly on its unlock port.
            val paired = pair.probe(s)
            // Only an UNREACHABLE result from the pair hub triggers the direct unlock-port test;
            // any other result is returned unchanged.
            return if (paired == Reach.UNREACHABLE && unlock != null &&
                p.net.tcpOpenDirect(unlock.first, unlock.second, 2500)
            ) Reach.WAITING_UNLOCK else paired
        }
        val target = Commands.sshTarget(s, hosts)
        return when {
            // An SSH answer is tested first, so a server answering on both ports counts as ONLINE
            // rather than WAITING_UNLOCK.
            target != null && p.net.tcpOpen(target.first, target.second, 2500) -> Reach.ONLINE
            // Only the unlock port answers.
            unlock != null && p.net.tcpOpenDirect(unlock.first, unlock.second, 2500) -> Reach.WAITING_UNLOCK
            // UNKNOWN only when neither an SSH nor an unlock target exists; a known target that
            // stays silent gives UNREACHABLE.
            target == null && unlock == null -> Reach.UNKNOWN
            else -> Reach.UNREACHABLE
        }
    }

    /**
     * Follow-up when a probe did not answer in time: reports WAITING_UNLOCK if the unlock port is open,
     * keeps a previously online server online if its non-VPN host still answers on port 443,
     * and otherwise reports it unreachable.
     */
    internal fun stillThere(s: Server, before: Reach): Reach {
        val unlock = Commands.unlockTarget(s, hosts)
        // Both the server's own unlock setting and a resolved unlock target are required before
        // the port is tried.
        if (s.unlock != null && unlock != null &&
            p.net.tcpOpenDirect(unlock.first, unlock.second, 2500)
        ) return Reach.WAITING_UNLOCK
        val addr = s.host?.takeIf { it.isNotBlank() && !PairHub.isVpnAddress(it) }
        // Only a server that was ONLINE before is kept online; any other earlier state falls
        // through to UNREACHABLE.
        if (before == Reach.ONLINE && addr != null && p.net.tcpOpen(addr, 443, 2500)) {
            p.log("check ${s.name}: slow to answer but the machine is up (port 443), kept online")
            return Reach.ONLINE
        }
        return Reach.UNREACHABLE
    }

    /**
     * Runs [probe] on the io context and waits at most 15 seconds for it.
     *
     * @return the probe's result, or UNREACHABLE on timeout
     */
    private suspend fun probeBounded(s: Server): Reach {
        val job = scope.async(p.io) { probe(s) }
        // The probe runs in scope, so a timeout ends only this wait; a timed-out probe is reported
        // as UNREACHABLE.
        return withTimeoutOrNull(15000L) { job.await() } ?: Reach.UNREACHABLE
    }

    /** Is a deliberate check running right now? */
    internal val looking: Boolean get() = looksRunning.get() > 0

    /**
     * Checks a single server via [lookAt], counting the running look while it lasts.
     * Does nothing in demo mode or while the vault is paused; a moved server gets UNKNOWN reach.
     */
    suspend fun checkNow(s: Server, quiet: Boolean, needFull: Boolean = false) {
        if (demo) return
        // No checks while the vault is paused.
        if (vaultPaused()) return
        // A moved server's reach is no longer known; its old address is not checked.
        if (serverMove.movedTo(s) != null) {
            // This return happens before the increment, so looking is not raised for a moved
            // server.
            reach[s.id] = Reach.UNKNOWN
            return
        }
        looksRunning.incrementAndGet()
        // The decrement sits in finally so the count falls back even when lookAt throws or is
        // cancelled; otherwise looking would stay true.
        try { lookAt(s, quiet, needFull) } finally { looksRunning.decrementAndGet() }
    }

    private suspend fun lookAt(s: Server, quiet: Boolean, needFull: Boolean) {
        // Only the newest look at a server may write its reach.
        val seq = lookSeq.merge(s.id, 1) { a, b -> a + b }!!
        // A reach that is already known stays visible during a re-check; only an unchecked server
        // shows CHECKING.
        if (reach[s.id] == null) reach[s.id] = Reach.CHECKING
        val started = p.now()
        var r = probeBounded(s)
        p.log("check ${s.name} probe=${p.now() - started}ms reach=$r")
        val last = snaps[s.id]?.reach
        // A unit that was up at its last status read can get up to three probes: the first, this
        // delayed one, and the one below.
        if (retryDelayMs > 0L && r == Reach.UNREACHABLE && (last == Reach.ONLINE || last == Reach.WAITING_UNLOCK)) {
            delay(retryDelayMs)
            r = probeBounded(s)
        }
        if (r == Reach.UNREACHABLE) {
            r = withContext(p.io) {
                // A unit that was up at its last status read gets one more probe before it counts as unreachable.
                if (last == Reach.ONLINE || last == Reach.WAITING_UNLOCK) probeBounded(s) else Reach.UNREACHABLE
            }
        }
        p.log("check ${s.name} reach=$r (after the second look)")
        if (lookSeq[s.id] == seq) {
            reach[s.id] = r
            ext.noteReach(s.id, r)
            if (r == Reach.UNREACHABLE) {
                // getOrPut keeps the time of the first failed look, so repeated unreachable looks
                // don't move it.
                synchronized(unreachableSince) { unreachableSince.getOrPut(s.id) { p.now() } }
            } else {
                synchronized(unreachableSince) { unreachableSince.remove(s.id) }
            }
        }
        // No full read yet and none asked for: read light now, the full read follows in the background.
        val lightOnly = synchronized(lastFull) { lastFull[s.id] } == null && !needFull
        var readsDone = false
        if (r == Reach.ONLINE && s.paired != null) pair.repairSshEntry(s)
        // Checks the list's current copy of the server, falling back to s if it is no longer
        // listed.
        if (r == Reach.ONLINE && (s.paired == null || hasSsh(servers.firstOrNull { it.id == s.id } ?: s))) {
            val statusStarted = p.now()
            val polled = pollStatus(s, !quiet, lightOnly)
            if (s.paired != null) {
                val mode = sshMode[s.id]
                if ((mode == SshMode.ERROR || mode == SshMode.AUTH_FAILED) && !firstRun.beforeConnection(s)) {
                    val heal = pair.healSsh(s, !polled)
                    // With no pause recorded this is zero or negative, so the paused branch is
                    // skipped.
                    val pausedFor = (synchronized(sshPausedUntil) { sshPausedUntil[s.id] } ?: 0L) - p.now()
                    if (heal.retry && pausedFor > 0L) {
                        sshMode[s.id] = SshMode.NOT_TRIED
                        sshNote[s.id] = "Checking"
                        p.log(
                            "check ${s.name} ssh heal: the server is pausing logins from here, trying again in " +
                                "${pausedFor / 1000 + 1L}s"
                        )
                        // add is false when a retry is already scheduled, so at most one waits per
                        // server.
                        if (sshRetryPending.add(s.id)) {
                            scope.launch {
                                delay(pausedFor)
                                // Cleared before the look so that, if logins are still paused, it
                                // can schedule the next retry.
                                sshRetryPending.remove(s.id)
                                lookAt(s, quiet = true, needFull = false)
                            }
                        }
                    } else if (heal.retry) {
                        // Dropping the gate makes the forced poll a fresh status read.
                        synchronized(gates) { gates.remove(s.id) }
                        pollStatus(servers.firstOrNull { it.id == s.id } ?: s, force = true)
                    } else {
                        heal.reason?.let { sshNote[s.id] = it }
                    }
                }
            }
            val note = sshNote[s.id]?.let { " ($it)" } ?: ""
            p.log("check ${s.name} status=${p.now() - statusStarted}ms ssh=${sshMode[s.id]}$note")
            // Remember which servers were last reached over a private address.
            if (sshMode[s.id] == SshMode.OK) {
                servers.firstOrNull { it.id == s.id }?.let { current ->
                    val isPrivate = pair.isPrivateAddress(current.sshHost)
                    // Settings are written only when the server's membership actually changes.
                    if (isPrivate != settings.sshPrivateLast.contains(current.id)) {
                        updateSettings(
                            settings.copy(
                                sshPrivateLast = if (isPrivate) settings.sshPrivateLast + current.id
                                else settings.sshPrivateLast - current.id
                            )
                        )
                    }
                }
            }
            noteFacts(s)
            val readsStarted = p.now()
            // coroutineScope waits for the refresh, so readsDone and the timing below cover it.
            coroutineScope {
                lookAtAll(this@Controller, s, quiet)
            }
            readsDone = true
            p.log("check ${s.name} reads=${p.now() - readsStarted}ms")
            // add is false while a full read is already launched, so only one runs per server; it
            // runs with needFull set, so it cannot launch another.
            if (lightOnly && sshMode[s.id] == SshMode.OK && synchronized(fullPending) { fullPending.add(s.id) }) {
                scope.launch {
                    try {
                        lookAt(s, quiet = true, needFull = true)
                    } finally {
                        // Cleared even if the full look fails or is cancelled.
                        synchronized(fullPending) { fullPending.remove(s.id) }
                    }
                }
            }
        }
        settle(s, r)
        detectZalvoTix(s)
        val current = servers.firstOrNull { it.id == s.id }
        if (current?.apps == null) {
            // A light read with working ssh has a full read coming, so missing apps don't count as
            // given up yet.
            if (!lightOnly || sshMode[s.id] != SshMode.OK) appsGaveUp[s.id] = true
        } else {
            appsGaveUp.remove(s.id)
        }
        // noteFacts runs once per look, here only when the reads were skipped.
        if (!readsDone) noteFacts(s)
        firstRun.tick(servers.firstOrNull { it.id == s.id } ?: s)
        p.log(
            "check ${s.name} total=${p.now() - started}ms apps=" +
                if (appsGaveUp[s.id] == true) "unknown" else "known"
        )
    }

    /** Remember this answer and say anything it changed. */
    private fun settle(s: Server, reach: Reach) {
        // An answer for a server that has since been removed is dropped, so no snapshot or notice
        // is made for it.
        if (servers.none { it.id == s.id }) return
        val samples = cpuHistory[s.id].orEmpty()
        // Busy counts only while online. The window is at least 90 s or one status interval,
        // whichever is longer: with a 60 s interval it is 90,000 ms, and with 120 s it is 120,000
        // ms.
        val busy = reach == Reach.ONLINE && Busy.sustained(
            samples, p.now(),
            windowMs = max(90_000L, settings.statusInterval * 1000L)
        )
        val top = if (busy) samples.lastOrNull()?.top else null
        val snap = Snap(reach, status[s.id], sshMode[s.id] ?: SshMode.NOT_TRIED, busy, top)
        weekly.sample(s.id, reach, expectedOffline.contains(s.id))
        // The previous snapshot is replaced before anything is raised, so a change held back below
        // is not raised again on the next poll. On a server's first answer, earlier is null.
        val earlier = snapshotState.put(s.id, snap)
        // A server that just started waiting for its disk password is unlocked right away
        // with the saved one, unless a panel for it is already open.
        val armed = reach == Reach.WAITING_UNLOCK && earlier?.reach != Reach.WAITING_UNLOCK && s.unlock != null &&
                s.id !in autoUnlocking && !notices.hold(s.id) &&
                restartPanel?.serverId != s.id &&
                unlockPanel?.serverId != s.id &&
                unlockMode(s) == StepMode.AUTO && canOneTapUnlock(s)
        if (armed) {
            p.log("unlock ${s.name}: waiting for its disk password, unlocking with the saved one")
            announceWaiting(s, Alert(AlertKind.WAITING_UNLOCK, "${s.name} is waiting to be unlocked", ""))
        }
        // When armed, announceWaiting has already run, so the diff's own WAITING_UNLOCK is dropped
        // to avoid a second announcement.
        val found = Alerts.diff(s.name, earlier, snap).filterNot { armed && it.kind == AlertKind.WAITING_UNLOCK }
        notifyAbout(s, found)
    }

    /** Raise what the last check turned up. Rate-limited per server and kind. */
    private fun notifyAbout(s: Server, alerts: List<Alert>) {
        if (!settings.notifications) return
        if (alerts.isNotEmpty() && firstRun.holding(s)) {
            p.log("first run ${s.name}: held back ${alerts.joinToString { it.kind.key }}")
            return
        }
        // While sign-in waits for the vault, a locked key is expected and not raised.
        val named = if (signInWaitsVault(s.id)) {
            alerts.filter { it.kind != AlertKind.KEY_LOCKED }
        } else alerts
        for (a in named) {
            if (a.kind.key in settings.notifyOff) continue
            if (s.id in expectedOffline && (a.kind == AlertKind.OFFLINE || a.kind == AlertKind.BACK_ONLINE)) continue
            // The rate limit is checked before notices.hold, so a held notice still uses up its
            // slot for this server and kind.
            if (!limiter.allow("${s.id}:${a.kind.key}", p.now())) continue
            if (notices.hold(s.id)) continue
            // With an unlock address, a waiting server goes through announceWaiting, which may
            // start unlocking rather than only notify.
            if (a.kind == AlertKind.WAITING_UNLOCK && s.unlock != null) {
                announceWaiting(s, a)
                continue
            }
            val both = a.kind == AlertKind.WAITING_UNLOCK || a.kind == AlertKind.BACK_ONLINE
            if (both) {
                jobNote(s, "restart", a.title, a.body, a.kind == AlertKind.WAITING_UNLOCK,
                    "Open", { focus(s.id) })
            } else {
                p.notifier.notify(a.title, a.body, actionLabel = "Open".takeIf { both }, onAction = { focus(s.id) }.takeIf { both })
            }
        }
    }

    fun unlockMode(s: Server): StepMode {
        // The mode is stored under "<id>:unlock". A missing or unknown name falls back to CHECK.
        val saved = settings.stepModes["${s.id}:unlock"]
        return StepMode.values().firstOrNull { it.name == saved } ?: StepMode.CHECK
    }

    fun setUnlockMode(s: Server, m: StepMode) {
        updateSettings(settings.copy(stepModes = settings.stepModes + ("${s.id}:unlock" to m.name)))
    }

    fun savedUnlockInVault(s: Server): Boolean =
        (s.unlock != null || backupServers.encrypted(s)) && savedUnlock(s)

    /**
     * One-tap needs both an unlock address and a saved password.
     */
    fun canOneTapUnlock(s: Server): Boolean = s.unlock != null && savedUnlock(s)

    fun oneTapUnlock(s: Server, show: Boolean = true) {
        p.log(
            "unlock ${s.name}: one-tap pressed (show=$show, unlock address=${s.unlock != null}, " +
                    "saved password=${canOneTapUnlock(s)})"
        )
        if (s.unlock == null) return
        if (show) unlock(s) else openUnlock(s)
        // This stops unless opening left an unlock panel for this very server on screen.
        val panel = unlockPanel?.takeIf { it.serverId == s.id } ?: return
        if (!canOneTapUnlock(s)) return
        submitUnlock(s, "")
        watchUnlock(s, panel)
    }

    fun unlockNow(s: Server) {
        if (s.unlock == null) return
        if (canOneTapUnlock(s)) {
            jobNote(s, "restart", "Unlocking ${s.name} with your saved disk password", "", true)
            p.log("restart ${s.name}: unlock with the saved disk password")
            oneTapUnlock(s)
        } else {
            unlock(s)
            unlockPanel?.takeIf { it.serverId == s.id }?.remember = secretsAvailable
        }
    }

    private fun watchUnlock(s: Server, panel: UnlockPanel) {
        scope.launch {
            // Once this unlock leaves the screen, the next automatic one may run.
            snapshotFlow { unlockPanel }.first { it?.serverId != panel.serverId }
            autoUnlocking.remove(s.id)
        }
    }

    private fun announceWaiting(s: Server, a: Alert) {
        val canOneTap = canOneTapUnlock(s)
        val mode = unlockMode(s)
        // AUTO unlocks without asking. CHECK offers a button. MANUAL, or no saved password, only
        // opens the unlock panel.
        if (canOneTap && mode == StepMode.AUTO) {
            jobNote(
                s, "restart", "Unlocking ${s.name} with your saved disk password",
                "It restarted and asked for its disk password.", true
            )
            // The id is added before unlocking starts, so settle does not arm a second automatic
            // unlock while this one is open.
            autoUnlocking.add(s.id)
            oneTapUnlock(s, false)
        } else if (canOneTap && mode == StepMode.CHECK) {
            jobNote(
                s, "restart", a.title,
                "It restarted and needs its disk password. Unlock now uses the one kept in LibreVault.", true,
                "Unlock now", {
                    oneTapUnlock(s)
                    bringToFront?.invoke()
                }
            )
        } else {
            val body = if (mode == StepMode.MANUAL)
                "It restarted and needs its disk password. Unlock it from its page when you are ready."
            else a.body
            val label = if (mode == StepMode.MANUAL) "Open" else "Unlock"
            jobNote(s, "restart", a.title, body, true, label, {
                focus(s.id)
                openUnlock(s)
            })
        }
    }

    /**
     * An unknown reach counts as not online, so a server never checked can still be woken.
     */
    fun canWake(s: Server): Boolean = Wake.parse(s.wakeMac) != null && reach[s.id] != Reach.ONLINE

    fun wake(s: Server) {
        val mac = Wake.parse(s.wakeMac)
        if (mac == null) {
            say("${s.name} has no network card address. Add it with Edit.", true)
            return
        }
        scope.launch {
            wakeRetry(this@Controller, s, mac)
        }
    }

    /**
     * The preference order is the provider API, then wake, then the panel. It returns null when
     * none applies.
     */
    fun turnOnWay(s: Server, panel: String?): String? = when {
        ovh.canAct(s) -> "api"
        canWake(s) -> "wake"
        panel != null -> "panel"
        else -> null
    }

    fun turnOn(s: Server, way: String, panel: String?) {
        // Opening a panel does not mark the server as starting.
        if (way == "panel") {
            if (panel != null) openUrl(panel)
            return
        }
        if (way == "api") ovh.powerOn(s) else wake(s)
        // The starting flag is cleared after wakeCheckMs whatever happened. With the default of 0
        // it clears almost at once.
        starting[s.id] = true
        scope.launch {
            delay(wakeCheckMs)
            starting.remove(s.id)
        }
    }

    fun focus(id: String) {
        screen = Screen.Home
        select(id)
        bringToFront?.invoke()
    }

    fun openSection(s: Server, sec: ServerSection) {
        val spot = here()
        screen = Screen.Home
        select(s.id)
        section = sec
        // A return spot is pushed only when the view actually moved, so reopening the same place
        // does not stack entries.
        if (!spot.same(here())) pushReturn(spot)
    }

    fun openExtTab(s: Server, id: String) {
        val spot = here()
        screen = Screen.Home
        select(s.id)
        section = ServerSection.OVERVIEW
        extTabState = id
        if (!spot.same(here())) pushReturn(spot)
    }

    fun openExt(id: String, arg: String? = null): Boolean {
        if (ext.page(id) == null) return false
        go(Screen.Ext(id, arg))
        return true
    }

    fun openNeeds(s: Server? = null) {
        go(Screen.NeedsYou(s?.id))
    }

    /**
     * A wide layout shows the selected server, a narrow one the opened server.
     */
    val pageServer: Server?
        get() = servers.firstOrNull { it.id == (if (wide) selected else opened) }

    /**
     * With no servers this is false, not true as all() alone would give.
     */
    val memberMode: Boolean
        get() = servers.isNotEmpty() && servers.all { it.paired?.isMember == true }

    fun unlinkedDomains(): List<DomainRow> = domains.needServer(domains.unlinked())

    /**
     * Left-alone keys carry a "cost:" or "device:" prefix. Domains are not filtered this way.
     */
    fun unlinkedCosts(): List<CostLine> =
        costs.unlinked().filter { "cost:${it.key}" !in settings.leftAlone }

    fun unlinkedDevices(): List<VpnDevice> =
        devices.unlinked().filter { "device:${it.id}" !in settings.leftAlone }

    fun unlinkedCount(): Int = unlinkedDomains().size + unlinkedCosts().size + unlinkedDevices().size

    fun leaveAlone(key: String) {
        if (key !in settings.leftAlone) {
            updateSettings(settings.copy(leftAlone = settings.leftAlone + key))
        }
    }

    fun testNotification() {
        p.notifier.notify(Brand.name, "Notifications are working.")
    }

    internal fun agentEnvQuiet(): Map<String, String>? {
        // Without the bitwarden agent no variables are added (empty map). With it but no socket
        // found, null is returned instead.
        if (settings.sshAgent != "bitwarden") return emptyMap()
        val socket = p.launcher.bitwardenSocket()
        return socket?.let { mapOf("SSH_AUTH_SOCK" to it) }
    }

    fun factRunsOf(id: String): Int = factRuns[id] ?: 0

    /**
     * Zero makes the last full round look as old as possible.
     */
    internal fun fullNext(id: String) {
        lastFull[id] = 0L
    }

    /**
     * All per-server fact state goes together so a re-added id starts from zero runs.
     */
    internal fun forgetFacts(id: String) {
        lastFull.remove(id)
        factSig.remove(id)
        factRuns.remove(id)
        lastGoodAt.remove(id)
        reach.remove(id)
        sshMode.remove(id)
    }

    internal fun noteFacts(s: Server) {
        // Any change in reach, SSH mode or secrets status restarts the count at 1, so runs only
        // count rounds that saw the same inputs.
        val sig = "${reach[s.id]}|${sshMode[s.id]}|${p.serverSecrets.status}"
        if (factSig[s.id] == sig) {
            factRuns[s.id] = (factRuns[s.id] ?: 0) + 1
        } else {
            factSig[s.id] = sig
            factRuns[s.id] = 1
        }
        // Confirmed facts for a server that is offline or unknown leave lastGoodAt unchanged.
        if (factsConfirmed(s) && reach[s.id] == Reach.ONLINE) {
            lastGoodAt[s.id] = p.now()
        }
    }

    fun vaultPaused(): Boolean {
        if (!gating || demo) return false
        secretsRev // read only to observe secrets changes
        val secrets = p.serverSecrets as? LibreVaultSecrets ?: return false
        // A secrets backend other than LibreVault never pauses checks.
        return !secrets.everAnswered || secrets.lockedFirm || secrets.openingHold
    }

    fun vaultOpening(): Boolean {
        if (!gating || demo) return false
        secretsRev // read only to observe secrets changes
        val secrets = p.serverSecrets as? LibreVaultSecrets ?: return false
        // Unlike vaultPaused, this is true only while opening after an answer, not when never
        // answered or firmly locked.
        return secrets.everAnswered && !secrets.lockedFirm && secrets.openingHold
    }

    fun vaultPausedLine(): String =
        if (vaultOpening()) "Checks start when LibreVault has opened your vaults"
        else "Checks are paused until LibreVault is unlocked"

    fun vaultLocked(): Boolean {
        if (!gating || demo) return false
        secretsRev // read only to observe secrets changes
        val secrets = p.serverSecrets as? LibreVaultSecrets
        return secrets != null && secrets.lockedFirm
    }

    /**
     * The start screen yields to the bar once the vault has opened or the screen was skipped, and
     * waits for the intro and terms.
     */
    val vaultStartScreen: Boolean
        get() = vaultLocked() && !vaultEverOpen && !lockedStartSkipped && introStage == IntroStage.NONE && !termsGate

    val vaultBar: Boolean
        get() = vaultLocked() && (vaultEverOpen || lockedStartSkipped)

    fun factsConfirmed(s: Server): Boolean {
        // With gating off, every server counts as confirmed at once.
        if (!gating) return true
        if (vaultPaused()) return false
        if (health.doc(s)?.quiet?.updating == true) return false
        val reach = this.reach[s.id] ?: return false
        if (reach == Reach.CHECKING) return false
        val runs = factRuns[s.id] ?: 0
        if (runs < 1) return false
        // Unreachable or vault-waiting servers are confirmed without an SSH result, since no SSH
        // probe can be expected from them.
        if (reach != Reach.UNREACHABLE && reach != Reach.WAITING_UNLOCK && hasSsh(s)) {
            val mode = sshMode[s.id] ?: return false
            // a failing SSH probe needs a second run before it counts
            if (mode != SshMode.OK && runs < 2) return false
        }
        return true
    }

    /**
     * Checks one server's status over SSH. Returns false when no SSH call was made.
     */
    internal suspend fun pollStatus(server: Server, force: Boolean, lightOnly: Boolean = false): Boolean {
        if (!settings.statusChecks) return false
        val gate = synchronized(gates) { gates.getOrPut(server.id) { PollGate() } }
        val t0 = p.now()
        val device = if (server.readOnlyKey) null else deviceIdentity(server)
        // The moment a device key arrives or is learned broken, any earlier
        // decision on the entry login is void.
        val enrollmentRefused = device == null && !server.readOnlyKey && enroll.enrolledOn(server) && enroll.ownKeyRefused(server)
        // deviceTried.add is true only the first time for a server id, so a stopped gate gets one
        // reset per id while this Controller lives, not one on every poll.
        if ((gate.stopped && (device != null || enrollmentRefused)) && deviceTried.add(server.id)) gate.reset()
        if (!force && (t0 < (synchronized(sshPausedUntil) { sshPausedUntil[server.id] } ?: 0L))) {
            p.log("check ${server.name} ssh not tried: the server is pausing logins from here")
            return false
        }
        if (gate.stopped || !(force || gate.canPoll(t0))) {
            val why = if (gate.stopped) "stopped after a refusal" else "waiting after a failed try"
            p.log("check ${server.name} ssh not tried: $why (${sshNote[server.id] ?: "no note"})")
            return false
        }
        val ro = server.readOnlyKey
        var state = withContext(p.io) { ssh.signIn(server, ro) }
        // Loading the saved key is tried at most every 20 seconds.
        if (state == SignIn.KEY_LOCKED && !ro && server.keyFp != null &&
            (p.now() - (synchronized(keyLoadAt) { keyLoadAt[server.id] } ?: -120_000L)) >= 20_000
        ) {
            // The time is stored before loading, so a failed load also waits the full 20 seconds.
            synchronized(keyLoadAt) { keyLoadAt[server.id] = p.now() }
            val loaded = withContext(p.io) { keys.load(server) }
            p.log("check ${server.name} the saved key was ${if (loaded) "read from LibreVault and put in the agent" else "not readable from LibreVault yet"}")
            if (loaded) state = withContext(p.io) { ssh.signIn(server, ro) }
        }
        if (state != SignIn.OK) {
            p.log("check ${server.name} ssh not tried: sign-in says $state")
            // Short-circuit order means waitForVault runs only when secrets are available and no
            // vault approval is pending.
            val vaultKeeps = !ro && server.keyFp != null && p.serverSecrets is LibreVaultSecrets && (secrets.status != SecretsStatus.AVAILABLE || vaultApprovalWaiting ||
                    withContext(p.io) { enroll.keptKey(server) } == EnrollHub.KeptKey.UNREADABLE)
            if (vaultKeeps) keyWaitsVault[server.id] = true else keyWaitsVault.remove(server.id)
            sshMode[server.id] = SshMode.KEY_LOCKED
            sshNote[server.id] = if (vaultKeeps) "Waiting for LibreVault to give ${Brand.name} the key for ${server.name}." else
                if (p.device.canTerminal) "Unlock your SSH key" else "This phone can't read its SSH key"
            return false
        }
        keyWaitsVault.remove(server.id)
        // Full checks run every 30 minutes (1,800,000 ms) unless forced or lightOnly. lastFull is
        // set only after a full answer parses, so a failed full check is retried on the next call.
        val full = !lightOnly && (force || (t0 - (synchronized(lastFull) { lastFull[server.id] } ?: 0L)) >= FULL_EVERY_MS)
        // The read-only key runs the status command; a login feeds the status script on stdin.
        val remote = p.local.statusScript()
        val ts = p.now()
        var res = withContext(p.io) { pollStatusRun(server, remote, ro, full, device) }
        // A refused device key falls back once to the usual login and is noted as refused, so
        // later checks skip it.
        if (device != null && Ssh.classify(res.exit, res.err, res.timedOut) == SshOutcome.AUTH) {
            p.log("check ${server.name} ssh: this device's own key was refused, trying the usual login")
            enroll.noteOwnKeyRefused(server)
            res = withContext(p.io) { pollStatusRun(server, remote, ro, full, null) }
        }
        if (device == null && Ssh.classify(res.exit, res.err, res.timedOut) == SshOutcome.AUTH &&
            enroll.enrolledOn(server) && enroll.ownKeyRefused(server)
        ) {
            // A fresh who read decides whether the retry uses the own key;
            // on success, the refusal is forgotten.
            val fresh = enroll.deviceWhoPublic()?.takeIf { it != SshWho.Login }
            // No retry when there is no who or it is plain Login; the refusal then stays recorded.
            if (fresh != null) {
                val retry = withContext(p.io) { pollStatusRun(server, remote, ro, full, fresh.takeIf { !ro }) }
                if (Ssh.classify(retry.exit, retry.err, retry.timedOut) == SshOutcome.OK) {
                    p.log("check ${server.name} ssh: this device's own key works again")
                    // The own key works; re-arm own key calls.
                    enroll.forgetRefusal(server.id)
                    res = retry
                }
            }
        }
        val ms = p.now() - ts
        val timeout = if (res.timedOut) " timeout" else ""
        // Only the last stderr line is logged, cut to 120 characters.
        val err = if (res.exit != 0) " err=" + res.err.trim().lines().lastOrNull().orEmpty().take(120) else ""
        p.log("check ${server.name} ssh-call=${ms}ms exit=${res.exit}$timeout full=$full$err")
        // The setting is clamped to 10..3600 seconds, e.g. 5 becomes 10 seconds, or 10,000 ms.
        val intervalMs = settings.statusInterval.coerceIn(10, 3600) * 1000L
        val outcome = Ssh.classify(res.exit, res.err, res.timedOut)
        if (outcome != SshOutcome.OK) logSshError(server, outcome, res)
        // A refused login or a dropped connection pauses further logins for a while.
        val transientClose = outcome == SshOutcome.TRANSIENT && res.err.lowercase().let { "closed by remote host" in it || "connection closed by" in it }
        // This is read with t0 before the new pause is written below, so it reflects the pause in
        // force when this check began.
        val wasPaused = t0 < (synchronized(sshPausedUntil) { sshPausedUntil[server.id] } ?: 0L)
        if (outcome == SshOutcome.AUTH || transientClose) synchronized(sshPausedUntil) { sshPausedUntil[server.id] = p.now() + SSH_PENALTY_MS }
        // While joinSettling holds, refusals and drops are shown as setup in progress, and the
        // gate only backs off instead of stopping.
        if ((outcome == SshOutcome.AUTH || outcome == SshOutcome.TRANSIENT) && joinSettling(server)) {
            gate.transient(t0, intervalMs)
            sshMode[server.id] = SshMode.NOT_TRIED
            sshNote[server.id] = "Setting up\u2026"
            return true
        }
        // Only a forced check gets here while paused, since unforced ones return early; a second
        // dropped connection then reads as "Checking" rather than an error.
        if (transientClose && wasPaused) {
            gate.transient(t0, intervalMs)
            sshMode[server.id] = SshMode.NOT_TRIED
            sshNote[server.id] = "Checking"
            return true
        }
        when (outcome) {
            SshOutcome.OK -> {
                // An answer that doesn't parse keeps the old status and backs off like a dropped
                // connection instead of stopping polling.
                val parsed = StatusParser.parse(res.out, status[server.id]?.lp, p.now(), status[server.id]?.updates)
                if (parsed == null) {
                    gate.transient(t0, intervalMs)
                    sshMode[server.id] = SshMode.ERROR
                    sshNote[server.id] = "The server's answer wasn't understood"
                } else {
                    status[server.id] = parsed
                    parsed.apps?.let { upsertApps(server, it) }
                    cpuHistory[server.id] = Busy.keep(cpuHistory[server.id].orEmpty(), Busy.sample(parsed, p.now()))
                    if (full) synchronized(lastFull) { lastFull[server.id] = t0 }
                    gate.success()
                    sshMode[server.id] = SshMode.OK
                    sshNote.remove(server.id)
                }
            }
            // A refused login stops the gate, so later polls are skipped until the gate is reset.
            SshOutcome.AUTH -> {
                gate.stop()
                sshMode[server.id] = SshMode.AUTH_FAILED
                sshNote[server.id] = if (ro) "The server refused the read-only key" else
                    if (backIn.awaitingFirstKey(server)) "Connect LibreVault to finish setting up" else
                        "The server didn't accept your SSH login"
            }
            SshOutcome.HOSTKEY -> {
                gate.stop()
                sshMode[server.id] = SshMode.HOSTKEY
                // Changed is told apart from unknown only by this text in stderr.
                val changed = res.err.lowercase().contains("identification has changed")
                hostKeyChanged[server.id] = changed
                sshNote[server.id] = if (p.device.canTerminal) "The server's identity isn't known or has changed"
                else if (changed) "The server's identity has CHANGED. Don't trust it until you know why." else
                    "This phone hasn't checked the server's identity yet"
            }
            SshOutcome.TRANSIENT -> {
                gate.transient(t0, intervalMs)
                sshMode[server.id] = SshMode.ERROR
                sshNote[server.id] = "No answer over SSH"
            }
        }
        // True whenever an SSH call was made, whatever its outcome.
        return true
    }

    internal fun deviceIdentity(s: Server): SshWho? {
        if (!enroll.offersOwnKey(s)) return null
        val who = enroll.deviceWhoPublic()
        return if (who != null && who !== SshWho.Login) who else null
    }

    private fun logSshError(server: Server, outcome: SshOutcome, result: RunResult) {
        // Uses the last non-blank stderr line and falls back to "timed out" or "no words"; the
        // text is cut to 240 characters.
        val what = result.err.trim().lines().lastOrNull { it.isNotBlank() }
            ?: if (result.timedOut) "timed out" else "no words"
        val line = "$outcome exit=${result.exit} ${what.take(240)}"
        // Only logs when the line differs from the last one logged for this server, so a repeating
        // failure writes one line until it changes.
        if (sshErrorLogged[server.id] == line) return
        sshErrorLogged[server.id] = line
        p.log("check ${server.name} ssh failed: $line")
    }

    fun dropZalvoTixMark(id: String) {
        val i = servers.indexOfFirst { it.id == id }
        if (i < 0 || servers[i].runsZalvoTix != true) return
        // Servers whose madeHere contains "install" keep the mark.
        if ("install" in servers[i].madeHere) return
        servers[i] = servers[i].copy(runsZalvoTix = false)
        save()
    }

    fun upsertApps(s: Server, apps0: List<String>) {
        var apps = apps0
        val i = servers.indexOfFirst { it.id == s.id }
        val backup = Product.BACKUP.id
        // Keep the backup app listed while the server may still act as a backup server.
        if (i >= 0 && backup in (servers[i].apps ?: emptyList()) && backup !in apps0) {
            val capabilities = caps.of(s)
            if (capabilities == null || capabilities.backupServer) apps = apps0 + backup
        }
        // Cleared on every upsert, even when the app list is unchanged.
        appsGaveUp.remove(s.id)
        if (i >= 0 && servers[i].apps != apps) {
            servers[i] = servers[i].copy(
                runsZalvoTix = if ("zalvotix" in apps) true else servers[i].runsZalvoTix,
                apps = apps,
            )
            save()
        }
    }

    fun attention(id: String): List<String> {
        // Only online servers report attention items.
        if (reach[id] != Reach.ONLINE) return emptyList()
        val items = mutableListOf<String>()
        val host = health.attention(id)
        val hasDisk = host.any { it.startsWith("Disk") }
        status[id]?.let { st ->
            st.attention().forEach { if (!(hasDisk && Regex("^Disk \\d+% full$").matches(it))) items += it }
        }
        // More than three host items collapse into one count line, e.g. five items become "5
        // things may need your attention".
        if (host.size > 3) items += "${host.size} things may need your attention"
        else items += host
        when (sshMode[id]) {
            SshMode.KEY_LOCKED -> {
                // No prompt while the key is waiting for the vault.
                if (keyWaitsVault[id] != true) items += "Unlock your SSH key"
            }
            SshMode.AUTH_FAILED -> {
                val server = servers.firstOrNull { it.id == id }
                if (server == null || !backIn.awaitingFirstKey(server)) {
                    items += sshNote[id] ?: "Status checks are paused"
                }
            }
            SshMode.ERROR -> if (sshNoteIsReach(id)) items += sshNote[id] ?: ""
            else -> Unit
        }
        return items
    }

    suspend fun <T> deliberately(vararg servers: Server, block: suspend () -> T): T {
        servers.forEach { ssh.deliberateBegin(it) }
        // deliberateEnd runs for every server even when block throws.
        return try { block() } finally { servers.forEach { ssh.deliberateEnd(it) } }
    }

    fun tryAgain(server: Server) {
        // Pause, mode and note are cleared before checkOne so the check is not skipped as paused.
        gates[server.id]?.reset()
        sshPausedUntil.remove(server.id)
        ssh.loginRetry(server)
        sshMode.remove(server.id)
        sshNote.remove(server.id)
        checkOne(server)
    }

    fun useReadOnlyKey(server: Server) = keyJob(server) {
        val problem = useReadOnlyKeyNow(server)
        if (problem != null) p.log(problem)
    }

    suspend fun useReadOnlyKeyNow(server: Server): String? {
        val problem = withContext(p.io) { installReadOnly(server) }
        if (problem != null) return problem
        setReadOnly(server, true)
        return null
    }

    fun stopReadOnlyKey(server: Server) = keyJob(server) {
        val problem = withContext(p.io) { runOverLogin(server, ReadOnlyKey.removeScript(server.sshUser)) }
        if (problem != null) { p.log(problem); return@keyJob }
        setReadOnly(server, false)
        sshMode.remove(server.id)
        sshNote.remove(server.id)
        // Prefers the stored server so the retry sees the readOnly flag just cleared.
        ssh.loginRetry(servers.firstOrNull { it.id == server.id } ?: server)
    }

    private fun keyJob(server: Server, block: suspend () -> Unit) {
        // Allows one key job per server at a time; a second request while busy is dropped, and the
        // flag is cleared in finally even on failure.
        if (keyBusy[server.id] == true) return
        keyBusy[server.id] = true
        scope.launch {
            try { block() } finally {
                keyBusy[server.id] = false
            }
        }
    }

    private suspend fun setReadOnly(server: Server, on: Boolean) {
        val i = servers.indexOfFirst { it.id == server.id }
        if (i < 0) return
        servers[i] = servers[i].copy(readOnlyKey = on)
        save()
        gates[server.id]?.reset()
        sshMode.remove(server.id); sshNote.remove(server.id)
        lastFull.remove(server.id)
        // servers[i] is re-read after the copy so the retry and the check use readOnlyKey = on.
        withContext(p.io) { ssh.loginRetry(servers[i]) }
        checkNow(servers[i], false)
    }

    internal fun signInProblem(server: Server): String? =
        when (ssh.signIn(server, false)) {
            SignIn.OK -> null
            SignIn.AGENT_OFF -> "Open Bitwarden and turn on its SSH agent."
            SignIn.KEY_LOCKED -> when {
                server.keyFp != null ->
                    "LibreVault hasn't given ${Brand.name} this server's key yet. Allow it there first."
                p.device.canTerminal -> "Unlock your SSH key first."
                else -> "This phone can't read its SSH key."
            }
        }

    private fun runOverLogin(server: Server, script: String): String? {
        signInProblem(server)?.let { return it }
        val target = caps.rootTarget(server)
        val who = bank.who(target)
        var result = ssh.run(SshCall(SshTo.OfServer(target), who, "sh -s", script, 40_000))
        // Fall back to the everyday login when the first route didn't finish the script.
        if ((target !== server || who !is SshWho.Login) && "LIBREADMIN_OK" !in result.out) {
            result = ssh.run(SshCall(SshTo.OfServer(server), SshWho.Login, "sh -s", script, 40_000))
        }
        // Success is judged only by the LIBREADMIN_OK marker in stdout, never by the exit code.
        if ("LIBREADMIN_OK" in result.out) return null
        return when (Ssh.classify(result.exit, result.err, result.timedOut)) {
            SshOutcome.AUTH -> "The server didn't accept your SSH login."
            else -> "That didn't work: neither this device's root login nor the everyday login could set it up on ${server.name}."
        }
    }

    internal fun installReadOnly(server: Server): String? {
        val key = ssh.readOnlyKey(true)
            ?: return "Couldn't make the read-only key."
        val script = try {
            ReadOnlyKey.installScript(key, p.local.statusScript(), server.sshUser)
        } catch (e: IllegalArgumentException) { return "Couldn't make the read-only key." }
        runOverLogin(server, script)?.let { return it }

        val check = ssh.run(SshCall(SshTo.OfServer(server), SshWho.ReadOnly, "libreadmin-status", null, 25_000))
        // A failed check or unparsable output triggers the removal script; its own result is
        // ignored and the caller always gets the failure message.
        if (Ssh.classify(check.exit, check.err, check.timedOut) != SshOutcome.OK ||
            StatusParser.parse(check.out) == null) {
            runOverLogin(server, ReadOnlyKey.removeScript(server.sshUser))
            return "The server didn't accept the read-only key, so nothing was changed."
        }
        return null
    }

    suspend fun addDeviceKeyWithPassword(s: Server, password: CharArray): String? {
        suspend fun deviceKeyMessage(): String? {
            val line = withContext(p.io) { AddDeviceKeyWithPasswordLine(this@Controller)() }
                ?: return "This device has no key of its own."
            val pub = line.trim()
            // The key goes into a single-quoted shell word, so a quote in it can end that word and put words of its own on the command line.
            if ('\'' in pub || '\n' in pub) return "This device's key could not be used."
            // umask 077 keeps a newly made ~/.ssh and authorized_keys private. grep -qxF matches
            // the whole line literally, so a repeat call does not append the key twice.
            val shell = "umask 077; mkdir -p ~/.ssh && touch ~/.ssh/authorized_keys && " +
                "(grep -qxF '$pub' ~/.ssh/authorized_keys || " +
                "printf '%s\\n' '$pub' >> ~/.ssh/authorized_keys) && echo LP_KEY_OK"
            val r = withContext(p.io) { AddDeviceKeyWithPasswordRun(this@Controller, s, password, shell)() }
            // Success is judged by the marker, not the exit code. The chain uses &&, so the marker
            // is printed only after every step has worked.
            return if (r.out.contains("LP_KEY_OK")) null else when (Ssh.classify(r.exit, r.err, r.timedOut)) {
                SshOutcome.AUTH -> "The password was not accepted."
                SshOutcome.HOSTKEY -> "Confirm the server's identity first."
                else -> "Couldn't log in with the password. Check that the server allows password logins."
            }
        }
        val e = try {
            deviceKeyMessage()
        } finally {
            // The caller's array is zeroed whether the attempt succeeds, fails or throws, so it
            // cannot be reused for a second try.
            password.fill('\u0000')
        }
        if (e == null) tryAgain(s)
        return e
    }

    /** Removes the read-only status key; on failure returns the error with the steps to do it by hand. */
    fun removeReadOnly(s: Server): String? {
        runOverLogin(s, ReadOnlyKey.removeScript(s.sshUser))?.let { return it + " Remove the line ending in libreadmin-status from ~/.ssh/authorized_keys on ${s.name} by hand." }
        return null
    }

    /**
     * Probes the server's web addresses for a ZalvoTix panel and records the result on the server.
     */
    suspend fun detectZalvoTix(s: Server) {
        // Paired servers are never probed.
        if (s.paired != null) return
        // The web address comes first, then the links. Both http and https pass the prefix check,
        // and repeated addresses are probed once.
        val candidates = listOfNotNull(s.webUrl).plus(s.links.map { it.url }).filter { it.startsWith("http") }.distinct()
        if (candidates.isEmpty()) return
        val isLp = withContext(p.io) { foundZalvoTix(candidates, this@Controller) }
        val i = servers.indexOfFirst { it.id == s.id }
        // A server known as a backup server without ZalvoTix is not marked as a panel.
        val backupKnown = isLp && caps.of(s)?.let { it.backupServer && !it.lp } == true
        if (isLp && !backupKnown) {
            // The list is saved only when the flag actually changes.
            if (i >= 0 && servers[i].runsZalvoTix != true) { servers[i] = servers[i].copy(runsZalvoTix = true); save() }
        } else if (!isLp && i >= 0 && servers[i].runsZalvoTix == null) {
            servers[i] = servers[i].copy(runsZalvoTix = false); save()
        }
    }

    /**
     * The environment ssh needs to reach the Bitwarden agent, or null if it cannot.
     * Empty when no agent is chosen in the settings.
     */
    private fun agentEnv(): Map<String, String>? {
        // An empty map means go ahead with no extra environment. Only null tells callers to stop.
        if (settings.sshAgent != "bitwarden") return emptyMap()
        val sock = p.launcher.bitwardenSocket()
        if (sock == null) { say("Open Bitwarden and turn on its SSH agent.", true); return null }
        return mapOf("SSH_AUTH_SOCK" to sock)
    }

    private fun report(r: LaunchResult) { if (!r.ok) say(r.message, true) }

    fun setLogin(s: Server, user: String) {
        val i = servers.indexOfFirst { it.id == s.id }
        if (i < 0) return
        servers[i] = servers[i].copy(sshUser = user)
        save()
    }

    /**
     * Connect the way the user chose: in an app terminal tab on a wide screen, else in an external terminal.
     */
    fun ssh(s: Server) {
        if (wide && p.terminals.available && settings.terminalIn != "window") {
            openTerminal(s)
        } else {
            sshExternal(s)
        }
    }

    fun sshExternal(s: Server) {
        keys.item(s)
        // While approval is pending this returns early. The lambda passed in is this same call.
        if (waitForVaultApproval { sshExternal(s) }) return
        val env = agentEnv() ?: return
        report(
            p.launcher.terminal(
                s.name,
                keys.inject(s, Commands.ssh(sshReady(s))),
                settings.terminal,
                env,
            )
        )
    }

    internal fun rememberLoginKey(id: String, path: String?) {
        val i = servers.indexOfFirst { it.id == id }
        // An unchanged key path returns early to avoid a needless save.
        if (i < 0 || servers[i].foundKey == path) return
        servers[i] = servers[i].copy(foundKey = path); save()
    }

    /**
     * Connect inside the app, in a new terminal tab.
     * Falls back to an external terminal when no session can be opened.
     */
    fun openTerminal(s: Server) {
        keys.item(s)
        if (waitForVaultApproval { openTerminal(s) }) return
        val env = agentEnv() ?: return
        // Only open tabs are counted. With two tabs already open for "web", the new one is titled
        // "web 3", and a title can repeat after tabs are closed.
        val nth = terminalTabs.count { it.serverId == s.id } + 1
        val tab = TermTab(
            id = newId(), serverId = s.id,
            title = if (nth == 1) s.name else "${s.name} $nth",
        )
        val session = p.terminals.open(
            tab.title, terminalSsh(s), env,
            onExit = { code ->
                tab.ended = true
                // Only a clean exit hands the tab on; a failed one stays as it is.
                if (code == 0) scope.launch { terminalSessionEnded(tab) }
            },
        )
        // The tab is added only after a session exists, so a failed open leaves no dead tab
        // behind.
        if (session == null) { sshExternal(s); return }

        tab.session = session
        terminalTabs.add(tab)
        setScreen(Screen.Home)
        select(s.id)
        activeTab = tab.id
    }

    /**
     * ssh command for the in-app terminal.
     * When a key is given, ssh is told to offer only that key.
     */
    internal fun terminalSsh(s: Server): List<String> {
        val server = LoginKeyFinder(this).pinned(s) ?: sshReady(s)
        val cmd = keys.inject(s, Commands.ssh(server))
        return when {
            // IdentitiesOnly is added only when a key is in use. It goes straight after "ssh" so
            // it comes before the other arguments. A command not starting with ssh is left as it
            // is.
            cmd.none { it.startsWith("IdentityFile=") } &&
                server.keyPath.isNullOrBlank() -> cmd
            else -> {
                if (cmd.firstOrNull() == "ssh") listOf("ssh", "-o", "IdentitiesOnly=yes") + cmd.drop(1)
                else cmd
            }
        }
    }

    /**
     * Close a terminal tab, and the session inside it.
     *
     * If it was the active tab, the previous tab of the same server becomes active, else its first tab, else none.
     */
    fun closeTab(id: String) {
        val i = terminalTabs.indexOfFirst { it.id == id }
        if (i < 0) return
        val tab = terminalTabs.removeAt(i)
        // A failure while closing is ignored, so the tab stays removed.
        runCatching { tab.session?.close() }
        if (activeTab != id) return
        val siblings = tabsFor(tab.serverId.ifEmpty { null })
        // Tabs are ordered by seq, so the active tab moves to the nearest earlier tab.
        val sibling = siblings.lastOrNull { it.seq < tab.seq }
            ?: siblings.firstOrNull()
        activeTab = sibling?.id
    }

    /**
     * One ssh run as the server's login, with a plain failure message in place of the result when signing in fails.
     */
    internal fun loginRun(s: Server, remote: String, stdin: String?, timeoutMs: Int): Pair<RunResult?, String?> {
        signInProblem(s)?.let { return null to it }
        val r = ssh.run(SshCall(SshTo.OfServer(s), SshWho.Login, remote, stdin, timeoutMs))
        // Only login and identity failures become messages. Any other outcome, including a
        // timeout, is handed back as the result.
        return when (Ssh.classify(r.exit, r.err, r.timedOut)) {
            SshOutcome.AUTH -> null to "The server didn't accept your SSH login."
            SshOutcome.HOSTKEY -> null to "The server's identity isn't known or has changed. Connect once with SSH to look at it."
            else -> r to null
        }
    }

    /** Ask before restarting. */
    fun askRestart(s: Server) { quickDialog = QuickDialog(QuickKind.RESTART, s.id) }

    /** Ask before shutting down. */
    fun askShutdown(s: Server) { quickDialog = QuickDialog(QuickKind.SHUTDOWN, s.id) }

    /** Dismiss the confirmation without doing anything. */
    fun cancelQuick() { quickDialog = null }

    /** Asks for confirmation before acting on [s]. */
    fun askOvh(s: Server, kind: QuickKind) {
        quickDialog = QuickDialog(kind, s.id)
    }

    /**
     * Confirm the restart asked for in [askOvh]. With [skipVault] it does not wait for
     * LibreVault or for a disk password.
     */
    fun confirmRestart(s: Server, skipVault: Boolean = false) { quickDialog = null; startRestart(s, force = false, skipVault = skipVault) }

    /**
     * Restart [s] with force, keeping the skip-vault choice of an open panel for the
     * same server.
     */
    fun restartAnyway(s: Server) {
        // Takes the skip choice only from a panel for this same server; a panel for any other
        // server gives false.
        val skip = (restartPanel?.takeIf { it.serverId == s.id })?.skipVault == true
        startRestart(s, force = true, skipVault = skip)
    }

    /** Tell the open restart of [s] to stop waiting for LibreVault. */
    fun restartWithoutVault(s: Server) {
        restartPanel?.takeIf { it.serverId == s.id }?.skipVault = true
    }

    /**
     * Dismiss an open restart panel and stop expecting its server to be offline.
     */
    fun closeRestart() {
        // Closed is set before the reference is dropped, because a running wait loop still holds
        // the panel and stops only by reading this flag.
        restartPanel?.closed = true
        restartPanel?.serverId?.let { expectedOffline.remove(it) }
        restartPanel = null
    }

    /**
     * Whether a key that unlocks this server's disk is known: from its pairing, from its
     * stored unlock key fingerprint, or from a backup server.
     */
    fun unlockKeyHeld(s: Server): Boolean =
        s.paired?.keyInUnlock == true || s.unlockKeyFp != null ||
            backupServers.unlockKey(s) == BackupServerHub.UnlockKey.HAS

    /**
     * How a restart of [s] would go: whether its disk is encrypted, and what unlocking it
     * would be missing. A server not known to be encrypted gets all false.
     */
    fun restartReadiness(s: Server): RestartReadiness {
        val paired = s.paired?.diskUnlock == true
        val tracked = s.unlock != null || paired || "encrypt" in s.madeHere || backupServers.encrypted(s)
        // A server not known to be encrypted reports no missing key or password.
        if (!tracked) return RestartReadiness(false, false, false, false)
        val noKeyHeld = !unlockKeyHeld(s)
        val nothingToUnlockWith = !secretsAvailable
        val diskPasswordMissing =
            nothingToUnlockWith || (!savedUnlock(s) && diskPasswordAbsent(s))
        return RestartReadiness(true, noKeyHeld, diskPasswordMissing, nothingToUnlockWith)
    }

    private fun startRestart(s: Server, force: Boolean, skipVault: Boolean = false) {
        // Marks any earlier panel closed so its coroutine sees closed on the next poll and returns
        // false instead of acting on a replaced restart.
        restartPanel?.closed = true
        val phase = RestartPanel(s.id, s.unlock != null,
            { p.now() },
            canOneTapUnlock(s))
        phase.skipVault = skipVault
        restartPanel = phase
        if (pageServer?.id == s.id) section = ServerSection.OVERVIEW
        p.log("restart ${s.name}: started${if (force) " (anyway)" else ""}")
        jobNote(s, "restart", "Restarting ${s.name}", "This takes a minute or two.", ongoing = true)
        scope.launch {
            // Wait for LibreVault's key and the disk password before anything reboots.
            if (!managedKeyReady(s, phase)) return@launch
            // Order matters: the managed key comes first. When vaultFirst holds, the &&
            // short-circuits, so the disk-password wait is skipped rather than run against locked
            // secrets.
            if (!vaultFirst(s, phase) && !diskPasswordReady(s, phase)) return@launch
            restartWithReport(this@Controller, s, phase, force)
        }
    }

    internal fun fail(phase: RestartPanel, text: String) {
        phase.phase = RestartPhase.FAILED
        phase.message = text
        phase.failCurrent()
        expectedOffline.remove(phase.serverId)
        val server = servers.firstOrNull { it.id == phase.serverId }
        p.log("restart ${server?.name ?: phase.serverId}: failed: $text")
        // Post the failure as a task notice that opens the server when tapped.
        server?.let {
            // getOrNull makes an out-of-range unlockStep count as a restart failure, not an unlock
            // failure.
            val unlocking = phase.steps.getOrNull(phase.unlockStep)?.state == JobStep.FAILED
            val verb = if (unlocking) "Couldn't unlock" else "Couldn't restart"
            // Trailing periods of text are dropped so the title doesn't end in one.
            jobNote(it, "restart", "$verb ${it.name}: ${text.trimEnd('.')}",
                "Tap to open ${it.name}.", ongoing = false,
                actionLabel = "Open", onAction = { focus(it.id) })
        }
    }

    /**
     * Post a task notice for [s] -- except when the user has switched notifications off, or
     * turned TASK notices off, in Settings, or has paused notices.
     */
    internal fun jobNote(s: Server, key: String, title: String, body: String = "",
                        ongoing: Boolean = false, actionLabel: String? = null,
                        onAction: (() -> Unit)? = null, route: String? = null) {
        if (!settings.notifications ||
            AlertKind.TASK.key in settings.notifyOff) {
            p.log("notification not shown (switched off in Settings): $title")
            return
        }
        notices.expireIfDue()
        if (notices.paused) { p.log("notification not shown (paused): $title"); return }
        // A tap on the notice opens the server's page unless another route is given.
        NotifyRoute.next = route ?: "server:${s.id}"
        try {
            p.notifier.notifyTask("job:${s.id}:$key", title, body,
                ongoing, actionLabel, onAction)
        } finally { NotifyRoute.next = null }
    }

    private fun vaultFirst(s: Server, phase: RestartPanel): Boolean =
        !phase.skipVault && s.unlock != null && restartReadiness(s).encrypted &&
            secrets.status == SecretsStatus.LOCKED

    /**
     * Wait until the managed key for [s] is on this device, asking LibreVault for it and
     * polling until [vaultPatienceMs] has passed.
     */
    private suspend fun managedKeyReady(s: Server, panel: RestartPanel): Boolean {
        // Ready needs both the key loaded and its public key file present on this device.
        fun ready(): Boolean = keys.load(s) && p.local.exists(keys.pubPath(s))

        // A server without a key fingerprint needs no managed key, so there is nothing to wait
        // for.
        if (s.keyFp == null) return true
        if (withContext(p.io) { ready() }) return true
        panel.waitingKey = true
        panel.phase = RestartPhase.WAITING_VAULT
        panel.vaultLocked = true
        p.log("restart ${s.name}: waiting for LibreVault to hand over its key")
        openVaultUnlock()
        bringToFront?.invoke()
        var waited = 0L
        while (true) {
            if (panel.closed) return false
            if (withContext(p.io) { ready() }) {
                panel.waitingKey = false
                panel.vaultLocked = false
                panel.phase = RestartPhase.CHECKING
                return true
            }
            // The test is strictly greater, so with 500 ms polls and 2000 ms patience, ready()
            // runs at 0, 500, 1000, 1500, 2000 and 2500 ms before giving up.
            if (waited > vaultPatienceMs) break
            delay(restartPollMs)
            waited += restartPollMs
        }
        // The waiting flags are cleared before fail so the panel shows the failure rather than a
        // vault wait.
        panel.waitingKey = false
        panel.vaultLocked = false
        fail(panel,
            "It didn't restart. LibreVault wasn't allowed to give ${Brand.name} the key for " +
                "${s.name}, so no login was tried. Nothing was changed.")
        return false
    }

    /**
     * Wait until the disk password of an encrypted [s] is available, polling until
     * [vaultPatienceMs] has passed.
     */
    private suspend fun diskPasswordReady(s: Server, panel: RestartPanel): Boolean {
        fun missing(): Boolean =
            !panel.skipVault && restartReadiness(s).encrypted && secretsAvailable &&
                !savedUnlock(s) && diskPasswordAbsent(s)

        // missing() is re-evaluated on every poll, so restartWithoutVault setting skipVault, or
        // the password being saved, ends the wait with success.
        if (!missing()) return true
        panel.needsDiskPassword = true
        p.log("restart ${s.name}: its disk password isn't saved, asking before any reboot")
        var waited = 0L
        while (missing()) {
            if (panel.closed) return false
            // Same timing as the key wait: the limit is exceeded only once waited passes
            // vaultPatienceMs, so the last poll lands one interval beyond it.
            if (waited > vaultPatienceMs) {
                panel.needsDiskPassword = false
                fail(panel, "It didn't restart. ${s.name}'s disk password wasn't saved, so nothing was changed.")
                return false
            }
            delay(restartPollMs)
            waited += restartPollMs
        }
        panel.needsDiskPassword = false
        return true
    }

    /**
     * Restarts a server: waits for its busy check, LibreVault and disk password,
     * then watches it go down and come back.
     */
    internal suspend fun restartFlow(server: Server, panel: RestartPanel, force: Boolean) {
        // The panel may be reused from an earlier attempt, so its phase, message and busy list are
        // reset before anything is checked.
        panel.phase = RestartPhase.CHECKING
        panel.message = ""
        panel.busy = emptyList()
        panel.go(0)
        if (!managedKeyReady(server, panel)) return
        if (!diskPasswordReady(server, panel)) return
        // Ask once if the server is doing anything worth interrupting.
        if (!force) {
            // This check runs only when not forced. A forced restart skips it and goes straight to
            // the LibreVault wait and the reboot.
            val (busyResult, busyError) = withContext(p.io) { checkBusy(server) }
            // The panel is checked again after every suspension, because the operator may have
            // closed it while the call was running.
            if (panel.closed) return   // operator closed or moved on, let it go quietly
            if (busyError != null) {
                fail(panel, "It didn't restart. $busyError Nothing was changed on ${server.name}.")
                return
            }
            // A missing result or a missing done marker is treated as "unknown", never as "idle".
            // The restart stops at BUSY and no reboot is sent.
            if (busyResult == null || !busyResult.out.orEmpty().contains("LIBREADMIN_BUSY_DONE")) {
                // The check didn't finish, so say so instead of pretending to have checked.
                panel.busy = listOf("!${Brand.name} couldn't check what ${server.name} is doing, so it can't tell whether a restart would interrupt anything")
                panel.phase = RestartPhase.BUSY
                p.log("restart ${server.name}: busy check gave no answer (exit ${busyResult?.exit})")
                return
            }
            // The markers are the answer here, not the exit code.
            val busyNow = busyResult!!.out.orEmpty().lines()
                .filter { it.startsWith("busy:") }
                .map { it.removePrefix("busy:").trim() }
                .filter { it.isNotEmpty() }
                .distinct()
            if (busyNow.isNotEmpty()) {
                panel.busy = busyNow
                panel.phase = RestartPhase.BUSY
                p.log("restart ${server.name}: waiting, busy: ${busyNow.joinToString("; ")}")
                return
            }
        }
        // Don't send the reboot while LibreVault has to be unlocked first; wait for it.
        if (vaultFirst(server, panel)) {
            panel.phase = RestartPhase.WAITING_VAULT
            panel.vaultLocked = true
            p.log("restart ${server.name}: LibreVault is locked, waiting for it before restarting")
            jobNote(
                server,
                key = "restart",
                title = "LibreVault is locked",
                body = "Unlock it and ${server.name} restarts by itself.",
                ongoing = true,
                actionLabel = "Unlock LibreVault",
                onAction = { openVaultUnlock(); bringToFront?.invoke() },
            )
            // Wait for it, but no longer than vaultPatienceMs.
            var vaultWaitMs = 0L
            // The limit is tested with `>` before the delay, so one extra poll runs. With 60000 ms
            // of patience and 2000 ms polls, it gives up at 62000 ms.
            while (vaultFirst(server, panel)) {
                if (panel.closed) return
                if (vaultWaitMs > vaultPatienceMs) {
                    panel.vaultLocked = false
                    fail(panel, "LibreVault wasn't unlocked, so ${server.name} was not restarted.")
                    return
                }
                delay(restartPollMs)
                vaultWaitMs += restartPollMs
            }
            panel.vaultLocked = false
            if (panel.closed) return
            p.log("restart ${server.name}: LibreVault answers, going on")
        }
        panel.phase = RestartPhase.SENDING
        panel.go(1)
        val (rebootResult, rebootError) = withContext(p.io) { sendReboot(server) }
        if (panel.closed) return
        if (rebootError != null) {
            fail(panel, "It didn't restart. $rebootError Nothing was changed on ${server.name}.")
            return
        }
        val out = rebootResult?.out.orEmpty()
        val err = rebootResult?.err.orEmpty()
        // Catch common sudo problems and name them.
        if ("password is required" in (out + err).lowercase(Locale.ROOT) ||
            "not in the sudoers" in (out + err).lowercase(Locale.ROOT) ||
            "sudo: command not found" in (out + err).lowercase(Locale.ROOT)) {
            fail(panel, "This login can't restart the server without a password. Use a root login, or allow `systemctl reboot` with sudo.")
            return
        }
        // Exit 255 is not taken as a refusal. Whether the reboot really happened is decided by the
        // down-and-up watch below.
        if (rebootResult != null && rebootResult.exit != 0 && rebootResult.exit != 255) {
            val lastLine = rebootResult.err.orEmpty().lines().lastOrNull { it.isNotBlank() }
            // Only the last non-blank stderr line is shown, cut to 120 characters. If stderr is
            // empty, the exit code is shown instead.
            fail(panel, "The server refused to restart (${(lastLine ?: "exit ${rebootResult.exit}").take(120)}).")
            return
        }
        // It is expected to drop offline now.
        expectedOffline.add(server.id)
        p.log("restart ${server.name}: reboot sent (exit ${rebootResult?.exit})")
        // Wait for it to go down and come back.
        // An answer only counts once it has gone down first; a poll may catch it before it stops.
        panel.phase = RestartPhase.GOING_DOWN
        panel.go(2)
        var wentDown = false
        var waitedMs = 0L // all of it, for giving up
        var lockedMs = 0L // the part spent waiting on LibreVault
        var oneTapUsed = false
        // Whether the disk password was already asked for or sent.
        var askedPassword = false
        // The `<=` allows one last poll when waitedMs equals restartWaitMs exactly.
        while (waitedMs <= restartWaitMs) {
            if (panel.closed) return   // operator closed or moved on, let it go quietly
            val reach = withContext(p.io) { probe(server) }
            this.reach[server.id] = reach
            ext.noteReach(server.id, reach)
            // CHECKING is not counted as down. Only a real non-online answer sets wentDown, and it
            // never goes back to false.
            if (reach != Reach.ONLINE && reach != Reach.CHECKING && !wentDown) {
                wentDown = true
                p.log("restart ${server.name}: went down after ${waitedMs / 1000} s")
            }
            // Unlock failures only end the restart after this flow has asked for or sent the
            // password. Failures caused by LibreVault are waited out instead.
            val openPanel = unlockPanel?.takeIf { it.serverId == server.id && askedPassword }
            if (openPanel != null &&
                (openPanel.phase == UnlockPhase.WRONG || openPanel.phase == UnlockPhase.FAILED || openPanel.phase == UnlockPhase.CHANGED_KEY) &&
                !LibreVaultNeeded.isVaultLine(openPanel.message)) {
                fail(panel, openPanel.message.ifBlank { "The disk wasn't unlocked." })
                return
            }
            if (reach == Reach.ONLINE && wentDown) {
                panel.phase = RestartPhase.ONLINE
                panel.finish()
                expectedOffline.remove(server.id)
                p.log("restart ${server.name}: back online after ${waitedMs / 1000} s")
                jobNote(server, key = "restart", title = "${server.name} is back online", body = "", ongoing = false)
                checkOne(server)
                return
            }
            // Still answering after the grace time: the reboot didn't take.
            if (reach == Reach.ONLINE && waitedMs >= restartGraceMs) {
                fail(panel, "${server.name} is still answering, so it doesn't look like it restarted.")
                return
            }
            // Waiting for its disk to be unlocked.
            if (reach == Reach.WAITING_UNLOCK && server.unlock != null) {
                panel.phase = RestartPhase.WAITING_UNLOCK
                panel.go(panel.unlockStep)
                if (askedPassword) {
                    // Once LibreVault answers, the saved disk password can still be used,
                    // unless the open unlock panel can't take it now.
                    if (!oneTapUsed && secrets.status == SecretsStatus.AVAILABLE &&
                        unlockPanel?.takeIf { it.serverId == server.id }?.canSubmit != false &&
                        canOneTapUnlock(server)) {
                        panel.vaultLocked = false
                        panel.relabelUnlock("Unlocking with your saved disk password")
                        p.log("restart ${server.name}: LibreVault answers, using the saved disk password")
                        unlockPanel?.takeIf { it.serverId == server.id && LibreVaultNeeded.isVaultLine(it.message) }?.let {
                            it.phase = UnlockPhase.ASK
                            it.message = ""
                        }
                        jobNote(server, key = "restart", title = "Unlocking ${server.name} with your saved disk password", body = "", ongoing = true)
                        oneTapUnlock(server, false)
                        oneTapUsed = true
                    } else if (panel.vaultLocked && secrets.status != SecretsStatus.LOCKED) {
                        // LibreVault answers now, so ask for the disk password instead.
                        panel.vaultLocked = false
                        panel.relabelUnlock("Waiting for its disk password")
                        unlockPanel?.takeIf { it.serverId == server.id && LibreVaultNeeded.isVaultLine(it.message) }?.let {
                            it.phase = UnlockPhase.ASK
                            it.message = ""
                        }
                        jobNote(
                            server,
                            key = "restart",
                            title = "${server.name} is waiting to be unlocked",
                            body = "Open it and type the disk password.",
                            ongoing = true,
                            actionLabel = "Unlock",
                            onAction = { focus(server.id); openUnlock(server) },
                        )
                    }
                } else {
                    // First time: use the saved password, or ask for it.
                    askedPassword = true
                    // This branch runs only on the first WAITING_UNLOCK poll. Later polls go to
                    // the branch above.
                    val oneTapOffered = canOneTapUnlock(server)
                    panel.relabelUnlock(
                        if (oneTapOffered) "Unlocking with your saved disk password"
                        else "Waiting for its disk password",
                    )
                    p.log("restart ${server.name}: waiting for its disk password (${if (oneTapOffered) "using the saved one" else "asking"})")
                    if (!oneTapOffered) {
                        openUnlock(server)
                        // The "remember" choice follows whether secrets can be saved right now.
                        unlockPanel?.takeIf { it.serverId == server.id }?.remember = secretsAvailable
                        // LibreVault is locked: ask for it to be unlocked too.
                        if (secrets.status == SecretsStatus.LOCKED) {
                            panel.vaultLocked = true
                            panel.relabelUnlock("Waiting for LibreVault to be unlocked")
                            jobNote(
                                server,
                                key = "restart",
                                title = "LibreVault is locked",
                                body = "Unlock it and ${server.name} carries on by itself.",
                                ongoing = true,
                                actionLabel = "Unlock LibreVault",
                                onAction = { openVaultUnlock(); bringToFront?.invoke() },
                            )
                        } else {
                            jobNote(
                                server,
                                key = "restart",
                                title = "${server.name} is waiting to be unlocked",
                                body = "Open it and type the disk password.",
                                ongoing = true,
                                actionLabel = "Unlock",
                                onAction = { focus(server.id); openUnlock(server) },
                            )
                        }
                    } else {
                        // The saved password is sent without asking.
                        jobNote(server, key = "restart", title = "Unlocking ${server.name} with your saved disk password", body = "", ongoing = true)
                        oneTapUnlock(server, false)
                        oneTapUsed = true
                    }
                }
            } else if (wentDown && panel.phase != RestartPhase.WAITING_UNLOCK) {
                // Came down and isn't back yet.
                panel.phase = RestartPhase.STARTING
                panel.go(3)
            }
            // Time spent waiting for LibreVault counts toward the limit only once vaultPatienceMs has run out.
            if (panel.vaultLocked && lockedMs < vaultPatienceMs) {
                delay(restartPollMs)
                lockedMs += restartPollMs
            } else {
                delay(restartPollMs)
                waitedMs += restartPollMs
            }
        }
        // This is reached only when the time runs out without a return.
        fail(panel, "${server.name} hasn't come back yet. Give it a few minutes, then press Check again.")
    }

    fun confirmShutdown(s: Server) {
        quickDialog = null
        scope.launch { confirmShutdownRun(s) }
    }

    /** True when the output says sudo wants a password or a terminal. */
    internal fun needsPassword(result: RunResult): Boolean {
        // Both streams are checked because the sudo message may be on either. Locale.ROOT keeps
        // the lowercasing the same under any default locale.
        val s = (result.out + result.err).lowercase(Locale.ROOT)
        return s.contains("password is required") ||
            s.contains("a terminal is required") ||
            s.contains("not in the sudoers") ||
            s.contains("may not run sudo") ||
            s.contains("no tty present")
    }

    /** Runs [remote] over the root login; either the result or a problem to show. */
    internal fun rootRun(s: Server, remote: String, timeoutMs: Int): Pair<RunResult?, String?> {
        // The call is forced onto the root login, whatever user the server normally signs in with.
        val server = if (s.sshUser == "root") s else s.copy(sshUser = "root")
        val problem = signInProblem(server)
        if (problem != null) return null to problem
        val result = ssh.run(SshCall(SshTo.OfServer(server), bank.who(server), remote, null, timeoutMs))
        return when (Ssh.classify(result.exit, result.err, result.timedOut)) {
            SshOutcome.AUTH -> null to "The root login isn't set up here."
            SshOutcome.HOSTKEY -> null to "The server's identity isn't known or has changed."
            else -> result to null
        }
    }

    private fun rootJob(
        s: Server, title: String, verb: String,
        lp: String?, asRoot: String, tab: String?, lpDone: String, rootDone: String,
        onDone: ((Int) -> Unit)? = null,
    ) {
        // Only one system job per server. The map entry is set here and removed only after the
        // launched work finishes, on both paths, so a second request is refused until then.
        if (systemJobs.containsKey(s.id)) {
            say("${s.name} is already busy: $verb.", error = false)
            return
        }
        systemJobs[s.id] = verb
        // The same id is used for the Running note and the final Done or Failed note.
        val id = "task:sys:${s.id}"
        jobNote(s, id, "$title on ${s.name}", "Running.", true)
        scope.launch {
            val exit: Int
            if (lp != null) {
                exit = caps.run(s, lp, 3600).exit
                if (exit == 0) {
                    say("${s.name}: $lpDone.", error = false)
                } else {
                    say("$verb did not finish on ${s.name} (exit $exit).", error = true)
                }
            } else {
                // The timeout is 3_600_000 ms, which is one hour.
                val (ran, problem) = withContext(p.io) { rootRun(s, asRoot, 3_600_000) }
                // With no result, the exit is -1. The job note then reads Failed and onDone
                // receives -1.
                exit = ran?.exit ?: -1
                when {
                    ran != null && ran.exit == 0 -> say("${s.name}: $rootDone.", error = false)
                    // No usable root login: hand the command to a console tab instead.
                    tab != null && (ran == null || needsPassword(ran)) -> runInTab(s, "$title: ${s.name}", tab)
                    else -> say(problem ?: "$verb did not finish on ${s.name} (exit $exit).", error = true)
                }
            }
            jobNote(s, id, "$title on ${s.name}", if (exit == 0) "Done." else "Failed.", false)
            systemJobs.remove(s.id)
            onDone?.invoke(exit)
        }
    }

    /** Update the system: as a ZalvoTix task when the server is paired,
     *  else over the root login. */
    fun updateNow(s: Server) {
        rootJob(s, "Updates", "Updating",
            if (s.paired != null) Commands.lpSystemUpdate() else null,
            Commands.aptUpgradeRoot(), Commands.aptUpgrade(),
            lpDone = "ZalvoTix is installing the updates as a task (see Tasks in its panel)",
            rootDone = "updated over the root login")
    }

    /** Update the ZalvoTix program itself, on the server, in a console tab. */
    fun updateZalvoTix(s: Server) { runInTab(s, "ZalvoTix: ${s.name}", Commands.zalvotixUpdate()) }

    /** Installs [p] (or the app [app]) on [s]. Unless [checked], the host checks run
     *  first and may call back, saying whether to go on anyway. */
    fun installProduct(
        s: Server, p: Product,
        app: String? = null, checked: Boolean = false, anyway: Boolean = false,
    ) {
        val install = app ?: p.id
        val title = "Install ${p.title}"
        // The ZalvoTix product itself skips the host checks and the paired-task route.
        if (app == null && p == Product.ZALVOTIX) {
            // ZalvoTix itself goes in through its one-line installer.
            if (tools.gate(s)) return
            rootJob(
                s, title, "Installing",
                lp = null,
                asRoot = "curl -fsSL https://downloads.example/install.sh | bash",
                tab = "curl -fsSL https://downloads.example/install.sh | sudo bash",
                lpDone = "installed", rootDone = "installed over the root login",
            )
            return
        }
        if (!checked) {
            // When checkBefore returns true it has taken over. Its callback re-enters with checked
            // = true, so the host checks never run twice.
            if (hostCheck.checkBefore(s, install) { a -> installProduct(s, p, app = app, checked = true, anyway = a) }) return
        }
        // The flag is omitted unless the operator chose to go on despite the checks.
        val ff = if (anyway) "--anyway" else null
        rootJob(
            s, title, "Installing",
            lp = Commands.zalvotixApp("install", install, true, ff),
            asRoot = Commands.zalvotixApp("install", install, extra = ff),
            tab = Commands.zalvotixApp("install", install, extra = ff),
            lpDone = "installing as a ZalvoTix task",
            rootDone = "installed over the root login",
        )
    }

    /** Install [app] by its id without a job to watch: null on success,
     *  else a one-line problem. */
    suspend fun installAppQuiet(s: Server, app: String): String? {
        val ran = withContext(p.io) {
            rootRun(s, Commands.zalvotixApp("install", app, true, null), 1_200_000)
        }
        val (r, problem) = ran
        if (r != null) {
            return if (r.exit != 0) "ZalvoTix could not install $app (exit code ${r.exit})." else null
        }
        // The ZalvoTix task route is tried only when the server is paired and reachable by SSH.
        // Otherwise the root-login problem is returned.
        if (s.paired == null || !hasSsh(s)) return problem
        val res = caps.run(s, LpCli.script(arrayOf("app", "install", app), 1200), 1260)
        return if (res.exit != 0) "ZalvoTix could not install $app (exit ${res.exit})." else null
    }

    /** Opens the settings overview, or with [s] the page it resolves to. */
    fun openSettings(s: String? = null) {
        go(if (s == null) Screen.Settings else Screen.SettingsPage(SettingsMap.resolve(s, p.device.canTerminal)))
    }

    /** True when Back has somewhere to go: a screen other than Home, or something opened. */
    fun canGoBack(): Boolean = screen != Screen.Home || opened != null

    /** Open the domain guide, remembering in [guideReturn] the page it came from. */
    fun openDomainGuide() {
        // Reopening the guide from the guide keeps the page it was first opened from.
        if (screen != Screen.DomainGuide) {
            guideReturn = screen
        }
        screen = Screen.DomainGuide
    }

    /** Where the operator sits right now, for the back history. */
    fun here(): Spot = Spot(screen, opened, selected, section, extTabState)

    /** Record a change of place so Back can return to it; only the last 16 are kept. */
    internal fun pushReturn(from: Spot) {
        returns.add(Ret(from, here()))
        // Beyond 16 entries, the oldest is dropped first.
        if (returns.size > 16) {
            returns.removeAt(0)
        }
    }

    /** Navigate to a destination, remembering where we were. */
    fun go(to: Screen) {
        val spot = here()
        // Only entering Settings from outside counts as a visit. Moving between settings pages
        // does not.
        if (to is Screen.Settings && spot.screen !is Screen.Settings && spot.screen !is Screen.SettingsPage) {
            settingsVisits = settingsVisits + 1
        }
        screen = to
        if (!spot.same(here())) {
            // A history step is recorded only when the place really changed. Going to the current
            // screen adds no empty Back step.
            pushReturn(spot)
        }
    }

    /** Go back one remembered place. False when there is none, or when the place
     *  has changed since it was recorded; the history is then dropped. */
    fun returnBack(): Boolean {
        val ret = returns.lastOrNull() ?: return false
        // The top entry must lead to where the operator is now. Any move made without go(), such
        // as openDomainGuide(), breaks that link, so the whole history is dropped rather than
        // restoring a stale place.
        if (!ret.to.same(here())) {
            returns.clear()
            return false
        }
        returns.removeAt(returns.size - 1)
        opened = ret.from.opened
        selected = ret.from.selected
        section = ret.from.section
        extTabState = ret.from.extTab
        screen = ret.from.screen
        return true
    }

    /** Steps back one level. False when there is nowhere left to go. */
    fun goBack(): Boolean {
        // Open overlays (OVH sign-in, Hetzner key flow, AlphaVPS) take the back step before any
        // screen change, so a back press only closes the topmost layer.
        if (ovh.signIn != null) {
            ovh.signInBack()
            return true
        }
        if (hetznerKey.flow != null) {
            hetznerKey.back()
            return true
        }
        if (alphavps.shown) {
            alphavps.cancel()
            return true
        }
        // returnBack is skipped while the installer runs, so installer screens step back through
        // installer.back instead.
        if (!installer.active && returnBack()) {
            return true
        }
        when (val current = screen) {
            Screen.Home -> {
                // Home with no server opened is the root. Returning false lets the caller handle
                // the back press itself.
                if (opened == null) return false
                opened = null
                selected = null
            }
            Screen.Doors, Screen.Wizard -> installer.back()
            is Screen.SettingsPage -> screen = Screen.Settings
            is Screen.Account -> screen = Screen.SettingsPage("providers")
            Screen.Providers -> screen = Screen.SettingsPage("providers")
            Screen.ConnectOvh, is Screen.ProviderConnect ->
                screen = if (installer.active) Screen.Doors else Screen.Providers
            Screen.DomainGuide -> screen = guideReturn
            is Screen.DomainPart -> screen = Screen.DomainView((screen as Screen.DomainPart).name)
            is Screen.DomainMove -> screen = Screen.DomainView((screen as Screen.DomainMove).name)
            is Screen.DomainView, Screen.BuyDomain -> {
                // Buying a domain during installation goes back to the installer's Doors and ends
                // the buying step.
                if (installer.active && screen == Screen.BuyDomain) {
                    installer.buying = false
                    screen = Screen.Doors
                } else {
                    screen = Screen.Home
                    section = ServerSection.DOMAINS
                }
            }
            Screen.ImportSsh -> screen = if (installer.active) Screen.Doors else Screen.Home
            is Screen.Rename -> {
                sshNames.plan = null
                screen = Screen.Home
            }
            is Screen.MoveServer -> {
                opened = (screen as Screen.MoveServer).serverId
                selected = opened
                screen = Screen.Home
            }
            is Screen.RestoreServer -> {
                serverRestore.leave()
                (screen as Screen.RestoreServer).serverId.takeIf { it.isNotBlank() }?.let {
                    opened = it
                    selected = it
                }
                screen = Screen.Home
            }
            is Screen.DiskSpace -> {
                opened = (screen as Screen.DiskSpace).serverId
                selected = opened
                screen = Screen.Home
            }
            is Screen.RemoveServer -> {
                removal.leave()
                screen = Screen.Home
            }
            is Screen.VaultCopy -> {
                vaultCopy.leave()
                val serverId = (screen as Screen.VaultCopy).serverId
                opened = serverId
                selected = serverId
                screen = Screen.Home
            }
            is Screen.RenewDisk -> {
                val serverId = (screen as Screen.RenewDisk).serverId
                servers.firstOrNull { it.id == serverId }?.let { keyHealth.leave(it) }
                opened = serverId
                selected = serverId
                section = ServerSection.SAFETY
                screen = Screen.Home
                return true
            }
            is Screen.TidyBackups -> {
                opened = (screen as Screen.TidyBackups).serverId
                selected = opened
                section = ServerSection.BACKUPS
                screen = Screen.Home
            }
            is Screen.DiskGrow -> {
                opened = (screen as Screen.DiskGrow).serverId
                selected = opened
                section = ServerSection.SETUP
                screen = Screen.Home
            }
            is Screen.NetworkView, is Screen.ServerNetwork -> screen = Screen.Networks
            Screen.Alerts -> screen = Screen.Notices
            Screen.Invite -> {
                // False from back means the wizard is on its first step, so it is reset and left.
                if (!inviteWizard.back()) {
                    inviteWizard.reset()
                    screen = Screen.Home
                }
            }
            is Screen.Ext -> {
                val page = ext.page((screen as Screen.Ext).id)
                // Extension pages in the "settings" group return to Settings; all others return to
                // Home.
                screen = if (page?.group == "settings") Screen.Settings else Screen.Home
            }
            else -> screen = Screen.Home
        }
        return true
    }

    internal fun runInTab(s: Server, title: String, remote: String) {
        startTask(s, title, remote)
    }

    /**
     * Runs [remote] on [s]: on the phone when it has no terminal, else in a terminal tab, else
     * (when [outside]) in an outside terminal. True when a tab or phone run took it.
     */
    fun startTask(
        s: Server,
        title: String,
        remote: String,
        show: Boolean = true,
        outside: Boolean = true,
        onDone: ((Int) -> Unit)? = null,
    ): Boolean {
        // A device with no terminal but able to run ssh runs the task on the phone. No tab or
        // outside terminal is tried.
        if (!p.device.canTerminal && p.device.canRunSsh && ssh.canDrive) {
            return phoneRun(s, title, remote, show, onDone)
        }
        // Without an agent environment nothing is started, not even an outside terminal.
        val env = agentEnv() ?: return false
        val argv = keys.inject(s, Commands.sshRun(sshReady(s), remote))
        if (wide && p.terminals.available) {
            val tab = TermTab(newId(), s.id, title)
            // The exit callback marks the tab ended and hands the code to onDone through scope.
            // onDone is given only to the phone run and to a tab; the outside terminal path never
            // calls it.
            val session = p.terminals.open(title, argv, env) { code: Int ->
                tab.ended = true
                scope.launch {
                    onDone?.invoke(code)
                }
            }
            // When no tab session opens, the task may still go to an outside terminal, but the
            // result is false because no tab took it.
            if (session == null) {
                if (outside) {
                    report(p.launcher.terminal(title, argv, settings.terminal, env))
                }
                return false
            }
            tab.session = session
            terminalTabs.add(tab)
            // With show false the tab is added without switching screen, server or active tab.
            if (show) {
                screen = Screen.Home
                select(s.id)
                activeTab = tab.id
            }
            return true
        }
        if (outside) {
            report(p.launcher.terminal(title, argv, settings.terminal, env))
        }
        return false
    }

    private fun noFiles(): Boolean {
        if (p.files.available) return false
        say("Saving a file is not available on this device yet. Do this from ${Brand.name} on a computer.", true)
        return true
    }

    fun vaultSure(): Boolean {
        // Read the revision so that this is re-evaluated when the secrets change.
        secretsRev
        if (secrets.status != SecretsStatus.AVAILABLE) return false
        val vault = p.serverSecrets as? LibreVaultSecrets ?: return true
        // A LibreVault store is also unsure while it is opening or waiting for approval. Any other
        // store is sure once it is available.
        return !vault.opening && !vault.approvalWaiting
    }

    fun vaultSureFor(kind: SecretKind, id: String): Boolean {
        if (!vaultSure()) return false
        val vault = p.serverSecrets as? LibreVaultSecrets
        // Only LibreVault tracks per-item doubt, so other stores are sure for every item.
        return vault == null || !vault.isUnsure(kind, id)
    }

    fun diskPasswordAbsent(s: Server): Boolean {
        // Read only so this is re-evaluated when the secrets change.
        secretsRev
        // While the vault is unsure about this password, it is never reported absent.
        if (!vaultSureFor(SecretKind.DISK_PASSWORD, s.id)) return false
        if (p.serverSecrets !is LibreVaultSecrets) {
            return quietly { secrets.isAbsent(SecretKind.DISK_PASSWORD, s.id) }
        }
        refreshVaultFact(SecretKind.DISK_PASSWORD, s.id)
        val fact = vaultFacts.get(SecretKind.DISK_PASSWORD, s.id)
        // A fact not yet known counts as not absent, so no missing-password prompt shows before
        // LibreVault has answered.
        return fact != null && !fact.held
    }

    fun diskPasswordMissingToDo(s: Server): Boolean =
        diskPasswordAbsent(s) && !joinSettling(s)

    fun savedUnlock(s: Server): Boolean {
        secretsRev
        if (p.serverSecrets !is LibreVaultSecrets) {
            return quietly { secrets.has(SecretKind.DISK_PASSWORD, s.id) }
        }
        refreshVaultFact(SecretKind.DISK_PASSWORD, s.id)
        val fact = vaultFacts.get(SecretKind.DISK_PASSWORD, s.id)
        // A fact not yet known counts as not held.
        return fact != null && fact.held
    }

    /** Runs [block] through LibreVault's quiet path when there is one; otherwise, or when that gives nothing, directly. */
    fun <T> quietly(block: () -> T): T =
        (p.serverSecrets as? LibreVaultSecrets)?.quietly(block) ?: block()

    fun forgetUnlock(s: Server) {
        secrets.remove(SecretKind.DISK_PASSWORD, s.id)
        // Bumping the revision makes readers of secretsRev re-evaluate.
        secretsRev++
    }

    fun unlock(s: Server) {
        p.log("unlock ${s.name}: unlock card requested (unlock address=${s.unlock != null})")
        if (s.unlock == null) return
        screen = Screen.Home
        select(s.id)
        section = ServerSection.OVERVIEW
        openUnlock(s)
    }

    fun openUnlock(s: Server) {
        // Reopening the same server keeps its card. Any other card is closed first so its pending
        // password is wiped.
        if (unlockPanel?.serverId == s.id) return
        closeUnlock()
        unlockPanel = UnlockPanel(s.id)
    }

    fun closeUnlock() {
        // The card is marked closed before it is dropped, so work still holding it can see it
        // ended.
        unlockPanel?.closed = true
        wipePending()
        unlockPanel = null
    }

    internal fun wipePending() {
        // The password characters are overwritten with zero characters before the reference is
        // dropped.
        pendingSecret?.fill('\u0000')
        pendingSecret = null
    }

    fun unlockExternal(s: Server) {
        val env = agentEnv() ?: return
        val argv = Commands.unlock(s, p.launcher.knownHostsUnlockPath()) ?: return
        report(p.launcher.terminal("${s.name} unlock", argv, settings.terminal, env))
    }

    fun submitUnlock(s: Server, typed: String) {
        // A submit counts only for the card open for this server.
        val panel = unlockPanel?.takeIf { it.serverId == s.id }
        if (panel == null) {
            p.log("unlock ${s.name}: submit ignored, no card open for it")
            return
        }
        if (!panel.canSubmit) {
            p.log("unlock ${s.name}: submit ignored, the card is busy (${panel.phase})")
            return
        }
        // Only whether something was typed is logged, never the text.
        p.log("unlock ${s.name}: submit (typed=${typed.isNotEmpty()}), asking LibreVault for the saved disk password")
        // An empty field means use the saved password. It is fetched in a coroutine because
        // LibreVault may wait for approval. Typed text is submitted at once with no saved value.
        if (typed.isEmpty()) {
            panel.phase = UnlockPhase.CONNECTING
            panel.message = "Asking LibreVault for the saved password. If it asks, allow it there."
            scope.launch {
                submitWith(s, panel, typed, secrets.get(SecretKind.DISK_PASSWORD, s.id))
            }
            return
        }
        submitWith(s, panel, typed, null)
    }

    internal fun submitWith(s: Server, panel: UnlockPanel, typed: String, saved: String?) {
        p.log("unlock ${s.name}: LibreVault answered (password=${saved != null}, " +
                "status=${secrets.status})")
        // This comes before the locked-vault check, so a vault already waiting for approval is not
        // asked to open again.
        if (typed.isEmpty() && saved == null && vaultApprovalWaiting) {
            failUnlock(panel, if (secrets.status == SecretsStatus.AVAILABLE) {
                "Allow ${Brand.name} in LibreVault to continue."
            } else {
                "Unlock LibreVault to continue."
            })
            waitForVaultApproval { submitUnlock(s, typed) }
            return
        }
        // No password and the vault is locked: ask to open it, then try again.
        if (typed.isEmpty() && saved == null && secrets.status == SecretsStatus.LOCKED) {
            failUnlock(panel, "Unlock LibreVault to continue.")
            LibreVaultNeeded.unlockThen(this) { submitUnlock(s, typed) }
            return
        }
        // A password is saved but LibreVault didn't give it: retry once the
        // vault is open.
        if (typed.isEmpty() && saved == null && savedUnlock(s)) {
            p.log(
                "unlock ${s.name}: LibreVault gave no password, waiting for it to be unlocked",
            )
            failUnlock(panel, "Unlock LibreVault to continue. The saved password is used as soon as it is open.")
            retryAfterUnlock = { submitUnlock(s, typed) }
            retryAfterUnlockAt = p.now() + 20_000
            // Ask to open the vault only once per server.
            if (unlockVaultAsked.add(s.id)) {
                LibreVaultNeeded.unlock(this)
            }
            return
        }
        if (typed.isEmpty() && saved == null) {
            failUnlock(panel, "Type the disk password first.")
            return
        }
        // Cleared so that a later unlock without a password asks to open the vault again.
        unlockVaultAsked.remove(s.id)
        // A saved password wins over a typed one.
        startUnlock(s, panel, (saved ?: typed).toCharArray())
    }

    // The user accepts the unlock address's key: trust it, then do what they
    // asked for.
    fun trustUnlockKey(s: Server) {
        // Only a panel for this server that is still showing a new key is acted on, so a stale
        // click does nothing.
        val panel = unlockPanel?.takeIf { it.serverId == s.id && it.phase == UnlockPhase.NEW_KEY } ?: return
        val secret = pendingSecret
        // A null secret means it was already wiped; blank key lines leave nothing to trust.
        if (secret == null || panel.keyLines.isBlank()) {
            panel.phase = UnlockPhase.ASK
            panel.message = "Type the password again."
            return
        }
        try {
            // trimEnd plus one newline makes the entry end with exactly one line break.
            p.local.appendPrivate(p.launcher.knownHostsUnlockPath(), panel.keyLines.trimEnd() + "\n")
        } catch (e: Exception) {
            failUnlock(panel, "Couldn't save the server's key.")
            // The unlock won't run, so the held password is dropped here.
            wipePending()
            return
        }
        startUnlock(s, panel, secret)
    }

    // The user refuses: drop the password, keep nothing.
    fun refuseUnlockKey(s: Server) {
        // This runs before the panel lookup, so the password is dropped even when the panel is
        // gone.
        wipePending()
        val panel = unlockPanel?.takeIf { it.serverId == s.id } ?: return
        panel.phase = UnlockPhase.ASK
        panel.message = ""
    }

    /** Holds the password and starts the unlock in the background. */
    private fun startUnlock(s: Server, panel: UnlockPanel, secret: CharArray) {
        // trustUnlockKey passes pendingSecret itself; wiping it here would zero the very password
        // about to be used, so only a different, older secret is wiped.
        if (pendingSecret !== secret) {
            wipePending()
        }
        pendingSecret = secret
        panel.phase = UnlockPhase.CONNECTING
        panel.message = ""
        p.log("unlock ${s.name}: starting")
        unlockJob = scope.launch { unlockFlow(s, panel, secret) }
    }

    /** The message for an unlock address that refused the key: the user's own
     *  SSH key when the server has no key of its own, otherwise the server's. */
    internal fun unlockKeyRefusedText(s: Server): String =
        if (s.keyFp == null && s.unlockKeyFp == null) {
            "The unlock address didn't accept your SSH key. Unlock your SSH key, then press Unlock again."
        } else {
            "The unlock address didn't accept ${s.name}'s key. ${LibreVaultNeeded.keyLine(secrets.status)}"
        }

    /** Shows a failed unlock. */
    private fun failUnlock(panel: UnlockPanel, text: String, phase: UnlockPhase = UnlockPhase.FAILED) {
        // The message goes first: the restart's wait, on another thread, reads it as soon as it
        // sees the failed phase. Every failed unlock goes through here for that.
        panel.message = text
        panel.phase = phase
    }

    /** The first host alias in the user's ssh config that routes to the unlock
     *  address and whose identity file exists on this computer, or null. */
    internal fun unlockFileAlias(s: Server): String? {
        val unlock = s.unlock ?: return null
        val host = unlock.host?.takeIf { it.isNotBlank() } ?: return null
        val home = p.local.home()
        return hosts
            .firstOrNull {
                it.hostName == host &&
                    (it.port ?: 22) == unlock.port &&
                    it.identityFile?.replaceFirst("~", home)?.let(p.local::exists) == true
            }?.primary
    }

    /** The server to unlock with a key the agent can use. Waits for LibreVault
     *  to hand its key over when the agent doesn't hold it yet; null when the
     *  panel is closed or no key came. */
    private suspend fun unlockServerFor(s: Server, panel: UnlockPanel): Server? {
        // Without a server key the user's own SSH key is used, so there is nothing to wait for.
        if (s.keyFp == null && s.unlockKeyFp == null) return s
        // The key may already be in the agent.
        if (withContext(p.io) { unlockServerHeld(this@Controller, s) }) return s

        // An ssh config alias whose key reaches the unlock address, to fall
        // back on when LibreVault hands nothing over.
        val fileAlias = unlockFileAlias(s)
        p.log("unlock ${s.name}: waiting for LibreVault to hand over its key")
        panel.phase = UnlockPhase.CONNECTING
        panel.message = "Waiting for you to allow it in LibreVault"
        openVaultUnlock()
        bringToFront?.invoke()
        var waited = 0L
        // With an ssh config alias to fall back on, the wait is shorter, since giving up still
        // leaves a way in.
        val patience = if (fileAlias != null) unlockKeyGraceMs else unlockKeyPatienceMs
        // The check runs before each delay and once more at the end, so a 20_000 ms patience with
        // 1_000 ms polls makes 21 checks over about 20 seconds.
        while (waited <= patience) {
            if (panel.closed) return null
            if (withContext(p.io) { unlockServerHeldRetry(this@Controller, s) }) {
                panel.message = ""
                return s
            }
            delay(unlockKeyPollMs)
            waited += unlockKeyPollMs
        }
        // No key came: use the ssh config alias's key, if there is one.
        panel.message = ""
        fileAlias?.let { alias ->
            p.log("unlock ${s.name}: using the key of ssh name $alias")
            // fileAlias is only non-null when s.unlock is set, so this never throws.
            val unlock = checkNotNull(s.unlock)
            // Setting the alias makes the connection use that alias's identity file.
            return s.copy(unlock = unlock.copy(alias = alias))
        }
        failUnlock(panel, LibreVaultNeeded.keyLine(secrets.status))
        return null
    }

    private suspend fun unlockFlow(target: Server, panel: UnlockPanel, secret: CharArray) {

        var s = unlockServerFor(target, panel) ?: run { p.log("unlock ${target.name}: stopped before connecting (${panel.phase}: ${panel.message})")
            return }
        // Whether the server's "ssh as" name has been tried already.
        var triedName = s.unlock?.alias != null
        // This device's own key, when the server keeps it in its unlock and has no unlock key of its own yet.
        var deviceKeyWho: SshWho.Pem? = null
        if (s.paired?.keyInUnlock == true && s.unlockKeyFp == null) {
            deviceKeyWho = (withContext(p.io) { enroll.deviceWhoPublic() } as? SshWho.Pem)
        }
        // Whether the device's own key leads and the managed key is still left to fall back to.
        var ownKeyPrimary = false
        // Whether this device's own key has been looked up and tried already.
        var deviceKeyTried = false
        if (deviceKeyWho != null) {
            val fp = enroll.devicePublic(false)?.let { keys.fingerprintOf(it) } ?: "?"
            p.log("unlock ${s.name}: using this device's own key ($fp), which the server keeps in its unlock")
            ownKeyPrimary = true
            // Marked as tried so that a refused key does not look up the device key a second time.
            deviceKeyTried = true
        }

        p.log("unlock ${s.name}: key ready, agent ${if (keys.inAgent(s)) "holds it" else "does not hold it"}")
        // The agent only needs to be ready when it doesn't already hold the key.
        if (!keys.inAgent(s) && ssh.ready() != SignIn.OK) {
            failUnlock(panel, "Your SSH agent isn't ready. Unlock your SSH key, then press Unlock again.")
            return
        }
        if (Commands.unlockLogin(s, p.launcher.knownHostsUnlockPath()) == null) {
            failUnlock(panel, "This server has no unlock address.")
            return
        }
        // A new unlock key that isn't verified yet is tried on its own first.
        val sock = keys.agent.sock
        // The new key is used only while it is unverified, the agent socket is known, and its
        // public key is both on disk and in the agent.
        var useNewKey = s.unlockKeyFp != null && !s.unlockKeyVerified && sock != null
            && p.local.exists(keys.pubPath(s)) && keys.inAgent(s)
        val newKeyLogin = if (useNewKey) {
            Commands.unlockLoginNewKey(s, hosts, p.launcher.knownHostsUnlockPath(), sock!!, keys.pubPath(s))
        } else {
            null
        }
        // No login could be built for the new key, so the old one is used.
        if (newKeyLogin == null) useNewKey = false
        var activeWho: SshWho? = deviceKeyWho
        var attempt = 1
        loop@ while (true) {
            panel.phase = UnlockPhase.CONNECTING
            // A device key picked earlier takes precedence; otherwise the new key is used alone,
            // or the normal login.
            val who = activeWho ?: if (useNewKey) SshWho.ManagedAlone else SshWho.Login
            val call = SshCall(SshTo.OfServer(s, SshAt.UNLOCK), who, "cryptroot-unlock", timeoutMs = 60_000)
            val out = withContext(p.io) {
                unlockFlowRun(this@Controller, call, secret, panel)
            }
            // A closed panel ends the flow at once, before the outcome is read or the panel is
            // touched again.
            if (panel.closed) return
            val shot = UnlockOutput.classify(out.exit, out.out, out.err, out.timedOut)
            p.log("unlock ${s.name}: unlock address answered ${shot.outcome} (exit=${out.exit}, timedOut=${out.timedOut})")
            val withPassword = shot.outcome == UnlockOutcome.SENT
            when (shot.outcome) {
                UnlockOutcome.UNLOCKED, UnlockOutcome.SENT -> {
                    if (useNewKey) {
                        // The server is looked up by id because the list may have changed during
                        // the call. If it is gone, nothing is marked or saved.
                        run { val si = servers.indexOfFirst { it.id == s.id }; if (si >= 0) { servers[si] =
                            servers[si].copy(unlockKeyVerified = true)
                            save()
                        } }
                        say("${Brand.name}'s key unlocked ${s.name}. The old unlock key can be removed from its page when you want.")
                        useNewKey = false
                    }
                    panel.phase = UnlockPhase.STARTING
                    if (withPassword) panel.message = "The password was sent. Waiting for ${s.name} to start."
                    // Stores the disk password when the user asked to remember it.
                    val rememberDisk = {
                        if (panel.remember && secretsAvailable) {
                            // A failing secret store does not stop the unlock. The revision only
                            // goes up when the save reports true.
                            runCatching {
                                if (secrets.save(SecretKind.DISK_PASSWORD, s.id, String(secret))) secretsRev++
                            }
                        }
                    }
                    // A sent password is only stored once the server is back online.
                    if (!withPassword) rememberDisk()
                    // After a sent password the server gets a longer grace to start.
                    val grace = if (withPassword) unlockNextDiskMs * 6 else unlockNextDiskMs
                    attempt = when (waitForServer(s, panel, attempt, grace)) {
                        Wait.ONLINE -> {
                            // Storing only here means a password that fails to open the disk is
                            // never remembered.
                            if (withPassword) rememberDisk()
                            panel.phase = UnlockPhase.ONLINE; panel.message = ""
                            checkOne(s)
                            return
                        }
                        Wait.CLOSED -> return
                        Wait.STILL_LOCKED -> {
                            // A password was sent and the disk still asks, so that password was
                            // the wrong one. With no password sent, the loop just connects again.
                            if (withPassword) {
                                failUnlock(panel, "${s.name} is asking for its disk password again, so the one sent didn't open the disk.", UnlockPhase.WRONG)
                                return
                            }
                            attempt += 1; continue@loop
                        }
                        Wait.TIMEOUT -> {
                            failUnlock(panel, "The disk was unlocked, but ${s.name} hasn't come back yet. Give it a few minutes, then press Check again.")
                            return
                        }
                    }
                }
                UnlockOutcome.WRONG_PASSWORD -> {
                    failUnlock(panel, "That password didn't work. Try again.", UnlockPhase.WRONG)
                    return
                }
                UnlockOutcome.TOO_MANY_TRIES -> {
                    failUnlock(panel, "Too many wrong tries. ${s.name} has to be restarted from the provider's console before it asks again.")
                    return
                }
                UnlockOutcome.NOT_READY -> {
                    failUnlock(panel, "${s.name} isn't asking for the password yet. Wait a few seconds and try again.")
                    return
                }
                UnlockOutcome.KEY_REFUSED -> {
                    // The new unlock key may not be in place yet: fall back to the old one.
                    if (useNewKey) {
                        panel.message = "The new unlock key wasn't accepted yet, so the old one is used."
                        useNewKey = false
                        continue@loop
                    }
                    // Try this device's own key, once.
                    if (!deviceKeyTried) {
                        val deviceKey = withContext(p.io) { enroll.deviceWhoPublic() } as? SshWho.Pem
                        deviceKeyTried = true
                        if (deviceKey != null) {
                            activeWho = deviceKey
                            p.log("unlock ${s.name}: key refused, trying this device's own key")
                            continue@loop }
                    }
                    // When this device's own key led and was refused, fall back to the managed key.
                    if (activeWho != null && ownKeyPrimary) {
                        p.log("unlock ${s.name}: this device's key was refused, trying ${Brand.name}'s key for ${s.name}")
                        activeWho = null
                        ownKeyPrimary = false
                        continue@loop
                    }
                    // The "ssh as" name is tried at most once; it counts as tried from the start
                    // when the server already has one.
                    val alias = if (triedName) null else unlockFileAlias(target)
                    if (alias == null) {
                        failUnlock(panel, unlockKeyRefusedText(s)); return
                    }
                    p.log("unlock ${s.name}: key refused, trying the key of ssh name $alias")
                    // Only this local copy gets the alias, and the stored server is left as it is.
                    s = s.copy(unlock = s.unlock!!.copy(alias = alias))
                    triedName = true
                    activeWho = null
                    continue@loop
                }
                UnlockOutcome.NO_ANSWER -> {
                    val d = shot.detail
                    failUnlock(panel, ("Couldn't reach the unlock address. $d").trim())
                    return
                }
                UnlockOutcome.TIMED_OUT -> {
                    failUnlock(panel, "No answer from the unlock address. Try again in a moment.")
                    return
                }
                UnlockOutcome.HOST_KEY_CHANGED -> {
                    failUnlock(panel, "The unlock address now shows a different identity than before. Do not type your password. It can be a reinstall of the server, or someone in between. Check with your provider, and only then remove the old line from known_hosts_unlock.", UnlockPhase.CHANGED_KEY)
                    return
                }
                UnlockOutcome.HOST_KEY_UNKNOWN -> {
                    // The first contact with an unknown host key ends this run in the key-learning
                    // step, and no password is sent.
                    learnKey(s, panel)
                    return
                }
                UnlockOutcome.OTHER -> {
                    val d = shot.detail
                    failUnlock(panel, "The server answered with: ${if (d.isBlank()) "nothing I understand" else d}")
                    return
                }
            }
        }
    }

    /**
     * The result of waiting for the server after an unlock.
     */
    private enum class Wait { ONLINE, STILL_LOCKED, TIMEOUT, CLOSED }

    /**
     * Polls until the server answers, the panel is closed or unlockWaitMs runs out. Because the
     * check is <=, one poll runs at the limit itself: with a 500 ms poll and a 3000 ms wait that
     * is up to 7 polls. STILL_LOCKED is reported only for rounds 0 to 2 and only after
     * stillLockedAfterMs.
     */
    private suspend fun waitForServer(s: Server, panel: UnlockPanel, round: Int, stillLockedAfterMs: Long = unlockNextDiskMs): Wait {
        var waited = 0L
        while (waited <= unlockWaitMs) {
            if (panel.closed) return Wait.CLOSED
            val now = withContext(p.io) { probe(s) }
            // Every poll updates the shared reach state and ext, so the UI shows the latest
            // state even when the wait ends in TIMEOUT.
            reach[s.id] = now
            ext.noteReach(s.id, now)
            if (now == Reach.ONLINE) return Wait.ONLINE
            // Still locked is only reported once enough time has passed, and only in the first rounds.
            if (now == Reach.WAITING_UNLOCK && waited >= stillLockedAfterMs && round < 3) return Wait.STILL_LOCKED
            delay(unlockPollMs)
            waited += unlockPollMs
        }
        return Wait.TIMEOUT
    }

    private suspend fun learnKey(s: Server, panel: UnlockPanel) {
        val target = Commands.unlockTarget(s, hosts)
        if (target == null) { failUnlock(panel, "This server has no unlock address."); return }
        // A missing ssh gives an empty scan, which fails on the blank check below.
        val scan = withContext(p.io) {
            ssh.scanHostKeys(target.first, target.second).orEmpty()
        }
        val key = UnlockOutput.keyLines(scan)
        if (key.isBlank()) {
            failUnlock(panel, "Couldn't read the unlock address's identity. Is the server up and waiting for its password?")
            return
        }
        val fp = withContext(p.io) {
            ssh?.fingerprints(key).orEmpty()
        }
        // The key and fingerprints are set before the phase changes, so the NEW_KEY view never
        // shows empty fields.
        panel.keyLines = key
        panel.fingerprints = UnlockOutput.fingerprints(fp)
        panel.phase = UnlockPhase.NEW_KEY
        panel.message = ""
    }

    /**
     * @param app passed on to the launcher when the link goes to the system browser.
     */
    fun openUrl(url: String, app: Boolean = true) {
        // Help links open in a tab when the settings ask for that, else in the system browser.
        if (isHelpUrl(url)) {
            // force skips the outside-link check, so help links still open in a tab when other
            // outside links go to the browser.
            if (settings.helpIn == "tabs" && openWebTab(url, force = true)) return
            openSystem(url, false)
            return
        }
        if (outsideOnComputer(url)) { openSystem(url, false); return }
        val route = WebTabRules.route(
            url, settings.webIn,
            p.webTabs.available && p.webTabs.linksInTabs, wide,
            p.webTabs.linksInPages,
        )
        when (route) {
            // If a tab can't be opened after all, the link falls back to the system browser.
            WebTabRules.Route.TAB -> if (!openWebTab(url)) openSystem(url, app)
            else -> openSystem(url, app)
        }
    }

    private fun isHelpUrl(url: String): Boolean {
        val host = WebMatch.hostOf(url)?.lowercase() ?: return false
        return host == "helpsite.example" || (host.endsWith(".helpsite.example") && host.startsWith("wiki."))
    }

    /** Opens a link that a web tab sends out. */
    private fun openOutside(url: String) {
        // On a narrow screen with pages, the link goes back through openUrl so the normal routing
        // decides, with app false.
        if (!wide && p.webTabs.linksInPages) openUrl(url, false) else openSystem(url, false)
    }

    /** Links to other sites go to the system browser when web tabs exist but pages don't. */
    private fun outsideOnComputer(url: String): Boolean =
        p.webTabs.available && !p.webTabs.linksInPages && !ownServerUrl(url)

    /** Whether [url] points at a known server's address or at a domain that has a home or servers. */
    internal fun ownServerUrl(url: String): Boolean {
        val host = WebMatch.hostOf(url)?.lowercase() ?: return false
        // A value that hostOf can't parse is kept as it is, so a bare host name still matches.
        val known = servers.toList().flatMap {
            listOfNotNull(it.host, it.privateHost, it.webUrl) + (it.paired?.addresses ?: emptyList())
        }.mapNotNull { WebMatch.hostOf(it) ?: it }.map { it.lowercase() }.filter { it.isNotBlank() }
        if (host in known) return true
        // Walks the host's suffixes without reaching the last label alone: "a.b.example.org"
        // checks "a.b.example.org", "b.example.org" and "example.org", never "org".
        val labels = host.split('.')
        if (labels.size < 2) return false
        for (start in 0 until labels.size - 1) {
            // A failing domain lookup counts as a domain with no sites rather than stopping the
            // search.
            val hasSites = runCatching {
                val row = domains.row(labels.drop(start).joinToString("."))
                row != null && (row.home != null || row.servers.isNotEmpty())
            }.getOrDefault(false)
            if (hasSites) return true
        }
        return false
    }

    fun openSystem(url: String, app: Boolean = false) = report(p.launcher.openUrl(url, app, settings.browser))

    /**
     * Opens [url] in a web tab. Returns false when the link belongs in the system browser
     * or no tab could be opened. [show] false opens the tab without switching to it.
     */
    fun openWebTab(url: String, title: String? = null, show: Boolean = true, owner: String? = null, force: Boolean = false): Boolean {
        if (!force && outsideOnComputer(url)) return false
        // The route is checked as if the setting were "tabs", so only what the platform supports
        // and the screen width decide here.
        if (WebTabRules.route(url, "tabs", p.webTabs.available && p.webTabs.linksInTabs, wide, p.webTabs.linksInPages)
            != WebTabRules.Route.TAB) return false
        // Set once the tab exists; the callbacks below may run before that.
        var opened: TermTab? = null
        val opts = WebOpen(
            title ?: WebTabRules.nameFor(url),
            url,
            null,
            profile = "lp_web",
            openOutside = { openOutside(it) },
            // Track where the page has got to.
            moved = { opened?.url = it },
            // On a wide screen, links open in a tab of their own for the same server.
            openTab = if (wide) { target ->
                if (!openWebTab(target, owner = opened?.serverId)) openSystem(target)
            } else null,
            retitle = { t -> if (opened != null && t.isNotBlank()) opened?.title = t.take(80) },
            anySite = !wide,
            inBrowser = { notice -> openSystem(notice) },
        )
        val session = p.webTabs.open(opts) ?: return false
        // On a narrow screen a page has no server. On a wide one it takes the owner, else the
        // selected server, else none.
        val sid = if (wide) owner ?: selected ?: "" else ""
        val tab = TermTab(newId(), sid, opts.title, kind = TabKind.WEB)
        opened = tab
        tab.session = session
        tab.url = url
        tab.site = WebTabRules.nameFor(url)
        tab.filler = fillerFor(session)
        if (wide) {
            terminalTabs.add(tab)
            if (show) {
                screen = Screen.Home
                // Switches server only when the tab has one and it isn't already selected.
                if (tab.serverId.isNotEmpty() && selected != tab.serverId) select(tab.serverId)
                activeTab = tab.id
            }
        } else {
            // Remember the page this one was opened from.
            tab.opener = currentTab()
            pages.add(tab)
            // Trimmed after adding, so the new page counts toward the limit.
            trimPages()
            if (show) showTab(tab)
        }
        return true
    }

    /**
     * Moves the active tab by [delta] through the selected server's tabs, with the
     * no-tab entry first. Wide screens only.
     */
    fun cycleTab(delta: Int) {
        if (!wide) return
        termPage = null
        // The empty entry stands for "no tab", so cycling past the last tab returns to none.
        val order = tabsFor(selected).map { it.id }
        activeTab = WebTabRules.cycle(
            listOf("") + order, activeTab,
            delta,
        )?.takeIf { it.isNotEmpty() }
    }

    /** The open tabs that belong to [serverId]; a null id means tabs without a server. */
    fun tabsFor(serverId: String?): List<TermTab> = openTabs().filter { it.serverId == (serverId ?: "") }

    /** The selected server's tabs, shown as panes on the home screen of a wide layout. */
    fun paneTabs(): List<TermTab> =
        if (!wide || screen != Screen.Home) emptyList() else selected?.let { tabsFor(it) } ?: emptyList()

    fun paneTab(): TermTab? =
        if (wide && screen == Screen.Home) terminalTabs.find { it.id == activeTab && it.serverId == selected }
        else null

    fun closeActiveTab() {
        activeTab?.let { closeTab(it) }
    }

    /** True when the notebook bar is on screen. */
    fun tabsShown(): Boolean = wide && (terminalTabs.isNotEmpty() || p.terminals.available || p.webTabs.linksInTabs)

    fun restoreTabs() {
        if (tabsRestored) return
        tabsRestored = true
        // A missing, unreadable or malformed cache file restores nothing rather than failing.
        val saved = runCatching {
            p.cache.read("open-tabs.json")?.let { appJson.decodeFromString(SavedTabs.serializer(), it) }
        }.getOrNull()
        val toOpen = saved?.tabs.orEmpty()
        // Tabs are reopened only when web tabs exist and links open in tabs.
        if (toOpen.isEmpty() || !p.webTabs.available || !p.webTabs.linksInTabs) return
        scope.launch {
            val known = servers.map { host -> "https://" + host.webUrl.orEmpty().trimEnd('/').removeSuffix("/panel").removePrefix("https://").removePrefix("http://") }
            for (item in toOpen) {
                val address = item.url.ifEmpty { null } ?: continue
                val server = item.serverId ?: continue
                // Only reopen pages that belong to a server that is still known.
                if (known.none { address == it || address.startsWith("$it/") }) continue
                // A page whose server id no longer matches a server is skipped, even if its
                // address matched a base.
                openPanel(servers.find { it.id == server } ?: continue, address)
            }
        }
    }

    fun webTabCount(): Int = terminalTabs.size + panels.size + pages.size

    internal fun savedTabs(): SavedTabs = SavedTabs(
        (terminalTabs + panels + pages)
            .filter { it.kind == TabKind.WEB && it.guide == null }
            .sortedBy { it.seq }
            .mapNotNull {
                // Panel and backup tabs keep no URL and are restored from server id and last path;
                // other tabs are kept only when WebTabRules gives a savable URL.
                if (it.panel || it.backup) SavedTab("", it.title, it.serverId, it.lastPath)
                else WebTabRules.savable(it.url)?.let { url ->
                    SavedTab(url = url, title = it.title, owner = it.serverId.takeIf { id -> id.isNotEmpty() })
                }
            },
    )

    fun rememberTabs() {
        // Saving is skipped until restoreTabs has run, so an early save cannot overwrite the
        // stored tabs before they are read back.
        if (!tabsRestored) return
        runCatching { p.cache.write("open-tabs.json", appJson.encodeToString(SavedTabs.serializer(), savedTabs())) }
    }

    /**
     * Trusts a site certificate: the fingerprint is pinned for its origin on the
     * server (in the pairing when paired, else in the server's web pins), and the
     * server's pages and panels are closed and its panel opened again.
     */
    fun trustCert(a: CertAsk) {
        val index = servers.indexOfFirst { it.id == a.serverId }
        if (index >= 0) {
            val s = servers[index]
            // A paired server keeps the pin in its pairing, otherwise in webPins; fingerprints are
            // stored lowercase.
            servers[index] = s.paired?.let { p ->
                s.copy(paired = p.copy(pins = p.pins + (a.origin to a.fingerprint.lowercase())))
            } ?: s.copy(webPins = s.webPins + (a.origin to a.fingerprint.lowercase()))
            save()
        }
        certAsk = null
        if (webPage?.serverId == a.serverId) webPage = null
        // Pages and panels of this server are closed so they load again with the new pin.
        pages.filter { it.serverId == a.serverId }.forEach { runCatching { it.session?.close() }; pages.remove(it) }
        dropPanels(a.serverId)
        servers.find { it.id == a.serverId }?.let { openPanel(it) }
    }

    /** A site certificate waiting for the user to trust it. */
    class CertAsk(val serverId: String, val origin: String, val fingerprint: String, val changed: Boolean)

    private fun warmSpare(s: Server) {
        /**
         * Spares are warmed only on narrow screens.
         */
        if (wide) return
        scope.launch { setupWarmSpare(s) }
    }

    private suspend fun setupWarmSpare(s: Server) {
        dropSpare(s.id)
        warmSpare(this, s)
    }

    private fun dropSpare(serverId: String) {
        spares.remove(serverId)?.also { runCatching { it.session?.close() } }
    }

    private fun panelOf(serverId: String): TermTab? =
        webPage?.takeIf { it.serverId == serverId && it in panels } ?: panels.filter { it.serverId == serverId }.maxByOrNull { panelUsed[it.id] ?: 0L }

    private fun dropPanels(serverId: String) {
        panels.filter { it.serverId == serverId }.forEach { tab ->
            runCatching { tab.session?.close() }
            panels.remove(tab)
        }
        dropSpare(serverId)
    }

    private fun leave(tab: TermTab?) {
        tab ?: return
        // A panel or page whose session exists and has not failed stays open in the background;
        // one with no session or a failed session is closed and removed.
        if ((tab in panels || tab in pages) && tab.session?.failed == false) return
        runCatching { tab.session?.close() }
        panels.remove(tab)
        pages.remove(tab)
    }

    fun showPanel(tab: TermTab) {
        if (tab !in panels) panels.add(tab)
        panelUsed[tab.id] = c_now()
        showTab(tab)
    }

    fun closePanel(tab: TermTab) {
        runCatching { tab.session?.close() }
        panels.remove(tab)
        // If the closed panel was in view, the view moves to the newest remaining panel of the
        // same server, or to nothing.
        if (webPage === tab) webPage = panels.findLast { it.serverId == tab.serverId }
        // The spare is dropped only once the server has no panels left.
        if (panels.none { it.serverId == tab.serverId }) dropSpare(tab.serverId)
    }

    private fun trimPages() {
        while (pages.size > pageMax) {
            // Oldest pages close first, but the page in view never does; if it is the only
            // candidate, trimming stops above the limit.
            val closing = pages.firstOrNull { it !== webPage } ?: return
            runCatching { closing.session?.close() }
            pages.remove(closing)
        }
    }

    /** Every open tab, sorted by when it was opened. */
    fun openTabs(): List<TermTab> = ((if (wide) terminalTabs else panels + pages) + phoneTabs).sortedBy { it.seq }

    fun isOpen(tab: TermTab): Boolean = panels.contains(tab) || pages.contains(tab) || phoneTabs.contains(tab) || terminalTabs.contains(tab)

    /** The tab in view, whichever kind it is. */
    fun currentTab(): TermTab? =
        termPage ?: webPage?.takeIf { it.guide == null } ?: if (wide) terminalTabs.find { it.id == activeTab } else null

    fun isCurrent(tab: TermTab?): Boolean = currentTab() === tab

    /**
     * Brings a tab to the view. The web page that was showing is left, which
     * closes it unless it is a working panel or page.
     */
    fun showTab(tab: TermTab?) {
        // The previous web page is left before the view changes, so a dead tab is not kept behind
        // the new one.
        webPage?.let { if (it !== tab) leave(it) }
        when {
            tab == null -> {
                webPage = null
                termPage = null
                // activeTab is cleared only on wide screens.
                if (wide) activeTab = null
            }
            tab in terminalTabs -> {
                webPage = null
                termPage = null
                activeTab = tab.id
            }
            tab in phoneTabs -> {
                tab.unseen = false
                webPage = null
                termPage = tab
            }
            else -> {
                termPage = null
                webPage = tab
                if (tab in panels) panelUsed[tab.id] = c_now()
            }
        }
    }

    /** Drop a tab everywhere it might be seated so nothing lingers after close. */
    private fun drop(tab: TermTab) {
        runCatching { tab.session?.close() }
        panels.remove(tab); pages.remove(tab); phoneTabs.remove(tab)
        if (tab in terminalTabs) {
            terminalTabs.remove(tab)
            if (activeTab == tab.id) activeTab = null
        }
        if (webPage === tab) webPage = null
        if (termPage === tab) termPage = null
        if (tab.serverId.isNotEmpty() && panels.none { it.serverId == tab.serverId }) dropSpare(tab.serverId)
    }

    /** Close one tab from anywhere. A terminal goes through the usual close; anything else is dropped, and if it was on screen its opener is shown, as long as that opener is still open and isn't the tab itself. */
    fun closeAnyTab(tab: TermTab) {
        if (tab in terminalTabs) {
            closeTab(tab.id)
            return
        }
        val wasCurrent = isCurrent(tab)
        val back = tab.opener?.takeIf { it !== tab && isOpen(it) }
        drop(tab)
        if (wasCurrent) showTab(back)
    }

    /** Close every tab in [among] except [keep]; without a [keep], go home. */
    fun closeOtherTabs(keep: TermTab?, among: List<TermTab> = openTabs()) {
        among.toList().forEach { if (it !== keep) drop(it) }
        if (keep == null) showTab(null)
    }

    /** A short place name for the top bar from a server path: known system pages get fixed names, anything else is derived from the path itself. */
    internal fun placeOf(path: String): String {
        /** Title-case a URL slug: dashes/underscores to spaces, first letter uppercase. */
        fun nice(slug: String): String = slug.replace('-', ' ').replace('_', ' ').replaceFirstChar { it.uppercase() }

        val bits = path.substringBefore('?').substringBefore('#').trim(*charArrayOf()).split(*charArrayOf()).filter { it.isNotBlank() }
        if (bits.isEmpty() || bits[0] == "dashboard") return "Dashboard"
        val last = bits.last()
        return when {
            bits[0] == "apps" -> "Apps"
            bits[0] == "tasks" -> "Tasks"
            bits[0] == "app" && bits.size > 1 -> nice(bits[1])
            idLike(last) -> if (bits.size > 1 && bits[bits.size - 2] in setOf("users", "people", "person")) "Person" else if (bits.size > 1) nice(bits[bits.size - 2]) else "Page"
            else -> nice(last)
        }
    }

    /** Looks like a row id, not a word: it contains a digit and matches one of the id patterns. */
    internal fun idLike(w: String): Boolean =
        w.any { it.isDigit() } && (Regex("", RegexOption.IGNORE_CASE).matches(w) || Regex("", RegexOption.IGNORE_CASE).matches(w))

    /** Finds a readable name for the tab's page in the background and hands it to [then]. */
    private fun headingName(t: TermTab, then: (String) -> Unit) {
        scope.launch {
            t.title.takeIf { it.isNotBlank() }?.let(then)
        }
    }

    /** Opens a sign-in web view for [server] at [url]; null when web tabs aren't available or the view couldn't be opened. */
    internal fun openSsoPage(server: Server, url: String): SsoPage? {
        if (!p.webTabs.available) return null
        val stored = server.webPins + (server.paired?.pins ?: emptyMap())
        val pins = WebPolicy.pinsForOwn(listOfNotNull(server.webUrl) + (server.paired?.addresses.orEmpty()) + pair.panelWays(server), stored)
        val session = p.webTabs.open(WebOpen(title = "Sign-in", url = url, beforeLoad = null, profile = "${server.id}", pins = pins,
            openOutside = {}, log = { p.log("web ${server.name} $it") })) ?: return null
        return object : SsoPage {
            override val address: String get() = session.address.orEmpty()

            override fun eval(js: String, then: (String) -> Unit): Boolean = session.runForResult(js, then)

            override fun close() = session.close()
        }
    }

    private fun c_now(): Long = p.now()

    fun resumeKey(serverId: String): String = "lp.resume.$serverId"

    /** Open [url] in a web tab for [server]. Returns false when there is no web view or it couldn't be opened, and the address went to openUrl instead. */
    fun openWeb(
        server: Server, url: String, title: String, script: String? = null,
        panel: Boolean = false, spare: Boolean = false, show: Boolean = true,
        backup: Boolean = false,
    ): Boolean {
        if (!p.webTabs.available) { openUrl(url, true); return false }
        var created: TermTab? = null
        val stored = server.webPins + (server.paired?.pins ?: emptyMap())
        val pins = WebPolicy.pinsForOwn(listOfNotNull(server.webUrl) + (server.paired?.addresses.orEmpty()) + pair.panelWays(server), stored)
        // On the wide body with links-in-tabs, links open their own web tabs, falling back to the system browser.
        val tabOut: ((String) -> Unit)? = if (p.webTabs.linksInTabs && wide)
            { u -> if (!openWebTab(u, owner = server.id)) openSystem(u) } else null
        val session = p.webTabs.open(WebOpen(
            title = title, url = url, beforeLoad = script, profile = server.id.toString(), pins = pins,
            // The web session's sign-in token is stored under the server's resume key.
            saveToken = { token -> runCatching { p.secrets.put(resumeKey(server.id), token) } },
            openOutside = { openOutside(it) },
            untrusted = { origin, fp -> certAsk = CertAsk(server.id, origin, fp, changed = (server.webPins + (server.paired?.pins ?: emptyMap()))[origin] != null) },
            moved = { nowUrl ->
                val t = if (panel) created else null
                if (t != null) {
                    val path = ("/" + nowUrl.substringAfter("://").substringAfter('/', "")).takeUnless { it.contains("") }
                    if (path != null) {
                        val place = placeOf(path)
                        t.place = place
                        // An id-shaped last segment gets replaced by the page's heading, unless the place moved on meanwhile.
                        if (idLike(path.substringBefore('?').substringBefore('#').trimEnd(*charArrayOf()).substringAfterLast('/'))) {
                            val tab = t
                            headingName(t) { n -> if (tab.place == place) tab.place = n }
                        }
                    }
                    WebPolicy.panelPath(url, nowUrl)?.let { t.lastPath = it }
                }
            },
            signedOut = if (panel && server.paired?.isMember == false) { { created?.let { signBackIn(server, it, WebPolicy.origin(url)) } } } else null,
            openTab = tabOut,
            // Ordinary pages follow the title the web view reports; panels and backup views keep theirs.
            retitle = { p -> if (!panel && !backup) created?.let { if (p.isNotBlank()) it.title = p.take(80) } },
            log = { p.log("web ${server.name} $it") },
            inBrowser = { u -> openSystem(u) },
        )) ?: run { openUrl(url); return false }
        val tab = TermTab(newId(), server.id, title, kind = TabKind.WEB)
        created = tab
        tab.session = session; tab.panel = panel; tab.backup = backup
        // The site name follows the page's origin; backup views have none.
        tab.site = if (backup) null else WebPolicy.origin(url)?.let(WebTabRules::nameFor)
        if (!panel && !backup) {
            val gate = sso.gateFor(server, session, url)
            tab.gate = gate
            tab.filler = fillerFor(session) { gate != null && gate.quietOn(it) }
        }
        if (!panel) tab.url = url

        // A spare (narrow body only) is kept per server, not shown.
        if (spare && !wide) { tab.place = "Dashboard"; dropSpare(server.id); spares[server.id] = tab; return true }
        if (wide) {
            terminalTabs += tab
            if (show) { screen = Screen.Home; select(server.id); activeTab = tab.id }
        } else {
            // Ordinary pages remember the tab that was current when they opened; panels take no opener.
            tab.opener = if (panel) null else currentTab()
            // Panels are capped per server, the oldest closing first.
            if (panel) {
                val n = panels.count { it.serverId == server.id }
                if (n >= panelMax) closePanel(panels.first { it.serverId == server.id })
                panels += tab; warmSpare(server)
            } else { pages += tab; trimPages() }
            if (show) showTab(tab)
        }
        return true
    }

    /** Signs a panel tab back in; runs at most once per tab, and only while it has a session. */
    private fun signBackIn(server: Server, tab: TermTab, address: String?) {
        if (tab.resigning || tab.session == null) return
        tab.resigning = true
        scope.launch {
            val session = tab.session ?: return@launch
            tab.gate = sso.gateFor(server, session, address ?: return@launch)
        }
    }

    /** Brings [tab] on screen. */
    fun openTab(tab: TermTab) = showTab(tab)

    /** Task tabs still running. */
    fun tasksRunning(): Int = phoneTabs.count { it.task && it.status == TabStatus.RUNNING }

    /** Task tabs with results not yet looked at. */
    fun tasksUnseen(): List<TermTab> = phoneTabs.filter { it.task && it.unseen }

    private class Return(val from: Spot, val to: Spot)

    /** Remove a provider account and its saved API keys, and unlink the servers
     *  that used it. */
    fun deleteAccount(a: ProviderAccount) {
        secretDelete(a.secretKey)
        // OVH accounts also remove the shared "ovh:shared" secret.
        if (a.type == ProviderType.OVH) secretDelete("ovh:shared")
        accounts.removeAll { it.id == a.id }
        // Linked servers stay but lose their accountId. Each one is replaced by index, so the
        // state list records the change.
        for (i in servers.indices) {
            if (servers[i].provider.accountId == a.id)
                servers[i] = servers[i].copy(provider = servers[i].provider.copy(accountId = null))
        }
        save()
    }

    /** Test the saved keys against the OVH servers that use an account. */
    fun checkAccount(a: ProviderAccount) {
        val k = keysOf(a)
        // Cleared before any early return, so stale results never outlive a new check.
        checkResults.clear()
        if (k == null) return say("Save the three codes first.", error = true)
        val targets = servers.filter {
            // Only OVH servers on this account that have a non-blank service name are checked.
            it.provider.type == ProviderType.OVH && it.provider.accountId == a.id &&
                !it.provider.serviceName.isNullOrBlank()
        }
        if (targets.isEmpty()) return say("No server uses this account yet.")
        checking = true
        scope.launch { CheckAccountLoop(this@Controller, targets, a, k)() }
    }

    /** True when the legacy console's OVH keys can be read. */
    fun legacyAvailable(): Boolean = try {
        p.legacy.ovhConsoleKeys() != null
    } catch (e: Exception) { false }

    fun sshCandidates(): List<SshCandidate> = SshConfig.candidates(hosts)

    /** True when a server already uses the candidate's alias, as its SSH alias or one of its names. */
    fun alreadyAdded(c: SshCandidate): Boolean = servers.any { s ->
        s.sshAlias == c.alias || s.sshNames.any { it.name == c.alias }
    }

    /** Turns an alias like "web-box_1" into "Web Box 1". */
    fun prettyName(alias: String): String =
        alias.split('-', '_').filter { it.isNotEmpty() }.joinToString(" ") {
            // Locale.ROOT keeps the uppercasing the same in every device locale. Empty pieces are
            // dropped, so "a--b" becomes "A B".
            it.replaceFirstChar { ch -> ch.uppercase(Locale.ROOT) }
        }

    // --- imports ---

    /**
     * Add the chosen servers, link the OVH ones to the first OVH account (or to
     * a new one made from the legacy console keys), then land on the fleet.
     */
    fun importCandidates(chosen: List<SshCandidate>, withLegacyKey: Boolean) {
        var shared: ProviderAccount? = accounts.firstOrNull { it.type == ProviderType.OVH }
        if (withLegacyKey) {
            // Any failure reading the legacy keys counts as none, and the first existing OVH
            // account is used instead.
            val keys = try { p.legacy.ovhConsoleKeys() } catch (e: Exception) { null }
            if (keys != null) {
                val account = ProviderAccount(newId(), "OVH", ProviderType.OVH, "eu")
                saveAccount(account, keys)
                shared = account
            }
        }
        for (c in chosen) {
            val preset = Seed.preset(c.alias)
            val provider = (preset?.provider ?: Provider())
                .let { p -> if (p.type == ProviderType.OVH) p.copy(accountId = shared?.id) else p }
            val server = Server(
                id = newId(),
                name = preset?.name ?: prettyName(c.alias),
                icon = preset?.icon ?: "server",
                host = c.host.address,
                sshUser = c.host.user ?: "root",
                sshPort = c.host.sshPort,
                sshAlias = c.alias,
                unlock = c.unlock?.let { u -> Unlock(u.primary, u.address, u.sshPort, u.user ?: "root") },
                provider = provider
            )
            servers += server
        }
        settings = settings.copy(firstRunDone = true)
        save()
        screen = Screen.Home
        // Gives "Added 1 server." or "Added 3 servers."
        say("Added ${chosen.count()} server${if (chosen.size == 1) "" else "s"}.")
        refresh()
    }

    fun skipWelcome() {
        settings = settings.copy(firstRunDone = true)
        save()
    }

    fun updateSettings(s: Settings) {
        settings = s
        save()
    }
    /**
     * f reads settings inside the lock, so two editSettings calls each see the other's result.
     */
    fun editSettings(f: (Settings) -> Settings) =
        synchronized(settingsLock) { updateSettings(f(settings)) }

    /** Expand/collapse a server row's details, kept in Settings. */
    fun setDetailsOpen(serverId: String, open: Boolean) {
        val s = settings
        // Drop the id first, so opening an already open row never lists it twice. An opened row
        // goes to the end of the list.
        val others = settings.detailsOpen.filter { it != serverId }
        updateSettings(s.copy(detailsOpen = others + (if (open) listOf(serverId) else emptyList())))
    }

    // The whole app's zoom, clamped to 0.8–2.0 in steps of 0.05.
    fun setZoom(z: Float) {
        // Clamp first, then snap to the nearest 0.05 by scaling by 20 and rounding: 1.234 becomes
        // 24.68, rounds to 25, and ends as 1.25. Math.rint sends exact halves to the even
        // neighbour.
        val next = Math.rint((z.coerceIn(0.8f, 2.0f) * 20).toDouble()).toFloat() / 20.0f
        // Settings are saved only when the snapped value differs, so small deltas that round back
        // to the same step cause no write.
        if (next != settings.uiScale) updateSettings(settings.copy(uiScale = next))
    }
    fun zoom(delta: Float) { setZoom(settings.uiScale + delta) }

    // --- backup ---

    fun exportTo(path: String, withSecrets: Boolean, passphrase: String) {
        try {
            // Accounts with no stored secret are left out. Without secrets the export gets null.
            val s = if (!withSecrets) null
            else accounts.mapNotNull { a -> secretGet(a.secretKey)?.let { a.secretKey to it } }.toMap()
            p.files.write(path, Transfer.export(p.crypto, library, s, passphrase))
            say("Saved to ${p.files.label(path)}")
        } catch (e: Exception) {
            say("Couldn't export: ${e.message}", error = true)
        }
    }

    /** Read a backup; if it holds keys, the caller asks for its passphrase. */
    fun readExport(path: String): Transfer.Parsed? = try {
        Transfer.parse(p.files.read(path))
    } catch (e: Exception) {
        say(e.message ?: "Couldn't read that file", error = true)
        null
    }

    fun importFrom(parsed: Transfer.Parsed, passphrase: String?) {
        try {
            // Keys are opened only when the backup holds them and a passphrase was given.
            // Otherwise the library is still merged, without keys.
            val keyMap = if (parsed.hasSecrets && !passphrase.isNullOrEmpty())
                Transfer.openSecrets(p.crypto, parsed, passphrase!!)
            else emptyMap()
            val merged = Transfer.merge(library, parsed.file)
            // Replace the bound lists' contents with the merged library.
            servers.clear(); servers.addAll(merged.servers)
            accounts.clear(); accounts.addAll(merged.accounts)
            for ((id, value) in keyMap) secretPut(id, "Provider API keys", value)
            settings = settings.copy(firstRunDone = true)
            save(); refresh()
            val keys = if (keyMap.isNotEmpty()) " and the saved keys." else "."
            // The count comes from the backup file, not from the merged result.
            say("Imported ${parsed.file.servers.size} servers$keys")
        } catch (e: Exception) {
            say(e.message ?: "Couldn't import", error = true)
        }
    }

    // Retry state: attempts so far, when, whether one is running, and whether the network is up.
    internal class Redo(
        var tries: Int = 0,
        var at: Long = 0L,
        var running: Boolean = false,
        var netUp: Boolean = false
    )

    // Where the UI is: a screen, what is opened, what is selected, a server section
    // and an optional tab.
    class Spot(val screen: Screen, val opened: String?, val selected: String?,
               val section: ServerSection, val extTab: String? = null) {
        /**
         * Spot is not a data class, so == compares identity; this compares all five fields, extTab
         * included.
         */
        fun same(o: Spot) = screen == o.screen && opened == o.opened
            && selected == o.selected && section == o.section && extTab == o.extTab
    }


    // ---- calls the screens and hubs make on the controller ----

    /** Shows [text] at the bottom of the app for a few seconds; [error] shows it as a failure. */
    fun say(text: String, error: Boolean = false) {
        notice = Notice(text, error)
        noticeJob?.cancel()
        noticeJob = scope.launch(p.uiDispatcher) {
            delay(NOTICE_MS)
            notice = null
        }
    }

    /** A short confirmation, such as "Copied". */
    fun toast(text: String) = say(text)

    fun dismissNotice() {
        noticeJob?.cancel()
        noticeJob = null
        notice = null
    }

    /** Writes the servers, accounts and settings to the platform's storage. */
    fun save() {
        try {
            p.storage.save(appJson.encodeToString(Library.serializer(), library))
        } catch (e: Exception) {
            p.log("save: ${e.message}")
        }
    }

    /** Replaces the server with the same id, or adds it, and saves. */
    fun upsert(s: Server) {
        val i = servers.indexOfFirst { it.id == s.id }
        if (i >= 0) servers[i] = s else servers += s
        save()
    }

    /** Notes that this app made [what] on the server (install, encrypt...), so it is not undone by mistake. */
    fun markMade(serverId: String, what: String) {
        val i = servers.indexOfFirst { it.id == serverId }
        if (i < 0 || what in servers[i].madeHere) return
        servers[i] = servers[i].copy(madeHere = servers[i].madeHere + what)
        save()
    }

    /** Sets the phase line a server shows while it is being finished; null clears it. */
    fun phase(serverId: String, text: () -> String?) {
        val t = text()
        if (t == null) pair.finishing.remove(serverId) else pair.finishing[serverId] = t
    }

    /** Moves to [to] without a Back step; [go] records one. */
    @JvmName("showScreen")
    fun setScreen(to: Screen) {
        screen = to
    }

    @JvmName("askNewTab")
    fun setNewTabAsk(ask: Boolean) {
        newTabAsk = ask
    }

    @JvmName("showVersionsFor")
    fun setVersionsFor(serverId: String?) {
        versionsFor = serverId
    }

    var vaultCopySheet by mutableStateOf<String?>(null)
    var hostingFor by mutableStateOf<String?>(null)
    var drawerMode by mutableStateOf(false)

    /** Reads the hosts of the user's own ssh config; an unreadable config gives none. */
    fun loadHosts() {
        hosts = runCatching { SshConfig.parse(p.sshConfig.main().orEmpty(), p.sshConfig::include) }
            .onFailure { p.log("ssh config: ${it.message}") }
            .getOrDefault(emptyList())
    }

    /** DNS as the rest of the world sees it, through the platform's resolver. */
    internal val worldDns: DnsLookup get() = DnsLookup(p.dns)

    fun refreshServers() = refresh()

    fun refreshStatus() = refresh()

    fun writeSettings(s: Settings) = updateSettings(s)

    suspend fun setPushEnabled(on: Boolean) {
        withContext(p.io) { p.push.enabled = on }
    }

    /**
     * Keeps push in step with the alert pause: push that was on is turned off while alerts are
     * paused, and back on when the pause ends. What the pause turned off is noted in the cache, so
     * a restart meanwhile still turns it back on.
     */
    fun setPushPaused(paused: Boolean) {
        if (!p.push.available) return
        val held = p.cache.read(PUSH_HELD) == "1"
        if (paused) {
            if (held || !p.push.enabled) return
            p.cache.write(PUSH_HELD, "1")
        } else {
            if (!held) return
            p.cache.write(PUSH_HELD, "")
        }
        scope.launch { setPushEnabled(!paused) }
    }

    suspend fun setAlerts(s: Server, on: Boolean, hub: NoticesHub) {
        hub.setAlerts(s.id, on)
    }

    // Provider API keys are company logins: kept in LibreVault, or held here without it.
    private fun secretGet(id: String): String? = companyKeys.get(id)

    private fun secretPut(id: String, label: String, value: String) {
        if (!companyKeys.save(id, value)) p.log("$label: $id was not saved")
        secretsRev++
    }

    private fun secretDelete(id: String) {
        companyKeys.remove(id)
        secretsRev++
    }

    /** The saved OVH keys of [a], or null when none are saved. */
    fun keysOf(a: ProviderAccount): OvhKeys? =
        runCatching { secretGet(a.secretKey)?.let { appJson.decodeFromString(OvhKeys.serializer(), it) } }.getOrNull()

    /** Adds or replaces [a] and, when given, saves its keys. */
    fun saveAccount(a: ProviderAccount, keys: OvhKeys?) {
        if (keys != null) secretPut(a.secretKey, "Provider API keys", appJson.encodeToString(OvhKeys.serializer(), keys))
        val i = accounts.indexOfFirst { it.id == a.id }
        if (i >= 0) accounts[i] = a else accounts += a
        save()
    }

    // The checks the polling loop runs, each a tick of its hub.
    internal suspend fun refreshCheck() = pollRefreshAll(this)
    internal fun providersCheck() = pollProviders(this)
    internal fun costsCheck() = pollCosts(this)
    internal fun patrolCheck() = pollPatrol(this)
    internal fun autoSetupCheck() = pollAutoSetup(this)
    internal fun removalCheck() = pollRemoval(this)
    internal fun librevaultCheck() = pollVault(this)
    internal fun firstRunCheck() = pollFirstRun(this)

    /** [s] as ssh should reach it: a saved alias that no longer resolves in the ssh config is dropped. */
    internal fun sshReady(s: Server): Server = Commands.withoutDeadAlias(s, hosts)

    /** How a sign-in to [s] as [who] goes right now. */
    internal fun sshProbe(s: Server, who: SshWho): SshOutcome = enroll.provesHow(s, who)

    internal fun sshProbe(s: Server, key: ServerKey): SshOutcome = sshProbe(s, SshWho.Pem(key.secret))

    /** Runs [script] on [s] as [who]; null when the call could not be made. */
    internal fun runScript(s: Server, who: SshWho, script: String): RunResult? =
        runCatching { ssh.run(SshCall(SshTo.OfServer(s), who, "sh -s", script, 40_000)) }
            .onFailure { p.log("script ${s.name}: ${it.message}") }
            .getOrNull()

    /** The OVH account [s] is linked to, else the first OVH account. */
    private fun ovhAccountOf(s: Server): ProviderAccount? =
        accounts.find { it.id == s.provider.accountId } ?: ovh.account

    /** Whether a console can be opened for [s]: a saved console address, or an OVH server whose account has keys. */
    fun hasConsole(s: Server): Boolean =
        !s.provider.consoleUrl.isNullOrBlank() ||
            (s.provider.type == ProviderType.OVH && !s.provider.serviceName.isNullOrBlank() &&
                ovhAccountOf(s)?.let { keysOf(it) } != null)

    /** Opens the console of [s]: in the browser when [inBrowser], in a tab when false, as settings say when null. */
    fun console(s: Server, inBrowser: Boolean? = null) {
        s.provider.consoleUrl?.takeIf { it.isNotBlank() }?.let { return openConsoleUrl(s, it, inBrowser) }
        val acc = ovhAccountOf(s) ?: return say("No OVH account is linked to ${s.name}.", true)
        val keys = keysOf(acc) ?: return say("Save the OVH keys first.", true)
        scope.launch(p.uiDispatcher) { openConsole(s, inBrowser, acc, keys, s.provider) }
    }

    fun launchConsole(s: Server) = console(s)

    internal fun openConsoleUrl(s: Server, url: String, inBrowser: Boolean?) {
        if (inBrowser ?: (settings.consoleIn == "browser")) openUrl(url)
        else openWeb(s, url, "${s.name} console")
    }

    /**
     * Opens the panel of [s] at [path] (or at [address]) in a panel tab. [background] opens it
     * without bringing it on screen; [safe] keeps it as the server's spare.
     */
    fun openPanel(s: Server, path: String = "/", background: Boolean = false, safe: Boolean = false, address: String? = null) {
        val url = address ?: if (path.startsWith("http")) path else {
            val base = pair.panelWays(s).firstOrNull() ?: s.webUrl?.takeIf { it.isNotBlank() }
                ?: return say("${s.name} has no web address yet.", true)
            base.trimEnd('/') + "/" + path.trimStart('/')
        }
        openWeb(s, url, s.name, panel = true, spare = safe, show = !background && !safe)
    }

    /** Back from the web page in view: to the tab that opened it while that is open, else off the page. */
    fun closeWebPage() {
        val tab = webPage ?: return
        showTab(tab.opener?.takeIf { it !== tab && isOpen(it) })
    }

    fun closeWebPageToHome() {
        showTab(null)
        setScreen(Screen.Home)
    }

    /** Back from a phone terminal; its run goes on. */
    fun closeTerminalPage() {
        termPage = null
    }

    /** A page opened from a dashboard. */
    fun isDashboardPage(tab: TermTab): Boolean = tab.dashboard != null

    /** Opens the server's page at its overview. */
    fun openServer(id: String) {
        servers.find { it.id == id }?.let { openSection(it, ServerSection.OVERVIEW) }
    }

    fun toggleCard(kind: String, id: String) {
        updateSettings(
            if (kind == "health") settings.copy(healthOpen = settings.healthOpen.toggleCardFlip(id))
            else settings.copy(securityOpen = settings.securityOpen.toggleCardFlip(id))
        )
    }

    /** Opening a server reconciles its keys in the background (see [reconcileOnOpen]). */
    private suspend fun reconcile(s: Server) = keyRec.onConnect(s)

    /** A terminal that ended cleanly hands its place on to the server's other tabs. */
    private fun terminalSessionEnded(tab: TermTab) = closeTab(tab.id)

    /**
     * Asks [s] over its login what a restart would cut short: a `busy:` line for each system update
     * or backup still running, then [BUSY_DONE] so a finished check can be told from a cut-off one.
     */
    private fun checkBusy(s: Server): Pair<RunResult?, String?> = loginRun(s,
        "pgrep -x 'apt|apt-get|dpkg|unattended-upgr' >/dev/null && echo 'busy:a system update'; " +
            "pgrep -x 'restic|borg' >/dev/null && echo 'busy:a backup'; echo $BUSY_DONE", null, 30_000)

    /** Sends the reboot over the server's login. */
    private fun sendReboot(s: Server): Pair<RunResult?, String?> = loginRun(s, Commands.power("reboot"), null, 30_000)

    fun installApp(s: Server, product: Product) = installProduct(s, product)

    /** Uninstalls [product] from [s]: as a ZalvoTix task, else over the root login. */
    fun removeApp(s: Server, product: Product) = uninstall(s, product.id, product.title)

    /** Uninstalls the app [app] from [s], named as the app sheet names it. */
    fun requestUninstallApp(s: Server, app: String) = uninstall(s, app, AppNames.of(app))

    private fun uninstall(s: Server, app: String, name: String) = rootJob(
        s, "Uninstall $name", "Uninstalling",
        lp = Commands.zalvotixApp("uninstall", app, true),
        asRoot = Commands.zalvotixApp("uninstall", app),
        tab = Commands.zalvotixApp("uninstall", app),
        lpDone = "uninstalling as a ZalvoTix task",
        rootDone = "uninstalled over the root login",
    )

    /** Opens the ZalvoTix panel of [s]. */
    fun openLpc(s: Server) = openPanel(s)

    /** Takes the key [fp] off each server in [usedOn] through the register's checks; a refusal is said. */
    suspend fun revokeKey(fp: String, usedOn: List<Server>) {
        for (s in usedOn) bank.removeKey(s, fp)?.let { say("${s.name}: $it", true) }
    }

    /** Adds this computer's helper key (made first when there is none) to [servers]: per server id, what happened. */
    suspend fun addHelperKeyTo(servers: List<Server>): Map<String, String> =
        keyRec.makeHelper(servers).mapValues { it.value ?: "Added" }

    /** Makes a new VPN key for [name] on [s] and gives its config; a problem is thrown with its words. */
    suspend fun reissue(s: Server, name: String, platform: String, kept: VpnDevice?): String {
        devices.newKey(s, name, platform, replaceHeld = kept != null)?.let { throw IllegalStateException(it) }
        val d = devices.heldHere(s, name) ?: throw IllegalStateException("The new key for $name isn't held here.")
        return devices.config(d) ?: throw IllegalStateException("The config for $name couldn't be made.")
    }

    /** Opens [info]'s guided page in a web tab that runs its walkthrough; the system browser when no tab opens. */
    fun openGuidedPage(info: ProviderInfo) {
        val g = info.guided ?: return
        if (!openWebTab(g.url, info.name, force = true)) { openSystem(g.url); return }
        (terminalTabs + pages).lastOrNull { it.url == g.url }?.guide = g.overlay
    }

    /**
     * An interactive shell on [s] in a terminal tab on this phone. An open one for [s] is shown
     * again unless [fresh] asks for a new one.
     */
    fun phoneTerminal(s: Server, fresh: Boolean = false) {
        if (!fresh) phoneTabs.lastOrNull { it.serverId == s.id && !it.task && !it.ended }?.let { showTab(it); return }
        val tab = TermTab(newId(), s.id, s.name)
        val session = runCatching {
            ssh.openDriven(s.name, SshCall(SshTo.OfServer(s), SshWho.Login, "exec \"\$SHELL\" -l", pty = true), {}) { tab.ended = true }
        }.onFailure { p.log("terminal ${s.name}: could not start: ${it.message}") }.getOrNull()
            ?: return say("A terminal on ${s.name} couldn't be opened here.", true)
        tab.session = session
        phoneTabs += tab
        showTab(tab)
    }

    /** Opens one of the family's own apps on this device. */
    fun launchOwnApp(pkg: String) {
        if (!p.launcher.openApp(pkg)) say("That app could not be opened here.", true)
    }

    /** Hands one of the family's apps to this device's installer. */
    fun downloadHandOff(pkg: String) {
        val app = (PartnerApps.all + partnerList).firstOrNull { it.pkg == pkg }
            ?: return say("That app is not offered here.", true)
        partners.install(app)
    }

    /** Who hosts [s], as its badge shows it. */
    fun hostedBy(s: Server): HostedBy? = hostedBy(this, s)

    /** This device's public address as api.ipify.org sees it; "" when the lookup fails. */
    fun ipLookup(): String =
        try { p.http.request("GET", "https://api.ipify.org", emptyMap(), "").body.trim() } catch (e: Exception) { "" }

    /** Runs [remote] on [s] in a task tab on this phone, over the app's own ssh. True when the tab took it. */
    private fun phoneRun(s: Server, title: String, remote: String, show: Boolean, onDone: ((Int) -> Unit)?): Boolean {
        val tab = TermTab(newId(), s.id, title, task = true)
        val session = runCatching {
            ssh.openDriven(title, SshCall(SshTo.OfServer(s), SshWho.Login, remote, pty = true), {}) { code ->
                tab.ended = true
                tab.status = if (code == 0) TabStatus.OK else TabStatus.FAILED
                // A task that ends out of view waits to be looked at.
                if (!isCurrent(tab)) tab.unseen = true
                scope.launch { onDone?.invoke(code) }
            }
        }.onFailure { p.log("task ${s.name}: $title could not start: ${it.message}") }.getOrNull() ?: return false
        tab.session = session
        phoneTabs += tab
        if (show) showTab(tab)
        return true
    }

    @JvmName("editDash")
    fun setDashEditing(serverId: String?) {
        dashEditing = serverId
    }

    /** Removes the server with [id] from the app; the server itself is not touched. */
    fun removeServer(id: String) {
        servers.find { it.id == id }?.let { remove(it) }
    }

    /** Looks up this device's public address in the background and hands it to [then], or null with why not. */
    fun findPublicIp(then: (String?, String?) -> Unit) {
        scope.launch {
            val ip = withContext(p.io) { ipLookup() }
            withContext(p.uiDispatcher) {
                if (ip.isBlank()) then(null, "The address could not be looked up.") else then(ip, null)
            }
        }
    }

    /** Takes off the old copies pairing left on [s]; [done] gets the problem, or null when it went clean. */
    fun removeOldCopies(s: Server, done: (String?) -> Unit) = pair.removeOldCopies(s) { _, error -> done(error) }

  companion object {
    /** Whether the server's key loads and the agent holds it: unlockServerFor's check. */
    internal fun unlockServerForHave(c: Controller, server: Server): Boolean = c.keys.load(server) && c.keys.inAgent(server)

    const val BUSY_DONE = "LIBREADMIN_BUSY_DONE"
    // 1 800 000 ms = 30 minutes.
    const val FULL_EVERY_MS = 1800000L
    // 180 000 ms = 3 minutes.
    const val JOIN_SETTLE_MS = 180000L
    const val PROBE_LIMIT_MS = 15000L
    const val RECONNECT_CAP_MS = 30000L
    const val SSH_PENALTY_MS = 25000L
    const val WAKE_GAP_MS = 15000L
    // How long a message from say() stays up.
    private const val NOTICE_MS = 4_000L
    // The cache entry noting that the alert pause turned push off.
    private const val PUSH_HELD = "push-held-by-pause"

    /** The ssh call of a status read of [s] as [who]: the read-only key runs the status command, a login runs [remote] from stdin. */
    internal fun pollStatusCallAs(s: Server, remote: String, readOnly: Boolean, c: Controller, full: Boolean, who: SshWho): SshCall {
      val extra = if (full) " full" else ""
      return if (readOnly) SshCall(SshTo.OfServer(s), who, "libreadmin-status$extra", null, 25_000)
      else SshCall(SshTo.OfServer(s), who, "sh -s$extra", remote, 25_000)
    }

    // True when the body is a JSON object carrying one of ZalvoTix's marker keys.
    fun looksLikeZalvoTix(body: String): Boolean {
      var found = false
      try {
        // jsonObject throws on arrays and scalars, and parsing throws on malformed or empty text;
        // the empty catch turns every such case into false.
        val obj = Json.parseToJsonElement(body).jsonObject
        // One marker key is enough and its value is never read, so {"accent":null} counts as
        // ZalvoTix.
        if (!obj.containsKey("etag") && !obj.containsKey("hostedWith") && !obj.containsKey("accent")) {
          return found
        }
        found = true
      } catch (e: Exception) {
      }
      return found
    }
  }
}
