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
    val dashboardAtStart: Boolean = true,
    // True once the first-open notice has been answered, so the choice is asked
    // exactly once.
    val dashboardStartAsked: Boolean = false,
    // Start with ZalvoTix open after every boot: "all" (every server), "that" (this
    // server), or "no". null = not yet chosen.
    val startDashboard: String? = null,
    // Reset the full vault to this machine the next time its root password is known.
    val vaultAutoSetup: Boolean = false,
    val detailsOpen: List<String> = emptyList(),
    // key → epoch second before which we stay quiet (manual "Remind me later")
    val diskPromptLater: Map<String, Long> = emptyMap(),

    val terminal: String? = null,
    val browser: String? = null,
    val terminalIn: String? = null,
    val consoleIn: String? = null,
    val helpIn: String? = null,
    val webIn: String? = null,

    val sshAgent: String? = null,           // "cachy" | "pingora" | null
    val firstRunDone: Boolean = false,
    val themePreset: String? = null,        // "cachyos"|"pixel"|"cuttlefish"|"jellyfish"|"skyeye"|"nighteyes"|"sunset"|"wetland"|"forest"|"crimson"
    val themeAccent: String? = null,        // hex when themed
    val background: String? = null,         // named 3-D scene when themed
    val calmBackground: Boolean = true,     // 3-D scene drops to a gentle screensaver after a few idle minutes
    val startupAnimation: Boolean = true,   // play the gentle cascade on launch and switch
    val portalChosen: Boolean = false,      // boot background: asked before, only once
    val portalShow: Boolean = false,
    val portalColors: String? = null,       // "rainbow" | "custom"
    val portalColor1: String? = null,
    val portalColor2: String? = null,
    val portalBlend: String? = null,        // "gradient" | "flash"
    val portalSpeed: Float = 1f,

    val introDone: Boolean = false,
    val libreVpnSkipped: Boolean = false,   // said no to the libre_hub VPN; hub reached with a password
    val lastServer: String? = null,         // transient: set when leaving a server
    val serverColours: String? = null,      // "alias=hex,alias=hex" for the server dropdown

    // Most-recently-opened servers, newest first.
    val recent: List<RecentOpen> = emptyList(),

    val uiScale: Float = 1f,
    val namecheapSandbox: Boolean = false,  // use test.namecheap.com
    val previewProviders: Boolean = false,  // dev nodes only: reveal Linode/OVH/Rackspace cards as previews
    val inspectPages: Boolean = false,      // dev nodes only: @Preview ↔ Studio inspection cards (View-tab page list)
    val setupDraft: SetupDraft? = null,     // in-progress domain-setup context (intent field, selection memory)
    val domainPlans: List<DomainPlan> = emptyList(),  // domain-led bundles: one apex + its chosen servers per bundle
    val statusChecks: Boolean = true,       // run + paint the ambient HealthStrip probes
    val statusInterval: Int = 60,           // ambient status re-probe cadence, seconds
    val notifications: Boolean = true,      // post desktop notifications for unattended problems

    val notifyOff: List<String> = emptyList(),  // sections whose alerts are muted
    // Server addresses whose "no domain leads here" hint is dismissed.
    // Key is the server address, suffixed with ":intent" when the notice
    // was level 3 (a domain was asked for, not just a login).
    val linkBannerOff: List<String> = emptyList(),
    val namecheapVia: String? = null,
    // Dashboard screen layout: section order + column count, so people can make
    // it their own. null = the default order.
    val dashOrder: List<String>? = null,
    val dashCols: Map<String, Int> = emptyMap(),       // section id -> width in columns
    val dashViews: Map<String, String> = emptyMap(),   // section id -> view mode ("rows"/"compact")
    // Hosting providers connected by pasting the app's token, by hand.
    val hostingUnlinked: List<String> = emptyList(),
    // Sections users have handled once (provision/pick/fix) and never want to see
    // again: the setup root moves them to the end.
    val leftAlone: List<String> = emptyList(),             // moved to end, dimmed
    val termsAccepted: Int = 0,            // highest terms version the user has accepted
    // Health badges show green / red (and a Down appearance) only AFTER this pane
    // has been opened once, so they build from nothing instead of sweeping a backlog.
    val healthOpen: List<String> = emptyList(),         // address tails of servers whose Health pane has been opened

    val securityOpen: List<String> = emptyList(),     // passkeys of servers whose Security pane has been opened

    val providerIds: List<String> = emptyList(),      // wizard 1: providers saved to the vault

    val domains: List<ManagedDomain> = emptyList(),  // the domains you hold (receipts, same account as the vault)
    // The customer's current records for their OWN (non-managed) domains, fetched on
    // demand. key = ownDomainKey(domain, provider).
    val dnsOwn: Map<String, List<RRset>> = emptyMap(),
    // Savable orders: original ask + plan + agent output anchor.
    val domainOrders: List<DomainOrder> = emptyList(),
    val resizeOrders: List<ResizeOrder> = emptyList(),         // resize/upgrade tickets that left this machine
    // Cached label per saved provider key (provider:kind:slot), kept as the plain
    // label only (never secrets).
    val providerLabels: Map<String, String> = emptyMap(),
    val companyTwoStep: List<String> = emptyList(),   // companies needing the bank + extra-code step
    val setupSkipped: List<String> = emptyList(),     // provider wizards the user skipped

    // Per-step mode and choice the user picked in setup (e.g. "email" -> "namecheap"),
    // so revisiting a step shows what they chose instead of always starting on
    // a default.
    val stepModes: Map<String, String> = emptyMap(),
    val stepChoices: Map<String, String> = emptyMap(),          // step id -> chosen option key

    val groupBy: String? = null,              // dashboard grouping: null/"none" | "host" | "provider" | "security"
    val wizardResume: WizardResume? = null,
    val mailLinks: List<String> = emptyList(),

    val offerSnoozed: Map<String, Long> = emptyMap(),

    val vpnPeers: Map<String, List<VpnPeer>> = emptyMap(),
    val costs: List<CostEntry> = emptyList(),
    val keyRefreshDays: Int = 14,
    val costReminded: List<String> = emptyList(),
    // Each device you've set up in the app.
    val vpnDevices: List<VpnDevice> = emptyList(),
    // Cleanups you've confirmed, kept to retry later (e.g. a VM that refused to delete).
    val pendingCleanups: List<PendingCleanup> = emptyList(),
    val vaultForgetPending: List<String> = emptyList(),
    val domainServers: Map<String, String> = emptyMap(),
    val domainGuessed: Set<String> = emptySet(),
    val domainPurpose: Map<String, String> = emptyMap(),
    val acceptedItems: List<String> = emptyList(),
    val enrolled: List<EnrolledDevice> = emptyList(),
    val keys: List<KeyRecord> = emptyList(),
    val keyFacts: Map<String, ServerKeyFacts> = emptyMap(),
    val vpnLog: List<String> = emptyList(),
    val keyHistory: List<KeyHistory> = emptyList(),
    val accountLog: List<String> = emptyList(),
    // Issue keys a user has acknowledged for each scope, so a cleared warning
    // stays cleared until that exact problem changes.
    val noticeClears: Map<String, List<String>> = emptyMap(),
    val pauseUntil: Long = 0L,
    val pauseHeld: Int = 0,
    val pauseServer: String? = null,
    val alertsOff: List<String> = emptyList(),
    val localNotices: List<LocalNotice> = emptyList(),
    val uptime: Map<String, List<UptimeDay>> = emptyMap(),
    val weekly: WeeklyState? = null,
    val securitySeen: Map<String, List<String>> = emptyMap(),
    val healthDown: Map<String, List<String>> = emptyMap(),
    val healthEpisodes: Map<String, List<String>> = emptyMap(), // group -> _since entries
    val plainBaselines: Map<String, PlainBaseline> = emptyMap(),
    val manualBlocks: List<ManualBlock> = emptyList(),
    val bsSeen: Map<String, List<String>> = emptyMap(),        // group -> _seen entries
    // Groups whose VPN was turned off before a risky change to a server.
    val vpnUpLast: List<String> = emptyList(),
    val sshPrivateLast: List<String> = emptyList(),
    val webStrip: Boolean = false,
    val appFirstSeen: Map<String, Long> = emptyMap(),
    val diskAutoNoted: List<String> = emptyList(),
    // Server-settings export/restore: the format version, the move/restore
    // ledgers, and the process table.
    val scopeVersion: Int = 1,
    val serverMoves: List<ServerMove> = emptyList(),
    val serverRestores: List<ServerRestore> = emptyList(),
    val processes: List<ProcessSave> = emptyList(),
)
