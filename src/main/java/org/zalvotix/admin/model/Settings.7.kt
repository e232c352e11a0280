package org.zalvotix.admin.model

import kotlinx.serialization.Serializable
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.bank.ServerKeyFacts
import org.zalvotix.admin.costs.CostEntry
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.health.PlainBaseline
import org.zalvotix.admin.vpn.VpnDevice

/** Persisted preferences, lists and maps of the app. */
@Serializable
data class Settings(
    val dashboardAtStart: Boolean,
    val dashboardStartAsked: Boolean,
    val startDashboard: String?,
    val vaultAutoSetup: Boolean,
    /** Server ids whose detail page is expanded. */
    val detailsOpen: List<String> = emptyList(),
    /** Server IP → snooze for the disk prompt. */
    val diskPromptLater: Map<String, Long> = emptyMap(),
    val terminal: String,
    val browser: String,
    val terminalIn: String,
    val consoleIn: String,
    val helpIn: String,
    val webIn: String,
    val sshAgent: String,
    val firstRunDone: Boolean,
    val themePreset: String,
    val themeAccent: String?,
    val background: String,
    val calmBackground: Boolean,
    val startupAnimation: Boolean,
    val portalChosen: Boolean,
    val portalShow: Boolean,
    val portalColors: String,
    val portalColor1: String?,
    val portalColor2: String?,
    val portalBlend: String,
    val portalSpeed: Float,
    val introDone: Boolean,
    val libreVpnSkipped: Boolean,
    val lastServer: String?,
    val serverColours: String,
    /** Servers you recently opened for work. */
    val recent: List<RecentOpen> = emptyList(),
    val uiScale: Float,
    val namecheapSandbox: Boolean,
    val previewProviders: Boolean,
    val inspectPages: Boolean,
    val setupDraft: SetupDraft?,
    /** Setup plans for domains. */
    val domainPlans: List<DomainPlan> = emptyList(),
    val statusChecks: Boolean,
    val statusInterval: Int,
    val notifications: Boolean,
    /** Ids for which notifications are turned off. */
    val notifyOff: List<String> = emptyList(),
    /** Ids for which the link banner is hidden. */
    val linkBannerOff: List<String> = emptyList(),
    val namecheapVia: String?,
    /** Server ids in the order given on the dashboard. */
    val dashOrder: List<String> = emptyList(),
    /** Server id → number of dashboard columns. */
    val dashCols: Map<String, Int> = emptyMap(),
    /** Server id → dashboard view. */
    val dashViews: Map<String, String> = emptyMap(),
    /** Server ids whose hosting is not linked. */
    val hostingUnlinked: List<String> = emptyList(),
    /** Server ids that are left alone, without alerts. */
    val leftAlone: List<String> = emptyList(),
    val termsAccepted: Int,
    /** Server ids whose health section is expanded. */
    val healthOpen: List<String> = emptyList(),
    /** Server ids whose security section is expanded. */
    val securityOpen: List<String> = emptyList(),
    /** Hosting provider ids for which a token was added. */
    val providerIds: List<String> = emptyList(),
    /** Managed custom domains. */
    val domains: List<ManagedDomain> = emptyList(),
    /** Domain → DNS record sets that belong to the app. */
    val dnsOwn: Map<String, List<RRset>> = emptyMap(),
    /** Domain orders in progress. */
    val domainOrders: List<DomainOrder> = emptyList(),
    /** Instance resizes in progress. */
    val resizeOrders: List<ResizeOrder> = emptyList(),
    /** Provider token → display label. */
    val providerLabels: Map<String, String> = emptyMap(),
    /** Tokens that require a two-step confirmation. */
    val companyTwoStep: List<String> = emptyList(),
    /** Skipped setup steps. */
    val setupSkipped: List<String> = emptyList(),
    /** Step id → chosen mode. */
    val stepModes: Map<String, String> = emptyMap(),
    /** Step id → chosen option. */
    val stepChoices: Map<String, String> = emptyMap(),
    val groupBy: String,
    val wizardResume: WizardResume?,
    /** Linked mailbox addresses. */
    val mailLinks: List<String> = emptyList(),
    /** Server IP → time until which the offer is snoozed. */
    val offerSnoozed: Map<String, Long> = emptyMap(),
    /** Server IP → VPN peers. */
    val vpnPeers: Map<String, List<VpnPeer>> = emptyMap(),
    /** Subscription costs. */
    val costs: List<CostEntry> = emptyList(),
    val keyRefreshDays: Int,
    /** Cost ids already reminded. */
    val costReminded: List<String> = emptyList(),
    /** VPN devices found on the servers. */
    val vpnDevices: List<VpnDevice> = emptyList(),
    /** Queued cleanups. */
    val pendingCleanups: List<PendingCleanup> = emptyList(),
    /** Items waiting to be forgotten by the vault. */
    val vaultForgetPending: List<String> = emptyList(),
    /** Domain → server. */
    val domainServers: Map<String, String> = emptyMap(),
    /** Domains whose settings were guessed automatically. */
    val domainGuessed: Set<String> = emptySet(),
    /** Domain → what it is used for. */
    val domainPurpose: Map<String, String> = emptyMap(),
    val acceptedItems: List<String> = emptyList(),
    val enrolled: List<EnrolledDevice> = emptyList(),
    val keys: List<KeyRecord> = emptyList(),
    val keyFacts: Map<String, ServerKeyFacts> = emptyMap(),
    val vpnLog: List<String> = emptyList(),
    val keyHistory: List<KeyHistory> = emptyList(),
    val accountLog: List<String> = emptyList(),
    /** Id → cleared notices. */
    val noticeClears: Map<String, List<String>> = emptyMap(),
    val pauseUntil: Long,
    val pauseHeld: Int,
    val pauseServer: String?,
    /** Server IPs with alerts turned off. */
    val alertsOff: List<String> = emptyList(),
    /** Notices kept on the device. */
    val localNotices: List<LocalNotice> = emptyList(),
    /** Server IP → daily uptime. */
    val uptime: Map<String, List<UptimeDay>> = emptyMap(),
    val weekly: WeeklyState,
    /** Server IP → items already seen by the security check. */
    val securitySeen: Map<String, List<String>> = emptyMap(),
    /** Server IP → services found down. */
    val healthDown: Map<String, List<String>> = emptyMap(),
    /** Server IP → health episodes. */
    val healthEpisodes: Map<String, List<String>> = emptyMap(),
    val plainBaselines: Map<String, PlainBaseline> = emptyMap(),
    val manualBlocks: List<ManualBlock> = emptyList(),
    /** Key → entries already seen. */
    val bsSeen: Map<String, List<String>> = emptyMap(),
    /** Servers whose VPN was up in the last probe. */
    val vpnUpLast: List<String> = emptyList(),
    /** Servers whose SSH was reachable only privately in the last probe. */
    val sshPrivateLast: List<String> = emptyList(),
    /** Whether the web settings strip is collapsed. */
    val webStrip: Boolean = false,
    /** Key → when the app first saw it. */
    val appFirstSeen: Map<String, Long> = emptyMap(),
    /** Server ids whose disk was noted automatically. */
    val diskAutoNoted: List<String> = emptyList(),
    val scopeVersion: Int,
    /** Server moves in progress. */
    val serverMoves: List<ServerMove> = emptyList(),
    /** Server restores in progress. */
    val serverRestores: List<ServerRestore> = emptyList(),
    /** Saved process views. */
    val processes: List<ProcessSave> = emptyList(),
)
