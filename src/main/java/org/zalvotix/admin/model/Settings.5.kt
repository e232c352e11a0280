package org.zalvotix.admin.model

import kotlinx.serialization.Serializable
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.bank.ServerKeyFacts
import org.zalvotix.admin.costs.CostEntry
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.health.PlainBaseline
import org.zalvotix.admin.vpn.VpnDevice

/**
 * Every property has a default, so kotlinx.serialization treats each one as optional when
 * decoding, and stored settings that lack a newer field still load with that default. A new
 * property added without a default would make older stored settings fail to decode with a
 * missing-field error. No property carries its own serial name, so the Kotlin name is the stored
 * key. Renaming a property means values saved under the old name are no longer read into it, and
 * that setting returns to its default. Every property type, including the imported records such as
 * KeyRecord, RRset and VpnDevice, needs a serializer of its own, or this class will not compile.
 * All properties are val, so a change means building a new instance with copy() rather than
 * editing this one in place. The existing comment on pauseUntil makes 0 the "not paused" value, so
 * any future time stored there means a pause is running.
 */
@Serializable
data class Settings(
    // Dashboard to open at startup.
    val dashboardAtStart: Boolean = false,
    val dashboardStartAsked: Boolean = false,
    val startDashboard: String? = null,
    val vaultAutoSetup: Boolean = true,
    val detailsOpen: List<String> = emptyList(),
    val diskPromptLater: Map<String, Long> = emptyMap(),
    // How terminals open: "auto" or a preferred terminal app name/command.
    val terminal: String = "auto",
    // The browser links open in: "auto" (system default) or an app name/command.
    val browser: String = "auto",
    val terminalIn: String = "tabs", // tabs | windows
    val consoleIn: String = "tabs",
    val helpIn: String = "browser",
    // How app-built pages open.
    val webIn: String = "tabs",
    val sshAgent: String = "system",
    // Whether the first-run sign-in and tour are done.
    val firstRunDone: Boolean = false,

    val themePreset: String = "night-glass",
    val themeAccent: String? = null,
    val background: String = "none",
    // No load-in or idle motion.
    val calmBackground: Boolean = false,
    // The first-open welcome splash.
    val startupAnimation: Boolean = true,
    // Whether the user has chosen if the portal shows.
    val portalChosen: Boolean = false,
    val portalShow: Boolean = true,
    val portalColors: String = "theme",
    val portalColor1: String? = null,
    val portalColor2: String? = null,
    val portalBlend: String = "",
    val portalSpeed: Float = 3f,
    val introDone: Boolean = false,
    val libreVpnSkipped: Boolean = false,
    val lastServer: String? = null,
    // How server rows are coloured.
    val serverColours: String = "server",
    val recent: List<RecentOpen> = emptyList(),

    // Accessibility: scale the whole interface.
    val uiScale: Float = 1.0f,

    // Talk to Namecheap's sandbox instead of the live shop.
    val namecheapSandbox: Boolean = false,

    // Show providers that are not available yet.
    val previewProviders: Boolean = false,
    // Inspect the pages links lead to as well.
    val inspectPages: Boolean = false,
    // A setup left mid-wizard.
    val setupDraft: SetupDraft? = null,
    val domainPlans: List<DomainPlan> = emptyList(),
    // Periodic status checks and how often they run.
    val statusChecks: Boolean = true,
    val statusInterval: Int = 60,
    val notifications: Boolean = true,
    val notifyOff: List<String> = emptyList(), // notification kinds that are muted
    val linkBannerOff: List<String> = emptyList(),
    val namecheapVia: String? = null,
    // Dashboard display order and columns.
    val dashOrder: List<String> = emptyList(),
    val dashCols: Map<String, Int> = emptyMap(),
    // Per-dashboard view: dashboard name → view.
    val dashViews: Map<String, String> = emptyMap(),
    // Dashboards unlinked from hosting, and dashboards left alone.
    val hostingUnlinked: List<String> = emptyList(),
    val leftAlone: List<String> = emptyList(),
    // Version of the terms last accepted.
    val termsAccepted: Int = 0,
    // Server panel sections that are open.
    val healthOpen: List<String> = emptyList(),
    val securityOpen: List<String> = emptyList(),

    // Registrar credential ids (not secrets).
    val providerIds: List<String> = emptyList(),

    // Domains the user keeps a record of.
    val domains: List<ManagedDomain> = emptyList(),

    // DNS records read from a provider, by domain.
    val dnsOwn: Map<String, List<RRset>> = emptyMap(),

    // Domains ordered and still pending.
    val domainOrders: List<DomainOrder> = emptyList(),

    // Hosting size changes still pending.
    val resizeOrders: List<ResizeOrder> = emptyList(),

    // Labels the user gave accounts, by provider id.
    val providerLabels: Map<String, String> = emptyMap(),

    // Hosting companies whose launches need two steps.
    val companyTwoStep: List<String> = emptyList(),

    // Setup steps they answered "already done" — hidden from the list.
    val setupSkipped: List<String> = emptyList(),

    // Per-provider choices for how a setup fact arrives.
    val stepModes: Map<String, String> = emptyMap(),

    val stepChoices: Map<String, String> = emptyMap(),

    // How the Servers list groups: "role" | "provider".
    val groupBy: String = "role",

    // Where the wizard resumes.
    val wizardResume: WizardResume? = null,

    val mailLinks: List<String> = emptyList(),
    // When each offer was snoozed, per offer.
    val offerSnoozed: Map<String, Long> = emptyMap(),
    // VPN peers, per label.
    val vpnPeers: Map<String, List<VpnPeer>> = emptyMap(),
    val costs: List<CostEntry> = emptyList(),

    // Keys older than this prompt a refresh.
    val keyRefreshDays: Int = 90,

    // Cost reminders already raised.
    val costReminded: List<String> = emptyList(),

    val vpnDevices: List<VpnDevice> = emptyList(),
    // Cleanups still owed to servers.
    val pendingCleanups: List<PendingCleanup> = emptyList(),
    // Device passwords queued for removal from the vault.
    val vaultForgetPending: List<String> = emptyList(),
    // Where each domain's server lives.
    val domainServers: Map<String, String> = emptyMap(),
    // Domains whose server was filled in automatically rather than by the user.
    val domainGuessed: Set<String> = emptySet(),
    // What a website is for, by domain.
    val domainPurpose: Map<String, String> = emptyMap(),
    // Fix-card suggestions the user has already accepted, so they stop showing.
    val acceptedItems: List<String> = emptyList(),
    // Enrolled devices.
    val enrolled: List<EnrolledDevice> = emptyList(),


    val keys: List<KeyRecord> = emptyList(),
    val keyFacts: Map<String, ServerKeyFacts> = emptyMap(),
    val vpnLog: List<String> = emptyList(),
    val keyHistory: List<KeyHistory> = emptyList(),
    val accountLog: List<String> = emptyList(),
    val noticeClears: Map<String, List<String>> = emptyMap(),
    // Quiet time: pause-until (0 = not on), what was held while paused, and the
    // server the pause was set on.
    val pauseUntil: Long = 0,
    val pauseHeld: Int = 0,
    val pauseServer: String? = null,

    // Alerts switched off.
    val alertsOff: List<String> = emptyList(),
    val localNotices: List<LocalNotice> = emptyList(),
    // Per-server daily uptime log.
    val uptime: Map<String, List<UptimeDay>> = emptyMap(),
    // The weekly review's state.
    val weekly: WeeklyState = WeeklyState(),
    // Per-server security readings already seen.
    val securitySeen: Map<String, List<String>> = emptyMap(),
    // What the health watch knows per server.
    val healthDown: Map<String, List<String>> = emptyMap(),
    val healthEpisodes: Map<String, List<String>> = emptyMap(),
    val plainBaselines: Map<String, PlainBaseline> = emptyMap(),
    val manualBlocks: List<ManualBlock> = emptyList(),
    val bsSeen: Map<String, List<String>> = emptyMap(),
    val vpnUpLast: List<String> = emptyList(),
    val sshPrivateLast: List<String> = emptyList(),
    val webStrip: Boolean = false,
)
