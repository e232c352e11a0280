package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.PartnerApp
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.RateLimit
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.Snap
import org.zalvotix.admin.status.SshMode

/** The glue between the screens and the platform — holds state, calls the cores. */
class Controller(private val p: Platform) {
  /**
   * SupervisorJob keeps one failing child from cancelling the others in this scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  private var afterRefresh: (() -> Unit)? = null
  private var bringToFront: (() -> Unit)? = null
  private var busy = false
  @Volatile private var gating = false
  private var lastReconnectTick = 0L
  private var noticeJob: Job? = null
  internal var pendingSecret: CharArray? = null
  private var pollJob: Job? = null
  private var retryAfterUnlock: (() -> Unit)? = null
  private var retryAfterUnlockAt = 0L
  private var tabsRestored = false
  private var unlockJob: Job? = null
  private var vaultWasOpening = false
  private var vpnAnswered = false
  private var vpnPending: (() -> Unit)? = null
  @Volatile private var wakeChecks = false

  val servers = mutableStateListOf<Server>()
  val accounts = mutableStateListOf<ProviderAccount>()
  private var demo = false
  var settingsState by mutableStateOf(SettingsData())
  var introStage by mutableStateOf(0)
  var resumed by mutableStateOf<Resumed?>(null)
  var vaultOpenedOnce by mutableStateOf(false)
  var vpnSkipBox by mutableStateOf(false)
  var vpnAsk by mutableStateOf(false)
  /**
   * The partner list is loaded once, when the controller is built.
   */
  var partnerList: List<PartnerApp> = PartnerApps.load()
  var vaultPartner: PartnerApp? = null
  /**
   * This is a plain HashMap, not Compose state, so writes here do not trigger recomposition.
   */
  val joinedAt = HashMap<String, Long>()

  val joinBusyAt = HashMap<String, Long>()
  var screen by mutableStateOf<Screen>(Screen.Connect)
  var opened by mutableStateOf("")
  var sectionState by mutableStateOf<String?>(null)
  var extTabState by mutableStateOf<String?>(null)
  var sectionSheet by mutableStateOf(false)
  var selected by mutableStateOf<Int?>(null)
  var search by mutableStateOf("")
  var searchOpen by mutableStateOf(false)
  var notice by mutableStateOf<String?>(null)

  var refreshing by mutableStateOf(false)
  val reach = mutableStateMapOf<String, Reach>()
  val unreachableSince = HashMap<String, Long>()
  var hosts by mutableStateOf<List<HostKey>>(emptyList())
  val checkResults = mutableStateMapOf<String, String>()
  var checking by mutableStateOf<String?>(null)
  val ssh = SshAccess(p)

  /**
   * safety and companyKeys must stay declared above every hub that takes them, because
   * initialisers run top to bottom and a later property would still be null here.
   */
  private val safety = SafetyHub(p, ssh.public)
  private val companyKeys = CompanyKeys(p, ssh.public, safety)

  /**
   * Although lazy, this is created during construction, because vaultFacts below reads
   * namecheapVia eagerly as a constructor argument.
   */
  private val namecheapVia by lazy { NamecheapHub(p, companyKeys) }
  private var secretsSeenResume = 0

  private var vaultLookedAt = 0L
  private var vaultSeen: SecretsStatus? = null
  var secretsRev by mutableStateOf(0)

  val vaultFacts = VaultFacts(
    p,
    namecheap = namecheapVia,
    rev = { secretsRev },
    affected = { id ->
      servers.indices.filter {
        // An account affects a server if it is either the server's hosting provider or its DNS
        // provider.
        servers[it].provider == id || servers[it].dnsProvider == id
      }
    },
    consume = { id -> servers.indexOfFirst { it.provider == id } },
    putFacts = { i, f ->
      i?.let {
        val cfg = servers[it]
        // The element is replaced rather than mutated so the state list notifies its readers. An
        // empty provider keeps the old one, while dnsProvider is always overwritten, even with an
        // empty value.
        servers[it] = cfg.copy(
          provider = f.provider.ifEmpty { cfg.provider },
          dnsProvider = f.dnsProvider,
          facts = f
        )
      }
    },
    checkVpn = { p.vpnAllowed() },
    punch = { p -> ssh.til[p.host] = p.address },
    killRestart = { p -> ssh.killHost(p.host) },
    onChange = { vpnAsk = p.vpnAllowed() == false }
  )

