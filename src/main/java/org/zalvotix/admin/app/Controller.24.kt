package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Platform

class Controller(
    private val platform: Platform,
    private val scope: CoroutineScope,
) {
    val servers: SnapshotStateList<Server> = mutableStateListOf()

    val terminalTabs: SnapshotStateList<TermTab> = mutableStateListOf()

    var newTabAsk: Boolean by mutableStateOf(false)

    /** A certificate waiting to be trusted. */
    var certAsk: CertAsk? by mutableStateOf(null)

    var webPage: TermTab? by mutableStateOf(null)

    val panels: SnapshotStateList<TermTab> = mutableStateListOf()

    val spares: SnapshotStateMap<String, TermTab> = mutableStateMapOf()

    internal var spareDelayMs: Long = 0

    private val panelUsed: MutableMap<String, Long> = mutableMapOf()

    val pages: SnapshotStateList<TermTab> = mutableStateListOf()

    private val pageMax = 20

    val phoneTabs: SnapshotStateList<TermTab> = mutableStateListOf()

    fun paneTab(): TermTab? =
        if (wide && screen == Screen.Home) terminalTabs.find { it.id == activeTab && it.serverId == selected }
        else null

    fun closeActiveTab() {
        activeTab?.let { closeTab(it) }
    }

    /** True when the notebook bar is on screen. */
    fun tabsShown(): Boolean = wide && (terminalTabs.isNotEmpty() || platform.terminals.available || platform.webTabs.linksInTabs)

    private var tabsRestored = false

    fun restoreTabs() {
        if (tabsRestored) return
        tabsRestored = true
        // A missing, unreadable or malformed cache file restores nothing rather than failing.
        val saved = runCatching {
            platform.cache.read("open-tabs.json")?.let { appJson.decodeFromString(SavedTabs.serializer(), it) }
        }.getOrNull()
        val toOpen = saved?.tabs.orEmpty()
        // Tabs are reopened only when web tabs exist and links open in tabs.
        if (toOpen.isEmpty() || !platform.webTabs.available || !platform.webTabs.linksInTabs) return
        scope.launch {
            val known = servers.map { host -> "https://" + host.url.trimEnd('/').removeSuffix("/panel").removePrefix("https://").removePrefix("http://") }
            for (item in toOpen) {
                val address = item.url ?: continue
                val server = item.serverId ?: continue
                // Only reopen pages that belong to a server that is still known.
                if (known.none { address == it || address.startsWith("$it/") }) continue
                // A page whose server id no longer matches a server is skipped, even if its
                // address matched a base.
                openPanel(servers.find { it.id == server } ?: continue, address)
            }
        }
    }

    fun webTabCount(): Int = terminalTabs.size + panels.size + pages.size

    fun savedTabs(): SavedTabs = SavedTabs(
        (terminalTabs + panels + pages)
            .filter { it.kind == TabKind.WEB && it.guide == null }
            .sortedBy { it.openedAt }
            .mapNotNull {
                // Panel and backup tabs keep no URL and are restored from server id and last path;
                // other tabs are kept only when WebTabRules gives a savable URL.
                if (it.panel || it.backup) SavedTab(null, it.title, it.serverId, it.lastPath)
                else WebTabRules.savable(it.url)?.let { url ->
                    SavedTab(url = url, title = it.title, backup = it.serverId.takeIf { id -> id.isNotEmpty() })
                }
            },
    )

    fun rememberTabs() {
        // Saving is skipped until restoreTabs has run, so an early save cannot overwrite the
        // stored tabs before they are read back.
        if (!tabsRestored) return
        runCatching { platform.cache.write("open-tabs.json", appJson.encodeToString(SavedTabs.serializer(), savedTabs())) }
    }

    /**
     * Trusts a site certificate: the fingerprint is pinned for its origin on the
     * server (in the pairing when paired, else in the server's web pins), and the
     * server's pages and panels are closed and its panel opened again.
     */
    fun trustCert(a: CertAsk) {
        val index = servers.indexOfFirst { it.id == a.serverId }
        if (index >= 0) {
            val s = servers[index]
            // A paired server keeps the pin in its pairing, otherwise in webPins; fingerprints are
            // stored lowercase.
            servers[index] = s.paired?.let { p ->
                s.copy(paired = p.copy(pins = p.pins + (a.origin to a.fingerprint.lowercase())))
            } ?: s.copy(webPins = s.webPins + (a.origin to a.fingerprint.lowercase()))
            save()
        }
        certAsk = null
        if (webPage?.serverId == a.serverId) webPage = null
        // Pages and panels of this server are closed so they load again with the new pin.
        pages.filter { it.serverId == a.serverId }.forEach { runCatching { it.session?.close() }; pages.remove(it) }
        dropPanels(a.serverId)
        servers.find { it.id == a.serverId }?.let { openPanel(it) }
    }

    /** A site certificate waiting for the user to trust it. */
    class CertAsk(val serverId: String, val origin: String, val fingerprint: String, val changed: Boolean)

    private fun warmSpare(s: Server) {
        /**
         * Spares are warmed only on narrow screens.
         */
        if (wide) return
        scope.launch { setupWarmSpare(s) }
    }

    private suspend fun setupWarmSpare(s: Server) {
        dropSpare(s.id)
        delay(spareDelayMs)
    }

    private fun dropSpare(serverId: String) {
        spares.remove(serverId)?.also { runCatching { it.session?.close() } }
    }

    private fun panelOf(serverId: String): TermTab? =
        webPage?.takeIf { it.serverId == serverId && it in panels } ?: panels.filter { it.serverId == serverId }.maxByOrNull { panelUsed[it.id] ?: 0L }

    private fun dropPanels(serverId: String) {
        panels.filter { it.serverId == serverId }.forEach { tab ->
            runCatching { tab.session?.close() }
            panels.remove(tab)
        }
        dropSpare(serverId)
    }

    private fun leave(tab: TermTab?) {
        tab ?: return
        // A panel or page whose session exists and has not failed stays open in the background;
        // one with no session or a failed session is closed and removed.
        if ((tab in panels || tab in pages) && tab.session?.failed == false) return
        runCatching { tab.session?.close() }
        panels.remove(tab)
        pages.remove(tab)
    }

    fun showPanel(tab: TermTab) {
        if (tab !in panels) panels.add(tab)
        panelUsed[tab.id] = c_now()
        showTab(tab)
    }

    fun closePanel(tab: TermTab) {
        runCatching { tab.session?.close() }
        panels.remove(tab)
        // If the closed panel was in view, the view moves to the newest remaining panel of the
        // same server, or to nothing.
        if (webPage === tab) webPage = panels.findLast { it.serverId == tab.serverId }
        // The spare is dropped only once the server has no panels left.
        if (panels.none { it.serverId == tab.serverId }) dropSpare(tab.serverId)
    }

    private fun trimPages() {
        while (pages.size > pageMax) {
            // Oldest pages close first, but the page in view never does; if it is the only
            // candidate, trimming stops above the limit.
            val closing = pages.firstOrNull { it !== webPage } ?: return
            runCatching { closing.session?.close() }
            pages.remove(closing)
        }
    }

    /** Every open tab, sorted by when it was opened. */
    fun openTabs(): List<TermTab> = ((if (wide) terminalTabs else panels + pages) + phoneTabs).sortedBy { it.openedAt }

    fun isOpen(tab: TermTab): Boolean = panels.contains(tab) || pages.contains(tab) || phoneTabs.contains(tab) || terminalTabs.contains(tab)

    /** The tab in view, whichever kind it is. */
    fun currentTab(): TermTab? =
        termPage ?: webPage?.takeIf { it.guide == null } ?: if (wide) terminalTabs.find { it.id == activeTab } else null

    fun isCurrent(tab: TermTab?): Boolean = currentTab() === tab

    /**
     * Brings a tab to the view. The web page that was showing is left, which
     * closes it unless it is a working panel or page.
     */
    fun showTab(tab: TermTab?) {
        // The previous web page is left before the view changes, so a dead tab is not kept behind
        // the new one.
        webPage?.let { if (it !== tab) leave(it) }
        when {
            tab == null -> {
                webPage = null
                termPage = null
                // activeTab is cleared only on wide screens.
                if (wide) activeTab = null
            }
            tab in terminalTabs -> {
                webPage = null
                termPage = null
                activeTab = tab.id
            }
            tab in phoneTabs -> {
                tab.unseen = false
                webPage = null
                termPage = tab
            }
            else -> {
                termPage = null
                webPage = tab
                if (tab in panels) panelUsed[tab.id] = c_now()
            }
        }
    }

    companion object {
        fun looksLikeZalvoTix(body: String): Boolean = try {
            val jsonObject = Json.parseToJsonElement(body).jsonObject
            "etag" in jsonObject || "hostedWith" in jsonObject || "accent" in jsonObject
        } catch (e: Exception) {
            false
        }
    }

}
