package org.zalvotix.admin.model

import kotlinx.serialization.Serializable
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.bank.ServerKeyFacts
import org.zalvotix.admin.costs.CostEntry
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.health.PlainBaseline
import org.zalvotix.admin.vpn.VpnDevice

// Stored preferences and app state; every property has a default so older files still load.
@Serializable
data class Settings(
    val dashboardAtStart: Boolean = false,
    val dashboardStartAsked: Boolean = false,
    val startDashboard: String? = null,    // null = not chosen yet
    val vaultAutoSetup: Boolean = true,
    val detailsOpen: List<String> = emptyList(),         // key kinds whose detail is expanded
    val diskPromptLater: Map<String, Long> = emptyMap(), // server → time to ask again
    val terminal: String = "auto",          // in-app terminal kind
    val browser: String = "auto",           // in-app browser kind
    val terminalIn: String = "tabs",        // where terminals open
    val consoleIn: String = "tabs",         // where the console opens
    val helpIn: String = "browser",         // where help pages open
    val webIn: String = "tabs",             // where web consoles open
    val sshAgent: String = "system",        // SSH agent to use
    val firstRunDone: Boolean = false,
    val themePreset: String = "night-glass",  // shipped look
    val themeAccent: String? = null,          // accent colour picked by the user; null = the preset's own
    val background: String = "none",           // backdrop id
    val calmBackground: Boolean = false,
    val startupAnimation: Boolean = true,
    val portalChosen: Boolean = false,
    val portalShow: Boolean = true,
    val portalColors: String = "theme",
    val portalColor1: String? = null,
    val portalColor2: String? = null,
    val portalBlend: String = "",              // empty = the default blend
    val portalSpeed: Float = 3f,
    val introDone: Boolean = false,
    val libreVpnSkipped: Boolean = false,
    val lastServer: String? = null,        // the server chosen last time
    val serverColours: String = "server",     // server list colour mode
    val recent: List<RecentOpen> = emptyList(),
    val uiScale: Float = 1.0f,            // global scale of the whole UI
    val namecheapSandbox: Boolean = false, // use the Namecheap sandbox
    val previewProviders: Boolean = false, // show cards for providers not yet available
    val inspectPages: Boolean = false,
    val setupDraft: SetupDraft? = null,   // the setup in progress, if any
    val domainPlans: List<DomainPlan> = emptyList(),
    // background status checks
    val statusChecks: Boolean = true,
    val statusInterval: Int = 60,
    // desktop notifications
    val notifications: Boolean = true,    // master switch
    val notifyOff: List<String> = emptyList(),
    val linkBannerOff: List<String> = emptyList(),
    val namecheapVia: String? = null,
    val dashOrder: List<String> = emptyList(), // server-list order by server id
    val dashCols: Map<String, Int> = emptyMap(),
    val dashViews: Map<String, String> = emptyMap(), // id → preferred view name
    val hostingUnlinked: List<String> = emptyList(),
    val leftAlone: List<String> = emptyList(),
    // the accepted Terms version, 0 = never
    val termsAccepted: Int = 0,
    // health panel expanded ids
    val healthOpen: List<String> = emptyList(),
    // security panel expanded ids
    val securityOpen: List<String> = emptyList(),
    // active providers
    val providerIds: List<String> = emptyList(),
    val domains: List<ManagedDomain> = emptyList(),
    // DNS records kept by the app, keyed by domain
    val dnsOwn: Map<String, List<RRset>> = emptyMap(),
    val domainOrders: List<DomainOrder> = emptyList(),
    val resizeOrders: List<ResizeOrder> = emptyList(),
    val providerLabels: Map<String, String> = emptyMap(),
    val companyTwoStep: List<String> = emptyList(),
    // setup steps the user skipped
    val setupSkipped: List<String> = emptyList(),
    val stepModes: Map<String, String> = emptyMap(),     // step id → mode
    val stepChoices: Map<String, String> = emptyMap(),   // step id → chosen option
    val groupBy: String = "role",                         // server-list grouping
    val wizardResume: WizardResume? = null,               // where to resume the wizard
    val mailLinks: List<String> = emptyList(),
    // record id → snooze time (epoch millis)
    val offerSnoozed: Map<String, Long> = emptyMap(),
    val vpnPeers: Map<String, List<VpnPeer>> = emptyMap(),
    // the cost register
    val costs: List<CostEntry> = emptyList(),
    // key refresh cadence in days, and the reminders already shown
    val keyRefreshDays: Int = 90,
    val costReminded: List<String> = emptyList(),
    val vpnDevices: List<VpnDevice> = emptyList(),
    val pendingCleanups: List<PendingCleanup> = emptyList(),
    // vault keys queued to be forgotten
    val vaultForgetPending: List<String> = emptyList(),
    // zone id → the server that holds it
    val domainServers: Map<String, String> = emptyMap(),
    val domainGuessed: Set<String> = emptySet(),
    // zone id → a word for what the domain is for
    val domainPurpose: Map<String, String> = emptyMap(),
    val acceptedItems: List<String> = emptyList(),
    val enrolled: List<EnrolledDevice> = emptyList(),
    // the cached server-key inventory
    val keys: List<KeyRecord> = emptyList(),
    val keyFacts: Map<String, ServerKeyFacts> = emptyMap(),
    val vpnLog: List<String> = emptyList(),
    val keyHistory: List<KeyHistory> = emptyList(),
    val accountLog: List<String> = emptyList(),
    // server → notice keys cleared by the user
    val noticeClears: Map<String, List<String>> = emptyMap(),
    // pause: the resume moment (epoch millis; 0 = not paused) and the count held while paused
    val pauseUntil: Long = 0L,
    val pauseHeld: Int = 0,
    // the server the pause applies to, or null for all
    val pauseServer: String? = null,
    val alertsOff: List<String> = emptyList(),
    val localNotices: List<LocalNotice> = emptyList(),
    val uptime: Map<String, List<UptimeDay>> = emptyMap(),
    val weekly: WeeklyState = WeeklyState(),
    val securitySeen: Map<String, List<String>> = emptyMap(),
    val healthDown: Map<String, List<String>> = emptyMap(),
    val healthEpisodes: Map<String, List<String>> = emptyMap(),
    val plainBaselines: Map<String, PlainBaseline> = emptyMap(),
    val manualBlocks: List<ManualBlock> = emptyList(),
    val bsSeen: Map<String, List<String>> = emptyMap(),
    val vpnUpLast: List<String> = emptyList(),
    val sshPrivateLast: List<String> = emptyList(),
    val webStrip: Boolean = false,
    val appFirstSeen: Map<String, Long> = emptyMap(),
    val diskAutoNoted: List<String> = emptyList(),
    // 0 = not yet set
    val scopeVersion: Int = 0,
    val serverMoves: List<ServerMove> = emptyList(),
    val serverRestores: List<ServerRestore> = emptyList(),
    val processes: List<ProcessSave> = emptyList(),
)