  /**
   * names re-reads servers on every call, so it always sees the current list.
   */
  private val privateNet by lazy { PrivateNetworkHub(p, safety, companyKeys, names = { servers.map { it.name } }) }
  private val selfHeal = SelfHealHub(p.architecture)

  private val ovh = OvhHub(p, safety)

  private val hetznerKey = HetznerKeyHub(p, safety)

  private val contabo = ContaboHub(p, safety)

  private val njalla = NjallaHub(p, safety)

  private val hetzner = HetznerHub(p, safety)

  private val upcloud = UpCloudHub(p, safety)

  private val alphavps = AlphaVpsHub(p, safety)

  private val wizard = Wizard(ovh, omvRepo = "org/zalvotix/omv", linuxRepo = "org/zalvotix/lbyl")
  private val installer = Installer(p, wizard)
  val providers = ProviderHub(wizard::freeServers, remove = wizard::removeServer)
  val checklist = Checklist(companyKeys.latestId)
  val pair = PairHub(namecheapVia)
  /**
   * wizard.installerKeys is set only as a side effect of the first read of access, so the wizard
   * has no installer keys until something touches access.
   */
  val access by lazy {
    RemoteAccess(
      p,
      companyKeys,
      hubForHttp = { namecheapVia }
    ).also { wizard.installerKeys = it::installerKeys }
  }

  val dnsZone by lazy {
    DnsZoneHub(
      p,
      namecheap = namecheapVia,
      record = access::recordViaNamecheap
    )
  }

  val diskUnlock = DiskUnlockHub(p, ssh.public)

  val keyHealth = KeyHealthHub(p, ssh.public)

  val vaultCopy by lazy { VaultCopyHub(p, safety, companyKeys) }

  val appLoginDoor by lazy { AppLoginDoorHub(p, ssh) }

  val removal by lazy { RemovalHub(p, null, dnsZone::delete, ssh::openSsh, ssh::test, namecheapVia::listRecords, namecheapVia::removeRecord) }
  val autoUnlocking = HashSet<String>()

  var incoming by mutableStateOf(Incoming())
  val devices = DevicesHub(p, privateNet)

  val safe get() = vaultState.value == VaultState.Unlocked
  val ext = ExtHub("extensions", p, onFlag = { safe }, onState = ev@{
    if (it.id == "self-heal") {
      // An error removes self-heal from expIds before the on/off check, so it is dropped even
      // while switched on.
      if (it.lastError.isNotBlank()) {
        expIds -= "self-heal"; return@ev
      }
      // Switching off returns without touching expIds; only the error path above removes the id.
      if (!it.on) return@ev
      expIds += "self-heal"
      applySelfHeal(it, "")
    }
  })

  val costs = CostsHub(p, safety)
  val setup = ServerSetup(p)
  val keys = ManagedKeys(p, setup.publicLines)
  /**
   * This uses its own ServerSetup instance but shares setup.publicLines, and fetchBox still goes
   * through the shared setup.
   */
  private val recover =
    RecoveryHub(p, ServerSetup(p), setup.publicLines, fetchBox = { cfg -> suspend { setup.fetchBox(cfg) } })
  private val recovery = ServerRecoveryHub(p, wizard, providers, setup.publicLines)
  val backIn = GetBackInHub(p, recovery, setup, keys, wizard, ovh, providers.hetz, exports = {
    VaultExport(
      replacementOf = vaultFacts.replacementOf,
      emptyFacts = vaultFacts.emptyFacts
    ).of(it)
  })
  val appsGaveUp = mutableStateMapOf<String, Boolean>()
  val adopt = AdoptHub(
    p, ssh, dnsZone = { zone },
    ovhTakeover = vaultFacts.ovhTakeover(ovh),
    endpointIp = vaultFacts.endpointIp
  )
  /**
   * Nothing is synced while domains.json is null.
   */
  val domains = DomainsHub(p, onUpdate = {

    domains.json?.let { js -> syncProjectList(domainsList(js)) }
  })
  var quickDialog by mutableStateOf<Pair<ServerConfig, Int>?>(null)
  var restartPanel by mutableStateOf<RestartPanel?>(null)
  private val expectedOffline = HashSet<String>()
  private var restartPollMs = 6_000L

  /**
   * 5 × 60 000 ms = 300 000 ms, which is five minutes.
   */
  private var restartWaitMs = 5 * 60_000L

  private var vaultPatienceMs = 90_000L

  private var restartGraceMs = 5L * 60_000

  private var wide by mutableStateOf(false)

