package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.api.EditionDefaults
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerScope
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.calmBackgroundOnce
import org.zalvotix.admin.model.sshCallLog
import org.zalvotix.admin.model.sshRouteResolver
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.PartnerApp
import org.zalvotix.admin.platform.PartnerApps
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.RateLimit
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.Snap
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.ui.Look
import java.io.IOException

/**
 * The app's state and the calls being made, between the screens and the checks.
 */
class Controller @Throws(IOException::class) constructor(val p: Platform, private val scope: CoroutineScope) {

    // Set once the vault reports ready, so the checks may start.
    @Volatile
    private var wakeChecks = false

    // ---- state the screens read ----
    val servers = mutableStateListOf<Server>()
    val accounts = mutableStateListOf<ProviderAccount>()
    private var settingsState by mutableStateOf(Settings())

    init {
        // The starting look is set before the follow rule, which takes over once a paired server
        // carries a theme.
        Look.apply("night-glass", null, true)
        // The look follows the first paired server that carries a theme.
        Look.followSource = { servers.firstNotNullOfOrNull { it.paired?.theme } }
    }

    var introStage by mutableStateOf(IntroStage.NONE)
    var resumed by mutableStateOf(0)
    private var vpnAllowedAt = -1
    private var vpnAllowedWas = true
    var vaultOpenedOnce by mutableStateOf(false)
    var vpnSkipBox by mutableStateOf(false)
    var vpnAsk by mutableStateOf(false)
    private var partnerList: List<PartnerApp> = PartnerApps.recommended
    private var vaultPartner: PartnerApp = PartnerApps.libreVault
    private val joinedAt = HashMap<String, Long>()
    private val joinBusyAt = HashMap<String, Long>()

    // ---- screens ----
    var screen by mutableStateOf<Screen>(Screen.Home)
    var opened by mutableStateOf<String?>(null)
    var sectionState by mutableStateOf(ServerSection.OVERVIEW)
    var extTabState by mutableStateOf<org.zalvotix.admin.libreapps.ExtTab?>(null)
    var sectionSheet by mutableStateOf(false)
    var selected by mutableStateOf<String?>(null)
    var search by mutableStateOf("")
    var searchOpen by mutableStateOf(false)
    var notice by mutableStateOf<String?>(null)
    var refreshing by mutableStateOf(false)
    val reach = mutableStateMapOf<String, Reach>()
    /**
     * A plain map, so changes here alone do not redraw.
     */
    val unreachableSince = HashMap<String, Long>()
    var hosts by mutableStateOf<List<Server>>(emptyList())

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
    var incoming by mutableStateOf<Int?>(null)
    val devices  = DevicesHub(this)
    val ext      = ExtHub(this)
    val safety = SafetyHub(this)
    val costs = CostsHub(this)
    val setup      = ServerSetup(this)
    val keys       = ManagedKeys(this)
    val recover         = RecoveryHub(this)
    val recovery        = ServerRecoveryHub(this)
    val backIn        = GetBackInHub(this)

    internal val appsGaveUp = mutableStateMapOf<String, Boolean>()
    /**
     * The extra setup steps come from the adoption hub, so setup must already exist when this
     * runs.
     */
    val adopt      = AdoptHub(this).also { hub -> setup.setExtra { s -> stepsFor(hub, s) } }
    val domains    = DomainsHub(this)
    var quickDialog by mutableStateOf<String?>(null)
    var restartPanel by mutableStateOf<Pair<String, String>?>(null)   // id to title
    val expectedOffline = hashSetOf<String>()
    /**
     * Polls every 3 s for up to 600_000 ms, which is 10 minutes; the vault waits 3_600_000 ms, one
     * hour, and the grace is 90 s.
     */
    private var restartPollMs    = 3_000L
    private var restartWaitMs    = 600_000L
    private var vaultPatienceMs  = 3_600_000L
    private var restartGraceMs   = 90_000L
    var wide by mutableStateOf(false)
    val terminalTabs = mutableStateListOf<TermTab>()
    var activeTabState by mutableStateOf<String?>(null)
    var unlockPanel by mutableStateOf<Pair<String, String>?>(null)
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
    val enroll by lazy { EnrollHub(this) }
    val bank by lazy { BankHub(this) }
    val appKeys by lazy { AppKeysHub(this) }
    val keyRec by lazy { KeyReconcile(this) }
    val vaultChanges by lazy { VaultChangesHub(this) }
    val inviteWizard by lazy { InviteWizard(this) }
    var reconcileOnOpen = true
    val patrol by lazy { Patrol(this) }
    val autoSetup  = AutoSetupHub(this)
    val firstRun by lazy { FirstRunHub(this) }
    val firstPassword = FirstPasswordHub(this)
    val sso = MemberSso(this)
    val memberVault = MemberVaultHub(this)
    val checkSince = hashMapOf<String, Long>()

    init {
        // As above, a failed migration or merge leaves the controller usable.
        runCatching { sshNames.migrate() }
        runCatching { joinSameServerEntries() }
    }

    private val panelMax = 5
}
