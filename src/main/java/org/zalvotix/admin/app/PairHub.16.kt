package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.DashboardAt
import org.zalvotix.admin.oneapp.DashboardLink
import org.zalvotix.admin.oneapp.Dashboards
import org.zalvotix.admin.oneapp.PanelSession
import java.util.Locale

class PairHub(private val c: Controller) {

    private val dashboards = mutableStateMapOf<String, List<DashboardLink>>()
    private val dashAsking = mutableSetOf<String>()
    private val loading = mutableStateMapOf<String, Boolean>()
    @Volatile var signInSkipped: String? = null
    private var startDecided = false

    private var startPlace: List<String?>? = null

    fun loadDashboards(s: Server) {
        if (s.paired == null || loading[s.id] == true) return
        synchronized(dashAsking) { if (!dashAsking.add(s.id)) return }
        c.scope.launch {
            try {
                withContext(c.p.io) {
                    val fetched = api.listDashboards(s.domain(), keyOf(s))
                    dashboards[s.id] = fetched
                }
            } finally {
                synchronized(dashAsking) { dashAsking.remove(s.id) }
            }
        }
    }

    fun allDashboards(): List<DashboardAt> = Dashboards.all(c.servers, dashboards) { c.serverMove.movedTo(it) != null }

    fun loadAllDashboards(refresh: Boolean = false) {
        c.servers.forEach { s ->
            if (s.paired != null && (refresh || dashboards[s.id] == null)) loadDashboards(s)
        }
    }

    fun openAtStart(startedAt: Long, limitMs: Long = 20_000): Boolean {
        if (startDecided) return true
        val settings = c.settings
        if (!startWanted()) { startDecided = true; return true }
        val fingerprint = listOf(c.screen.toString(), c.selected, c.opened, c.webPage?.id)
        if (startPlace == null) startPlace = fingerprint
        val baseline = startPlace
        if (c.screen != Screen.Home || fingerprint != baseline ||
            c.p.now() - startedAt > limitMs) { startDecided = true; return true }
        return when (val act = Dashboards.atStart(true, settings.startDashboard, c.servers,
            startLists())) {
            is Dashboards.Start.Wait -> false
            is Dashboards.Start.Home -> { startDecided = true; true }
            is Dashboards.Start.Open -> { startDecided = true; openDashboard(act.at.server, act.at.dash, start = true); true }
        }
    }

    fun startWanted(): Boolean = c.settings.dashboardAtStart ||
        (!c.settings.dashboardStartAsked && c.memberMode)

    fun startShownOn(): Boolean = c.settings.dashboardAtStart ||
        (!c.settings.dashboardStartAsked && c.memberMode && allDashboards().size == 1)

    fun setDashboardAtStart(on: Boolean, at: DashboardAt? = null) {
        val pick = at ?: Dashboards.startChoice(c.settings.startDashboard,
            allDashboards())
        c.updateSettings(c.settings.copy(dashboardAtStart = on,
            dashboardStartAsked = true,
            startDashboard = if (on) pick?.key ?: c.settings.startDashboard else c.settings.startDashboard))
    }

    fun panelAddress(s: Server): String? = panelWays(s).firstOrNull()

    /** True when the address names a host rather than an IP address,
     *  and the host is not an .internal or .local name. */
    fun byName(a: String): Boolean {
        val h = a.substringAfter("://").substringBefore('/').substringBeforeLast(':')
            .trim('[', ']')
        return h.any { it.isLetter() } && !h.contains(':') &&
            !h.endsWith(".internal") && !h.endsWith(".local")
    }

    fun panelWays(s: Server): List<String> {
        val vpnUp = s.defaultWay == null && vpnUp(s)
        val vpnWays = if (vpnUp) addressesFor(s).filter(Companion::isVpnAddress) else emptyList()
        val backupWays = if (c.backupServers.isBackupServer(s)) c.backupPanel.waysOf(s) else emptyList()
        val seamlessWays = if (s.paired?.seamlessDomain == true) addressesFor(s).filter { byName(it) } else emptyList()
        return (vpnWays + listOfNotNull(s.defaultWay) + backupWays +
            seamlessWays + listOfNotNull(s.paired?.panelUrl) +
            addressesFor(s).filter { byName(it) } + addressesFor(s))
            .map { it.trimEnd('/') }.distinct()
    }

    fun panelVia(s: Server, only: String? = null): Pair<String?, AppResult<org.zalvotix.admin.oneapp.PanelSession>> {
        val key = keyOf(s)
            ?: return null to AppResult.Err("no_key", "This computer has lost its key for " +
                "${s.name}. Pair it again.")
        var last: AppResult<org.zalvotix.admin.oneapp.PanelSession> = AppResult.Err("offline",
            "Couldn't reach ${s.name}.", offline = true)
        signInSkipped = null
        for (w in (only?.let(::listOf) ?: panelWays(s))) {
            val host = w.substringAfter("://").substringBefore('/').substringBefore(':')
            val res = api.panelSession(w, key, pinFor(s, w),
                host.takeIf { s.paired?.seamlessDomain == true && byName(w) && it in s.paired?.panelHosts.orEmpty() })
            last = res
            when {
                res is AppResult.Err && res.code == "not_panel" ->
                    if (signInSkipped == null) signInSkipped = w
                res is AppResult.Err && res.offline -> {}
                else -> return w to res
            }
        }
        return null to last
    }

    fun panelSession(s: Server): AppResult<PanelSession> =
        onServer(s) { a, k, pin -> api.panelSession(a, k, pin) }

    companion object {
        /** True for IPv4 addresses in 100.64.0.0/10. */
        fun isVpnAddress(a: String): Boolean {
            val parts = a.substringAfter("://").substringBefore('/').substringBeforeLast(':')
                .split('.').mapNotNull { it.toIntOrNull() }
            return parts.size == 4 && parts[0] == 100 && parts[1] in 64 until 128
        }

        /** Moves addresses whose host is gated to the end, unless the API is open. */
        fun apiOrder(addresses: List<String>, gatedHosts: List<String>, apiOpen: Boolean): List<String> {
            if (apiOpen || gatedHosts.isEmpty()) return addresses
            val gated = gatedHosts.map { it.lowercase(Locale.ROOT) }
            fun isGated(a: String): Boolean =
                a.substringAfter("://").substringBefore('/').substringBefore(':').lowercase(Locale.ROOT) in gated
            return addresses.filter { !isGated(it) } + addresses.filter { isGated(it) }
        }
    }

    class Heal(val retry: Boolean, val reason: String? = null)

    internal class Look(val up: List<String>, val alive: Set<String>)

    private class NotPanel(val since: Long, var looks: Int)

}