  private val terminalTabs = mutableStateListOf<TermTab>()
  private var activeTabState by mutableStateOf<String?>(null)
  var unlockPanel by mutableStateOf<UnlockPanel?>(null)
  private var unlockPollMs = 15_000L
  private var unlockWaitMs = 10 * 60_000L

  /**
   * 2 × 60 000 ms = 120 000 ms, which is two minutes.
   */
  private var unlockNextDiskMs = 2 * 60_000L

  val status = mutableStateMapOf<String, ServerStatus>()
  val sshMode = mutableStateMapOf<String, SshMode>()

  val hostKeyChanged = mutableStateMapOf<String, Boolean>()

  val cpuHistory = mutableStateMapOf<String, List<CpuSample>>()
  private val sshNote = mutableStateMapOf<String, String>()

  private val keyWaitsVault = mutableStateMapOf<String, Boolean>()
  private val keyBusy = mutableStateMapOf<String, Boolean>()

  val gates = HashMap<String, PollGate>()
  val snaps = HashMap<String, Snap>()

  private val lastFull = HashMap<String, Long>()

  private val limiter = RateLimit()
  private var retryDelayMs = 0L
  private val sshAddressLogged = HashMap<String, String>()

  private val enroll by lazy { EnrollHub(p, safety, namecheapVia, access, ::safe) }

  private val bank by lazy { FallbackBankHub(p, safety) { JsSpace.current?.vault } }
  private val appKeys by lazy { AppKeysHub(p, ssh, appLoginDoor) { JsSpace.current?.vault } }
  private val keyRec by lazy { KeyRecoveryHub(p, ssh, keys, setup, appKeys) { JsSpace.current?.vault } }
  private val vaultChanges by lazy { VaultChangesHub(p, hub = enroll, bank = bank) }
  private val inviteWizard by
    lazy { InviteWizardHub(p, vaultChanges, onSecrets = { secretsRev++ }) }
  private var reconcileOnOpen = false
  private val patrol by lazy { VaultPatrolHub(p, bank, vaultChanges, vaultFacts) }
  val autoSetup = AutoSetupHub(p, wizard, providers, setup, {
    (JsSpace.current?.vault?.privateFootprint()
      ?: emptyList()) + JsSpace.tailnetRanges(privateAddrs)
  })

  private val firstRun by lazy {
    FirstRunHub(
      p,
      ssh,
      dnsZone,
      bank = { JsSpace.current?.vault },
      afterSetup = { DnsWorker(indexes = { servers.indices.toList() }).pass(it) },
      onService = access::openService
    )
  }
  private val firstPassword = FirstPasswordHub(p, setup, access::installerKeys)

  private val sso = MemberSso(p, safety)
  val memberVault = MemberVaultHub(safety, access::installerKeys)

  private val checkSince = HashMap<String, Long>()

