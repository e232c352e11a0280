package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.WebOpen
import org.zalvotix.admin.unlock.UnlockOutput
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase
import org.zalvotix.admin.web.WebMatch

class Controller(
    private val platform: Platform,
    private val servers: SnapshotStateList<Server>,
    private val reach: SnapshotStateMap<String, Reach>,
    private val pair: PairHub,
    private val extHub: ExtHub,
    private val domains: DomainsHub,
    private val terminalTabs: SnapshotStateList<TermTab>,
    private var unlockPollMs: Long,
    private var unlockWaitMs: Long,
    /** How long after a disk password a locked server counts as "still locked". */
    private var unlockNextDiskMs: Long,
    /** In-app web pages shown one at a time on a narrow screen. */
    private val pages: SnapshotStateList<TermTab>,
) {
    companion object {
        /** True when [body] parses as a JSON object with an etag, hostedWith or accent key. */
        fun looksLikeZalvoTix(body: String): Boolean = try {
            val obj = Json.parseToJsonElement(body).jsonObject
            "etag" in obj || "hostedWith" in obj || "accent" in obj
        } catch (e: Exception) {
            false
        }
    }

    /** How one wait for the server ended. */
    private enum class Wait { ONLINE, STILL_LOCKED, TIMEOUT, CLOSED }

    /**
     * Polls until the server answers, the panel is closed or unlockWaitMs runs out. Because the
     * check is <=, one poll runs at the limit itself: with a 500 ms poll and a 3000 ms wait that
     * is up to 7 polls. STILL_LOCKED is reported only for rounds 0 to 2 and only after
     * stillLockedAfterMs.
     */
    private suspend fun waitForServer(s: Server, panel: UnlockPanel, round: Int, stillLockedAfterMs: Long = unlockNextDiskMs): Wait {
        var waited = 0L
        while (waited <= unlockWaitMs) {
            if (panel.closed) return Wait.CLOSED
            val now = withContext(platform.io) { reachOf(s) }
            // Every poll updates the shared reach state and extHub, so the UI shows the latest
            // state even when the wait ends in TIMEOUT.
            reach[s.id] = now
            extHub.noteReach(s.id, now)
            if (now == Reach.ONLINE) return Wait.ONLINE
            // Still locked is only reported once enough time has passed, and only in the first rounds.
            if (now == Reach.WAITING_UNLOCK && waited >= stillLockedAfterMs && round < 3) return Wait.STILL_LOCKED
            delay(unlockPollMs)
            waited += unlockPollMs
        }
        return Wait.TIMEOUT
    }

    private suspend fun learnKey(s: Server, panel: UnlockPanel) {
        val target = Commands.unlockTarget(s, hosts)
        if (target == null) { failUnlock(panel, "This server has no unlock address."); return }
        // A missing ssh gives an empty scan, which fails on the blank check below.
        val scan = withContext(platform.io) {
            ssh?.keyScan(target).orEmpty()
        }
        val key = UnlockOutput.keyLines(scan)
        if (key.isBlank()) {
            failUnlock(panel, "Couldn't read the unlock address's identity. Is the server up and waiting for its password?")
            return
        }
        val fp = withContext(platform.io) {
            ssh?.fingerprints(key).orEmpty()
        }
        // The key and fingerprints are set before the phase changes, so the NEW_KEY view never
        // shows empty fields.
        panel.keyLines = key
        panel.fingerprints = UnlockOutput.fingerprints(fp)
        panel.phase = UnlockPhase.NEW_KEY
        panel.message = ""
    }

    /**
     * @param app passed on to the launcher when the link goes to the system browser.
     */
    fun openUrl(url: String, app: Boolean = true) {
        // Help links open in a tab when the settings ask for that, else in the system browser.
        if (isHelpUrl(url)) {
            // force skips the outside-link check, so help links still open in a tab when other
            // outside links go to the browser.
            if (settings.helpIn == "tabs" && openWebTab(url, force = true)) return
            openSystem(url, false)
            return
        }
        if (outsideOnComputer(url)) { openSystem(url, false); return }
        val route = WebTabRules.route(
            url, settings.webIn,
            platform.webTabs.available && platform.webTabs.linksInTabs, wide,
            platform.webTabs.linksInPages,
        )
        when (route) {
            // If a tab can't be opened after all, the link falls back to the system browser.
            WebTabRules.Route.TAB -> if (!openWebTab(url)) openSystem(url, app)
            else -> openSystem(url, app)
        }
    }

    private fun isHelpUrl(url: String): Boolean {
        val host = WebMatch.hostOf(url)?.lowercase() ?: return false
        return host == "helpsite.example" || (host.endsWith(".helpsite.example") && host.startsWith("wiki."))
    }

    /** Opens a link that a web tab sends out. */
    private fun openOutside(url: String) {
        // On a narrow screen with pages, the link goes back through openUrl so the normal routing
        // decides, with app false.
        if (!wide && platform.webTabs.linksInPages) openUrl(url, false) else openSystem(url, false)
    }

    /** Links to other sites go to the system browser when web tabs exist but pages don't. */
    private fun outsideOnComputer(url: String): Boolean =
        platform.webTabs.available && !platform.webTabs.linksInPages && !ownServerUrl(url)

    /** Whether [url] points at a known server's address or at a domain that has a home or servers. */
    internal fun ownServerUrl(url: String): Boolean {
        val host = WebMatch.hostOf(url)?.lowercase() ?: return false
        // A value that hostOf can't parse is kept as it is, so a bare host name still matches.
        val known = servers.toList().flatMap {
            listOfNotNull(it.host, it.privateHost, it.webUrl) + (it.paired?.addresses ?: emptyList())
        }.mapNotNull { WebMatch.hostOf(it) ?: it }.map { it.lowercase() }.filter { it.isNotBlank() }
        if (host in known) return true
        // Walks the host's suffixes without reaching the last label alone: "a.b.example.org"
        // checks "a.b.example.org", "b.example.org" and "example.org", never "org".
        val labels = host.split('.')
        if (labels.size < 2) return false
        for (start in 0 until labels.size - 1) {
            // A failing domain lookup counts as a domain with no sites rather than stopping the
            // search.
            val hasSites = runCatching {
                val row = domains.row(labels.drop(start).joinToString("."))
                row != null && (row.home != null || row.servers.isNotEmpty())
            }.getOrDefault(false)
            if (hasSites) return true
        }
        return false
    }

    fun openSystem(url: String, app: Boolean = false) = report(platform.launcher.openUrl(url, app, settings.browser))

    /**
     * Opens [url] in a web tab. Returns false when the link belongs in the system browser
     * or no tab could be opened. [show] false opens the tab without switching to it.
     */
    fun openWebTab(url: String, title: String? = null, show: Boolean = true, owner: String? = null, force: Boolean = false): Boolean {
        if (!force && outsideOnComputer(url)) return false
        // The route is checked as if the setting were "tabs", so only what the platform supports
        // and the screen width decide here.
        if (WebTabRules.route(url, "tabs", platform.webTabs.available && platform.webTabs.linksInTabs, wide, platform.webTabs.linksInPages)
            != WebTabRules.Route.TAB) return false
        // Set once the tab exists; the callbacks below may run before that.
        var opened: TermTab? = null
        val opts = WebOpen(
            title ?: WebTabRules.nameFor(url),
            url,
            null,
            cookiePath = "lp_web",
            onHostClick = { openOutside(it) },
            // Track where the page has got to.
            onNav = { opened?.url = it },
            // On a wide screen, links open in a tab of their own for the same server.
            onWide = if (wide) { target ->
                if (!openWebTab(target, owner = opened?.serverId)) openSystem(target)
            } else null,
            onTitle = { t -> if (opened != null && t.isNotBlank()) opened?.title = t.take(80) },
            nav = !wide,
            onEscape = { notice -> openSystem(notice) },
        )
        val session = platform.webTabs.open(opts) ?: return false
        // On a narrow screen a page has no server. On a wide one it takes the owner, else the
        // selected server, else none.
        val sid = if (wide) owner ?: selected ?: "" else ""
        val tab = TermTab(newId(), sid, opts.title, kind = TabKind.WEB)
        opened = tab
        tab.session = session
        tab.url = url
        tab.site = WebTabRules.nameFor(url)
        tab.filler = fillerFor(session)
        if (wide) {
            terminalTabs.add(tab)
            if (show) {
                screen = Screen.Home
                // Switches server only when the tab has one and it isn't already selected.
                if (tab.serverId.isNotEmpty() && selected != tab.serverId) select(tab.serverId)
                activeTab = tab.id
            }
        } else {
            // Remember the page this one was opened from.
            tab.opener = currentTab()
            pages.add(tab)
            // Trimmed after adding, so the new page counts toward the limit.
            trimPages()
            if (show) showTab(tab)
        }
        return true
    }

    /**
     * Moves the active tab by [delta] through the selected server's tabs, with the
     * no-tab entry first. Wide screens only.
     */
    fun cycleTab(delta: Int) {
        if (!wide) return
        setTermPage(null)
        // The null entry stands for "no tab", so cycling past the last tab returns to none.
        val order = tabsFor(selected).map { it.id }
        activeTab = WebTabRules.cycle(
            listOf<String?>(null) + order, activeTab,
            delta,
        )
    }


    /** The open tabs that belong to [serverId]; a null id means tabs without a server. */
    fun tabsFor(serverId: String?): List<TermTab> = openTabs().filter { it.serverId == (serverId ?: "") }

    /** The selected server's tabs, shown as panes on the home screen of a wide layout. */
    fun paneTabs(): List<TermTab> =
        if (!wide || screen != Screen.Home) emptyList() else selected?.let { tabsFor(it) } ?: emptyList()


}
