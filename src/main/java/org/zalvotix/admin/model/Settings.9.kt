package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.bank.ServerKeyFacts
import org.zalvotix.admin.costs.CostEntry
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.health.PlainBaseline
import org.zalvotix.admin.vpn.VpnDevice

@Serializable
data class Settings(
    // Whether the app opens the dashboard at start.
    val dashboardAtStart: Boolean = false,
    // Has the question on where to land been asked yet?
    val dashboardStartAsked: Boolean = false,
    // Where this install starts.
    val startDashboard: String = "terminal",
    // Whether a fresh VPS is added to the password vault automatically.
    val vaultAutoSetup: Boolean = true,
    // Which sections of a server's page are open.

    val detailsOpen: List<String> = emptyList(),

    // Disk prompts put off for later, by key.

    val diskPromptLater: Map<String, Long> = emptyMap(),

    // Your preferred terminal for SSH sessions.
    val terminal: String? = null,
    // Your preferred browser for opening the VPS web panel.
    val browser: String? = null,

    // Where a terminal session opens.
    val terminalIn: String = "tab",

    // Where the console opens.

    val consoleIn: String = "ask",

    // Where the in-app help opens.

    val helpIn: String = "ask",

    // Where the web panel opens.

    val webIn: String = "window",

    // The SSH agent setting.

    val sshAgent: String = "agent",

    // Whether the first-run walkthrough has been completed (or dismissed).
    val firstRunDone: Boolean = false,

    // The theme's preset and accent, as plain strings.

    val themePreset: String = "blueprint",
    val themeAccent: String = "orange",

    // The background on the empty parts of the window.

    val background: String = "none",

    // Whether the background is kept calm.

    val calmBackground: Boolean = false,

    // Whether the startup animation plays.

    val startupAnimation: Boolean = true,

    // The portal's display: whether it was chosen and is shown, its colours, blend and speed.
    val portalChosen: Boolean = false,
    val portalShow: Boolean = true,
    val portalColors: String = "library",
    val portalColor1: String = "#1B4FD8",
    val portalColor2: String = "#D89330",
    val portalBlend: String = "pulse",
    val portalSpeed: Float = 0.5f,

    // Whether the intro has been seen.

    val introDone: Boolean = false,

    // Whether the LibreVPN step was skipped.

    val libreVpnSkipped: Boolean = false,

    // The server last opened.

    val lastServer: String? = null,

    // The colours given to servers.

    val serverColours: String? = null,

    // What was opened recently.

    val recent: List<RecentOpen> = emptyList(),

    // Scale factor for the app's text and controls; 1.0 is the default size.

    val uiScale: Float = 1.0f,

    // Whether the Namecheap sandbox is used.

    val namecheapSandbox: Boolean = false,
    val previewProviders: Boolean = false,
    val inspectPages: Boolean = false,

    // An unfinished setup, saved so it can be picked up again.

    val setupDraft: SetupDraft? = null,

    // Plans for domains, by domain.

    val domainPlans: List<DomainPlan> = emptyList(),

    // Background status checks and how often they run.

    val statusChecks: Boolean = true,
    val statusInterval: Int = 15,

    // System notifications from status monitoring.

    val notifications: Boolean = false,
    val notifyOff: List<String> = emptyList(),
    val linkBannerOff: List<String> = emptyList(),

    // The standing answer for how Namecheap is reached.

    val namecheapVia: String = "ask",

    // The dashboard's card order, column counts and views.

    val dashOrder: List<String> = emptyList(),
    val dashCols: Map<String, Int> = emptyMap(),
    val dashViews: Map<String, String> = emptyMap(),

    // The link banner's standing answers, by server.

    val hostingUnlinked: List<String> = emptyList(),
    val leftAlone: List<String> = emptyList(),

    // The version of the terms that was accepted.

    val termsAccepted: Int = 0,

    // Which attention groups are open.

    val healthOpen: List<String> = emptyList(),
    val securityOpen: List<String> = emptyList(),

    val providerIds: List<String> = emptyList(),

    // Domains managed by the app.

    val domains: List<ManagedDomain> = emptyList(),
    // A domain's own DNS records, by domain.

    val dnsOwn: Map<String, List<RRset>> = emptyMap(),

    val domainOrders: List<DomainOrder> = emptyList(),
    val resizeOrders: List<ResizeOrder> = emptyList(),
    val providerLabels: Map<String, String> = emptyMap(),

    val companyTwoStep: List<String> = emptyList(),
    val setupSkipped: List<String> = emptyList(),
    // The mode and choice of each setup step, by step.

    val stepModes: Map<String, String> = emptyMap(),
    val stepChoices: Map<String, String> = emptyMap(),

    // How the list is grouped.

    val groupBy: String = "status",

    // Where the wizard can be resumed.

    val wizardResume: WizardResume? = null,

    val mailLinks: List<String> = emptyList(),

    // Snoozed offers and until when they stay quiet.

    val offerSnoozed: Map<String, Long> = emptyMap(),

    // The VPN peers created, by server.

    val vpnPeers: Map<String, List<VpnPeer>> = emptyMap(),

    val costs: List<CostEntry> = emptyList(),
    // How often the stored host keys are refreshed, in days.

    val keyRefreshDays: Int = 2,
    // Which costs have already been reminded of.

    val costReminded: List<String> = emptyList(),

    val vpnDevices: List<VpnDevice> = emptyList(),

    // Cleanups that are still pending.

    val pendingCleanups: List<PendingCleanup> = emptyList(),
    // Vault entries still to be forgotten.

    val vaultForgetPending: List<String> = emptyList(),

    // Which server a domain belongs to, by domain.

    val domainServers: Map<String, String> = emptyMap(),
    // Domains whose server was guessed.

    val domainGuessed: Set<String> = emptySet(),
    // What a domain is for, by domain.

    val domainPurpose: Map<String, String> = emptyMap(),

    val acceptedItems: List<String> = emptyList(),

    val enrolled: List<EnrolledDevice> = emptyList(),

    // Key records and each server's key facts.

    val keys: List<KeyRecord> = emptyList(),

    val keyFacts: Map<String, ServerKeyFacts> = emptyMap(),

    val vpnLog: List<String> = emptyList(),

    val keyHistory: List<KeyHistory> = emptyList(),

    val accountLog: List<String> = emptyList(),

    // Notification keys that have been cleared.

    val noticeClears: Map<String, List<String>> = emptyMap(),

    // Pause state.

    val pauseUntil: Long = 0L,
    val pauseHeld: Int = 0,

    val pauseServer: String? = null,


    // Alerts switched off.

    val alertsOff: List<String> = emptyList(),


    val localNotices: List<LocalNotice> = emptyList(),


    // Each server's uptime by day.

    val uptime: Map<String, List<UptimeDay>> = emptyMap(),

    // The weekly digest state.

    val weekly: WeeklyState = WeeklyState(),

    // Security findings already seen, by server.
    val securitySeen: Map<String, List<String>> = emptyMap(),

    // Health checks that are down and their episodes, by server.

    val healthDown: Map<String, List<String>> = emptyMap(),
    val healthEpisodes: Map<String, List<String>> = emptyMap(),


    val plainBaselines: Map<String, PlainBaseline> = emptyMap(),


    val manualBlocks: List<ManualBlock> = emptyList(),

    val bsSeen: Map<String, List<String>> = emptyMap(),

    val vpnUpLast: List<String> = emptyList(),

    val sshPrivateLast: List<String> = emptyList(),

    val webStrip: Boolean = false,

    // When each app was first seen.

    val appFirstSeen: Map<String, Long> = emptyMap(),

    val diskAutoNoted: List<String> = emptyList(),

    val scopeVersion: Int = 0,

    val serverMoves: List<ServerMove> = emptyList(),

    val serverRestores: List<ServerRestore> = emptyList(),


    val processes: List<ProcessSave> = emptyList(),
)