  private val dnsWanted by lazy { DnsWanted(ssh, dnsZone::set) { servers } }
  private val notices by lazy { Notices({ servers }, { adminLabel } , dnsWanted, status, reach) }
  private val activity by lazy { Activity({ servers }, status, statusGaps()) }
  private val serverMove by lazy { ServerMove(p) { servers } }
  private val disk by lazy { DiskSpace(status = { status }, apps = { apps }) }
  private val tidy by lazy { Tidy(apps = { apps }) }
  private val diskGrow by lazy { DiskGrow(resize = access::diskResize, install = installer::installTo, units = { p.image?.units }) }
  private val hostCheck by lazy { HostCheck(status = { status }, reach = reach, discover = discover) }
  private val vaultMove by lazy { VaultMove(hub = enroll, remove = removal::remove) }
  private val vaultJoin by lazy { VaultServerJoin(hub = enroll, store = bank) }
  private val companies by lazy { CompanyList(invite = inviteWizard::start) }
  private val netOwners by lazy { NetOwners() }
  var versionsFor by mutableStateOf(-1)
  var keysReveal by mutableStateOf<SshFix?>(null)
  private val networks by lazy { NetworkList({ servers }, companies::companyKeys) }
  private val partners by lazy { PartnerList(partnerList, vaultPartner, onChange = { vaultPartner = it }) }
  private val pcImport by lazy {
    PcImport(
      drop = { removal.remove(it, RemovalHub.Providers(
        create = {
          wizard.removeServer(it)
          false
        },
        ovh = {
          ovh.local -= it
          ovh.onChange?.invoke()
        },
        hetzner = {
          hetzner.local -= it
          hetzner.onChange?.invoke()
        },
        namecheap = {},
        keys = {}
      )) }
    )
  }
  private val sshNames by lazy { SshNames({ servers }, { provIdx(it) }) }
  private val users by lazy { Users({ selectedOrNull() }, ssh::send) }
  private val sudo by lazy { Sudo({ selectedOrNull() }, ssh::send) }
  private val caps by lazy { Caps({ selectedOrNull() }, ssh::send) }
  private val health by lazy { Health(status = { status }) }
  var dashEditing by mutableStateOf(false)
  private val peopleHub by lazy { PeopleHub(status = { status }, selected = { selectedOrNull() }, send = ssh::send) }
  /**
   * The second lambda is true when safety is not Active, when the host is in Managed mode, or
   * while it still carries an SSH penalty.
   */
  private val sshRefresh by lazy { SshRefresh({ selectedOrNull() }, {
    (safety.status !is SafetyStatus.Active) || (ssh.mode[it] == SshMode.Managed) || (sshPenalty(it) > 0)
  }, ssh::run, ssh::filterCallers) { n ->
    sshAddressLogged[n]?.let { addr ->
      ssh.clearBackoff(n)
      // The backoff is cleared before the logged address is pinned again. Hosts with no logged
      // address are left untouched.
      ssh.til[n] = addr
    }
  } }
  private val keyRefresh by lazy { KeyRefresh({ selectedOrNull() }, ssh, bank, appKeys) }
  private val blocks by lazy { BlocksForServer(apps = { servers.mapNotNull { it.project } }) }
  /**
   * The explicit type is required because the stamp lambda refers to updateAll inside its own
   * initialiser. The lambda only runs after initialisation.
   */
  private val updateAll: UpdateAll by lazy { UpdateAll(updateable = { blocks.onSelected() }, command = { it.command() }, stamp = { updateAll.at(it) }) }
  private val weekly by lazy { WeeklyUpdates({ safe }, updateAll = updateAll) }

  private val apps by lazy {
    // With nothing selected the index becomes -1, getOrNull gives null, and exists is false. A
    // stale index past the end is also false.
    Apps(exists = { servers.getOrNull(selected ?: -1) != null }, live = { selectedOrNull()?.let(status::get) })
  }
  private val security by lazy { Security({ selectedOrNull() }, ssh::run) }
  val revoke by lazy { KeyRevocation(p, ssh) }

  /**
   * restoreLive is false when no status is known, and true when status lists no apps at all,
   * because all() on an empty list is true.
   */
  private val backupServers by lazy {
    // Names are lowercased first. Names without "backup" get null. Names that also hold a whole
    // word like "h2" or "hr14" get the zone, so "Backup-HR3" gets c.zone and "backup-main" gets
    // "".
    BackupServers(servers = { servers }, tag = { c ->
      val n = c.name.lowercase()
      if ("backup" !in n) null
      else if (Regex("""\b(h|hr)\d+\b""").containsMatchIn(n)) c.zone else ""
    }, restoreLive = { srv ->
      status[srv.key]?.apps?.all { it.subdomains.isNotEmpty() && it.down.isNullOrBlank() }
        ?: false
    })
  }
  val deviceKeys = DeviceKeyHub(p)

  val backupPanel by lazy {
    BackupPanel({ servers }, ::keysReveal, { safety.status is SafetyStatus.Active }) { hostKeyChanged[it.key] == true }
  }
  val storageBoxes by lazy { BackupStorage() }
  val hzBackups by lazy { HetznerBackupHub(p, safety) { hetzner.token } }

  val backupLink by lazy {
    BackupLinkHub(
      status = status, sshBusy = keyBusy, canCheck = { it.paused != true }
    )
  }
  val mailRelay by lazy { MailRelayStatus(ssh.run) { JsSpace.current?.vault?.getSecret(SmtpHub.TOKEN_K) } }
  private val backupSetup by lazy { BackupSetupReadiness() }
  val backupKeys by lazy { BackupKeysHub(p) { name -> providers.creds { it.eq(name, true) } } }
  val serverRestore by lazy {
    ServerRestoreHub(
      status = { status[it] }, discover = ::discover,
      backedUpServers = { servers },
      openTerminal = { srv, note ->
        openKeyed("Database-backup manual for ${srv.name}", srv.key,
          Screen.Detail, "ProviderTerminal/${srv.name}") { term ->
          term("Set the fix up by hand — the steps, with the real values plugged in:",
            ServerRestoreHub.manualFor(srv, note))
        }
      }
    )
  }
  val backupLinks by lazy { BackupLinksHub(p, safety) { status } }
  val tools by lazy { ServerTools(status = { status }, pick = { selected }, open = { screen = it }) }
  val backupAccess by lazy { BackupAccessHub(p, ssh) { JsSpace.current?.vault } }
  val relay by lazy { BackupRelay(ssh::run, { backupAccess }) }

