package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.api.EditionDefaults
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.Incoming
import org.zalvotix.admin.oneapp.IncomingLink
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.web.WebMatch
import java.io.IOException

class Controller {
  private val p: Platform
  private val servers: SnapshotStateList<Server>
  private val accounts: SnapshotStateList<ProviderAccount>
  private val sshAddressLogged: HashMap<String, String>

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

  var secretsRev by mutableStateOf(0)

  val vaultFacts: VaultFacts

  /** Reads a secret's presence again when the vault facts call for it. */
  internal fun refreshVaultFact(kind: SecretKind, id: String) {
    // Only a LibreVault store can report a secret as unsure; any other store, or a missing one,
    // counts as sure.
    val unsure = (p.serverSecrets as? LibreVaultSecrets)?.isUnsure(kind, id) == true
    if (!vaultFacts.shouldRead(kind, id, unsure)) return
    // The result is not used here; the read happens only to refresh the secret's presence.
    quietly { secrets.has(kind, id) }
  }

  val privateNet: PrivateNet by lazy { PrivateNet(this) }

  val selfHeal: SelfHealHub
  val ovh: OvhHub
  val hetznerKey: HetznerKeyHub
  val contabo: ContaboHub
  val njalla: NjallaHub
  val hetzner: HetznerHub
  val upcloud: UpCloudHub
  val alphavps: AlphaVpsHub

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

  val wizard: Wizard
  val installer: Installer
  val providers: ProviderHub
  val checklist: Checklist
  val pair: PairHub

  val access: AccessHub by lazy { AccessHub(this) }
  val dnsZone: DnsZoneHub by lazy { DnsZoneHub(this) }

  val diskUnlock: DiskUnlockHub
  val keyHealth: KeyHealthHub

  val vaultCopy: VaultCopyHub by lazy { VaultCopyHub(this) }
  val appLoginDoor: AppLoginDoor by lazy { AppLoginDoor(this) }
  val removal: ServerRemovalHub by lazy { ServerRemovalHub(this) }

  var incoming by mutableStateOf<Incoming?>(null)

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

  val devices: DevicesHub
  val ext: ExtHub
  val safety: SafetyHub
  val costs: CostsHub
  val setup: ServerSetup
  val keys: ManagedKeys
  val recover: RecoveryHub
  val recovery: ServerRecoveryHub
  val backIn: GetBackInHub
  val appsGaveUp: SnapshotStateMap<String, Boolean>
  val adopt: AdoptHub
  val domains: DomainsHub

  var quickDialog by mutableStateOf<QuickDialog?>(null)

  var restartPanel by mutableStateOf<RestartPanel?>(null)

  var restartPollMs: Long
  var restartWaitMs: Long
  var vaultPatienceMs: Long
  var restartGraceMs: Long

  var wide by mutableStateOf(false)

  val terminalTabs: SnapshotStateList<TermTab>

  private var activeTabState by mutableStateOf<String?>(null)

  /** Choosing a tab leaves the terminal page. */
  var activeTab: String?
    get() = activeTabState
    set(v) {
      activeTabState = v
      // Setting the tab to null leaves the terminal page as it is.
      if (v != null) {
        setTermPage(null)
      }
    }

  var unlockPanel by mutableStateOf<UnlockPanel?>(null)

  var unlockPollMs: Long
  var unlockWaitMs: Long
  var unlockNextDiskMs: Long

  val status: SnapshotStateMap<String, ServerStatus>
  val sshMode: SnapshotStateMap<String, SshMode>
  val hostKeyChanged: SnapshotStateMap<String, Boolean>
  val cpuHistory: SnapshotStateMap<String, List<CpuSample>>
  val sshNote: SnapshotStateMap<String, String>
  val keyWaitsVault: SnapshotStateMap<String, Boolean>

  /** Whether the server's key sign-in is locked and waiting on the vault. */
  fun signInWaitsVault(id: String): Boolean =
    sshMode[id] == SshMode.KEY_LOCKED && keyWaitsVault[id] == true

  /** Whether the server's SSH note is a can't-reach one. */
  fun sshNoteIsReach(id: String) = sshNote[id]?.startsWith("Can't reach") == true

  val keyBusy: SnapshotStateMap<String, Boolean>

  internal val gates: HashMap<String, PollGate>

  var retryDelayMs: Long

  var bringToFront: () -> Unit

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
}
