package org.zalvotix.admin.model

import kotlinx.serialization.Serializable
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.bank.ServerKeyFacts
import org.zalvotix.admin.costs.CostEntry
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.health.PlainBaseline
import org.zalvotix.admin.vpn.VpnDevice

/** Remembered UI preferences and application state. */
@Serializable
class Settings(
    /** Show the dashboard window when the admin app starts. */
    private val dashboardAtStart: Boolean = false,
    /** The first-run question about the dashboard has been answered. */
    private val dashboardStartAsked: Boolean = false,
    /** Which page the dashboard should open on (a Page name). */
    private val startDashboard: String? = null,
    /** Set the vault up automatically. */
    private val vaultAutoSetup: Boolean = true,
    /** Server names whose detail page is open. */
    private val detailsOpen: List<String> = emptyList(),
    /** Local disks the welcome-wizard offer has been snoozed for: target to epoch-millis. */
    private val diskPromptLater: Map<String, Long> = emptyMap(),
    /** Preferred terminal emulator by app name. */
    private val terminal: String = "",
    /** Preferred browser by app name. */
    private val browser: String = "",
    /** Terminal / console as an app to open, by package name. */
    private val terminalIn: String = "",
    private val consoleIn: String = "",
    /** Help and web pages: app, or the BROWSER sentinel. */
    private val helpIn: String = "",
    private val webIn: String = "",
    /** What the private-key SSH buttons open: "", OPENCONNECT, or an app's package. */
    private val sshAgent: String = "",
    /** The first-run welcome has been completed. */
    private val firstRunDone: Boolean = false,
    /** The look: a preset name and an optional accent as "#RRGGBB". */
    private val themePreset: String = ThemePreset.FAT.name,
    private val themeAccent: String? = null,
    /** The background texture: BgPattern name, default NONE (off). */
    private val background: String = BgPattern.NONE.name,
    /** Hold the background colour still instead of sweeping it. */
    private val calmBackground: Boolean = false,
    /** Briefly sweep the colours over the texture once the portal is loaded. */
    private val startupAnimation: Boolean = true,
    /** The background was picked on purpose. */
    private val portalChosen: Boolean = false,
    private val portalShow: Boolean = false,
    /** The portal's colour source: a PortalMode's name. */
    private val portalColors: String = PortalMode.RANDOM.name,
    /** Its first fixed colour, as "#RRGGBB", or null. */
    private val portalColor1: String? = null,
    /** Its second fixed colour, as "#RRGGBB", or null. */
    private val portalColor2: String? = null,
    /** Its fixed-colour blend curve: a BgBlend's name, default CUBE. */
    private val portalBlend: String = BgBlend.CUBE.name,
    /** Its speed: a multiplier on the drift period (1 is the pick as made);
     * above 1 slows it, below 1 speeds it. */
    private val portalSpeed: Float = 1f,
    /** The intro has been shown. */
    private val introDone: Boolean = false,
    /** Declined the offer to install the ZalvoTix VPN app. */
    private val libreVpnSkipped: Boolean = false,
    /** The user's last server, open by default on the launcher (server name). */
    private val lastServer: String? = null,
    /** Per-server colour sources, as JSON. */
    private val serverColours: String = "{}",
    /** The dashboard's Recent list: what was opened, from where, and which account (newest first). */
    private val recent: List<RecentOpen> = emptyList(),
    /** UI text scale; 1 is the default. */
    private val uiScale: Float = 1f,
    /** Point the Namecheap connection at the API sandbox instead of live. */
    private val namecheapSandbox: Boolean = false,
    /** Show preview provider pages; OFF hides them. */
    private val previewProviders: Boolean = true,
    /** The inspect/data pages are in the sidebar; OFF hides them. */
    private val inspectPages: Boolean = true,
    /** The answers the user has typed while setting up. */
    private val setupDraft: SetupDraft? = SetupDraft(),
    /** The requirements behind each domain. */
    private val domainPlans: List<DomainPlan> = emptyList(),
    /** Run live status checks (HTTPS reachable, SSH reachable). */
    private val statusChecks: Boolean = false,
    /** Minutes between automatic background re-checks, 0 means off. */
    private val statusInterval: Int = 60,
    /** Notifications for block health problems. */
    private val notifications: Boolean = false,
    /** Alert kinds switched off. */
    private val notifyOff: List<String> = emptyList(),
    /** Banners on editors the user has switched off, by kind. */
    private val linkBannerOff: List<String> = emptyList(),
    /** How to manage this Namecheap account. */
    private val namecheapVia: String? = null,
    /** The dashboard order: each block's stable id, in the order shown. */
    private val dashOrder: List<String> = emptyList(),
    /** The columns the dashboard's cards run in (a block's stable code to its width). */
    private val dashCols: Map<String, Int> = emptyMap(),
    /** Which view each switchable dashboard card shows (a card's view id to a
     * DashViewMode name). */
    private val dashViews: Map<String, String> = emptyMap(),
    /** Servers the user has unlinked from their hosting. */
    private val hostingUnlinked: List<String> = emptyList(),
    /** Servers the user chose to leave alone. */
    private val leftAlone: List<String> = emptyList(),
    /** The version of the provider terms the user has read and accepted. */
    private val termsAccepted: Int = 0,
    /** Server-detail sections that are expanded. */
    private val healthOpen: List<String> = emptyList(),
    private val securityOpen: List<String> = emptyList(),
    /** Cloud accounts under the Billing page (provider record ids). */
    private val providerIds: List<String> = emptyList(),
    // ── Domain control ───────────────────────────────────────────────────────
    // Domains the company controls, and its own DNS record sets per domain.
    private val domains: List<ManagedDomain> = emptyList(),
    private val dnsOwn: Map<String, List<RRset>> = emptyMap(),
    // ── Domain purchasing ────────────────────────────────────────────────────
    // Domain orders tracked by the app.
    private val domainOrders: List<DomainOrder> = emptyList(),
    // ── Resizes ──────────────────────────────────────────────────────────────
    // Server-resize orders.
    private val resizeOrders: List<ResizeOrder> = emptyList(),
    // ── Company tracking ─────────────────────────────────────────────────────
    // User-editable labels keyed by a stable provider-record id.
    private val providerLabels: Map<String, String> = emptyMap(),
    private val companyTwoStep: List<String> = emptyList(),
    // Section menu choices: sections the user skipped for now, and each
    // multi-option step's saved sections-or-questions answer by step code.
    private val setupSkipped: List<String> = emptyList(),
    private val stepModes: Map<String, String> = emptyMap(),
    private val stepChoices: Map<String, String> = emptyMap(),
    /** How the dashboard clusters its cards: "" (by kind), a provider company id, or group-my-own. */
    private val groupBy: String = "",
    /** The path wizard's resume point, null outside it. */
    private val wizardResume: WizardResume? = null,
    /** Routing suggestions offered and declined. */
    private val mailLinks: List<String> = emptyList(),
    /** Prompt snoozes: prompt key to epoch-millis. */
    private val offerSnoozed: Map<String, Long> = emptyMap(),
    // ── VPN peers ────────────────────────────────────────────────────────────
    // The reported WireGuard peers per server host.
    private val vpnPeers: Map<String, List<VpnPeer>> = emptyMap(),
    // ── Costs ────────────────────────────────────────────────────────────────
    // Cost entries.
    private val costs: List<CostEntry> = emptyList(),
    // ── Key rotation cadence ─────────────────────────────────────────────────
    // How often, in days, keys are checked for age.
    private val keyRefreshDays: Int = 7,
    // ── Cost findings ────────────────────────────────────────────────────────
    // Cost findings already surfaced, so each notifies once.
    private val costReminded: List<String> = emptyList(),
    // ── VPN devices ──────────────────────────────────────────────────────────
    // This device's VPN identities.
    private val vpnDevices: List<VpnDevice> = emptyList(),
    // Cleanups that did not complete; this list drives the retry.
    private val pendingCleanups: List<PendingCleanup> = emptyList(),
    private val vaultForgetPending: List<String> = emptyList(),
    // ── Domain-provider affiliation ──────────────────────────────────────────
    // Which company manages each domain, as set by the user.
    private val domainServers: Map<String, String> = emptyMap(),
    /** Managed domains whose nameservers are only a guess. */
    private val domainGuessed: Set<String> = emptySet(),
    private val domainPurpose: Map<String, String> = emptyMap(),
    /** Accepted store items. */
    private val acceptedItems: List<String> = emptyList(),
    private val enrolled: List<EnrolledDevice> = emptyList(),
    private val keys: List<KeyRecord> = emptyList(),
    private val keyFacts: Map<String, ServerKeyFacts> = emptyMap(),
    private val vpnLog: List<String> = emptyList(),
    private val keyHistory: List<KeyHistory> = emptyList(),
    private val accountLog: List<String> = emptyList(),
    private val noticeClears: Map<String, List<String>> = emptyMap(), // host -> droppable notice prefixes
    private val pauseUntil: Long = 0,
    private val pauseHeld: Int = 0,
    private val pauseServer: String? = null,
    private val alertsOff: List<String> = emptyList(), // refusal alert kinds switched off
    private val localNotices: List<LocalNotice> = emptyList(),
    private val uptime: Map<String, List<UptimeDay>> = emptyMap(),
    private val weekly: WeeklyState = WeeklyState(),
    private val securitySeen: Map<String, List<String>> = emptyMap(), // host -> expected-posture user labels applied
    private val healthDown: Map<String, List<String>> = emptyMap(), // host -> service kinds confirmed down
    private val healthEpisodes: Map<String, List<String>> = emptyMap(), // host -> kinds incident-logged
    private val plainBaselines: Map<String, PlainBaseline> = emptyMap(),
    private val manualBlocks: List<ManualBlock> = emptyList(),
    private val bsSeen: Map<String, List<String>> = emptyMap(), // host -> blocklists-applied user labels
    private val vpnUpLast: List<String> = emptyList(), // hosts last seen with a live VPN
    private val sshPrivateLast: List<String> = emptyList(), // hosts last seen with private-only SSH
    private val webStrip: Boolean = true, // dashboard web panes show the ZalvoTix identity strip
    private val appFirstSeen: Map<String, Long> = emptyMap(), // package to epoch millis
    /** Servers already auto-noted as near full. */
    private val diskAutoNoted: List<String> = emptyList(),
    /** The scope version the wizard has already acted on. */
    private val scopeVersion: Int = 0,
    /** Migration orders, one per server being moved off its location. */
    private val serverMoves: List<ServerMove> = emptyList(),
    /** Restore orders to re-adopt a backup onto a server. */
    private val serverRestores: List<ServerRestore> = emptyList(),
    /** Process visibility overrides for maintenance displays. */
    private val processes: List<ProcessSave> = emptyList(),
)