  val offsite by lazy { OffsitePull(p, backupKeys, serverRestore, box = fetchBox) }

  val connect by lazy { PrivateConnect(p, privateNet, vaultFacts.netVault, pinAddress = vaultFacts.pinAddress) }
  val backupNet by lazy { BackupNet(p, privateNet, connect, ::endpointIp) }
  private val sshVpn by lazy {
    SshVpn(
      p,
      rangesByNet = { onNet -> netRanges(onNet) },
      endpoint = ::endpointIp,
      dnsWrites = ::managedDomains,
      openHubs = {
        buildList {
          add(enroll)
          add(bank)
        }
      },
      endpointOf = { net -> safety.vaultOf(net)?.let(vaultFacts.endpointIp) }
    )
  }
  private val rangeClash by lazy {
    RangeClash(
      p,
      rangesByNet = { onNet -> netRanges(onNet) },
      tunnelledNets = { privateNet.list().filter(PrivateNetHub::beingTunnelled).map { it.id } },
      skipped = { n -> payload.lastOrNull { it.net == n }?.reason ?: "" }
    )
  }
  var hiddenRoles by mutableStateOf<List<String>>(emptyList())
  var chipsLimitReached by mutableStateOf(false)
  /**
   * 15 000 ms = 15 seconds, the same span as PROBE_LIMIT_MS and WAKE_GAP_MS.
   */
  private val CHIPS_LIMIT_MS = 15000L

  private val redo = HashMap<String, Redo>()
  private var reconnectBaseMs = 0L
  private var reconnectJob: Job? = null

  private val fullPending = HashSet<String>()

  private val looksRunning = AtomicInteger(0)

  val lookSeq = ConcurrentHashMap<String, Int>()
  val starting = mutableStateMapOf<String, Boolean>()

  private var vpnAllowedAt = 0
  private var vpnAllowedWas = false
  private var wakeCheckMs = 0L

  private val keyLoadAt = HashMap<String, Long>()
  private val factSig = HashMap<String, String>()

  private val factRuns = mutableStateMapOf<String, Int>()

  private val lastGoodAt = mutableStateMapOf<String, Long>()
  private var lockedStartSkipped by mutableStateOf(false)

  private var vaultEverOpen by mutableStateOf(false)

  private val sshErrorLogged = HashMap<String, String>()

  private val sshPausedUntil = HashMap<String, Long>()

  private val sshRetryPending = hashSetOf<String>()

  private val deviceTried = HashSet<String>()

  private val systemJobs = mutableStateMapOf<String, String>()
  private var guideReturn: Screen? = null

  private val returns = ArrayList<Ret>()
  private class Ret(val from: Spot, val to: Spot)

  var settingsVisits by mutableStateOf(0)

  var unlockManualFor by mutableStateOf<String?>(null)
  private val unlockVaultAsked = HashSet<String>()

  private var unlockKeyPollMs = 4_000L

  private var unlockKeyPatienceMs = 90_000L

  private var unlockKeyGraceMs = 5 * 60_000L
  var newTabAsk by mutableStateOf<Pair<String, String>?>(null)

  var certAsk by mutableStateOf<String?>(null)

  var webPage by mutableStateOf<String?>(null)

  val panels = mutableStateListOf<TermTab>()

  val spares = mutableStateMapOf<String, TermTab>()

  private var spareDelayMs = 5 * 60_000L
  private val panelMax = 2
  private val panelUsed = mutableMapOf<String, Long>()

  val pages = mutableStateListOf<TermTab>()

  private val pageMax = 6

  var termPage by mutableStateOf(0)

  private val phoneTabs = mutableStateListOf<TermTab>()

  private val settingsLock = Any()

  companion object {
    const val BUSY_DONE = "LIBREADMIN_BUSY_DONE"
    // 1 800 000 ms = 30 minutes.
    const val FULL_EVERY_MS = 1800000L
    // 180 000 ms = 3 minutes.
    const val JOIN_SETTLE_MS = 180000L
    const val PROBE_LIMIT_MS = 15000L
    const val RECONNECT_CAP_MS = 30000L
    const val SSH_PENALTY_MS = 25000L
    const val WAKE_GAP_MS = 15000L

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
