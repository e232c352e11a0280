package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.WebOpen
import org.zalvotix.admin.web.WebPolicy
import kotlin.coroutines.resume

class Controller(
    private val platform: Platform, private val scope: CoroutineScope, private val pair: PairHub,
    private val terminalTabs: SnapshotStateList<TermTab>, private val sso: MemberSso,
    private val panels: SnapshotStateList<TermTab>, private val spares: SnapshotStateMap<String, TermTab>,
    private val panelMax: Int, private val pages: SnapshotStateList<TermTab>, val phoneTabs: SnapshotStateList<TermTab>,
) {
    class CertAsk(val serverId: String, val origin: String, val fingerprint: String, val changed: Boolean)

    companion object {
        /** True when [body] is a JSON object carrying one of the ZalvoTix keys; anything unparsable is not. */
        fun looksLikeZalvoTix(body: String): Boolean = try {
            val o = Json.parseToJsonElement(body).jsonObject
            "etag" in o || "hostedWith" in o || "accent" in o
        } catch (e: Exception) {
            false
        }
    }

    /** Drop a tab everywhere it might be seated so nothing lingers after close. */
    private fun drop(tab: TermTab) {
        runCatching { tab.session?.close() }
        panels.remove(tab); pages.remove(tab); phoneTabs.remove(tab)
        if (tab in terminalTabs) {
            terminalTabs.remove(tab)
            if (activeTab == tab.id) activeTab = null
        }
        if (webPage === tab) webPage = null
        if (termPage === tab) termPage = null
        if (tab.serverId.isNotEmpty() && panels.none { it.serverId == tab.serverId }) dropSpare(tab.serverId)
    }

    /** Close one tab from anywhere. A terminal goes through the usual close; anything else is dropped, and if it was on screen its opener is shown, as long as that opener is still open and isn't the tab itself. */
    fun closeAnyTab(tab: TermTab) {
        if (tab in terminalTabs) {
            closeTab(tab.id)
            return
        }
        val wasCurrent = isCurrent(tab)
        val back = tab.opener?.takeIf { it !== tab && isOpen(it) }
        drop(tab)
        if (wasCurrent) showTab(back)
    }

    /** Close every tab in [among] except [keep]; without a [keep], go home. */
    fun closeOtherTabs(keep: TermTab?, among: List<TermTab> = openTabs()) {
        among.toList().forEach { if (it !== keep) drop(it) }
        if (keep == null) showTab(null)
    }

    /** A short place name for the top bar from a server path: known system pages get fixed names, anything else is derived from the path itself. */
    internal fun placeOf(path: String): String {
        /** Title-case a URL slug: dashes/underscores to spaces, first letter uppercase. */
        fun nice(slug: String): String = slug.replace('-', ' ').replace('_', ' ').replaceFirstChar { it.uppercase() }

        val bits = path.substringBefore('?').substringBefore('#').trim(*charArrayOf()).split(*charArrayOf()).filter { it.isNotBlank() }
        if (bits.isEmpty() || bits[0] == "dashboard") return "Dashboard"
        val last = bits.last()
        return when {
            bits[0] == "apps" -> "Apps"
            bits[0] == "tasks" -> "Tasks"
            bits[0] == "app" && bits.size > 1 -> nice(bits[1])
            idLike(last) -> if (bits.size > 1 && bits[bits.size - 2] in setOf("users", "people", "person")) "Person" else if (bits.size > 1) nice(bits[bits.size - 2]) else "Page"
            else -> nice(last)
        }
    }

    /** Looks like a row id, not a word: it contains a digit and matches one of the id patterns. */
    internal fun idLike(w: String): Boolean =
        w.any { it.isDigit() } && (Regex("", RegexOption.IGNORE_CASE).matches(w) || Regex("", RegexOption.IGNORE_CASE).matches(w))

    /** Finds a readable name for the tab's page in the background and hands it to [then]. */
    private fun headingName(t: TermTab, then: (String) -> Unit) {
        scope.launch {
            t.title.takeIf { it.isNotBlank() }?.let(then)
        }
    }

    /** Opens a sign-in web view for [server] at [url]; null when web tabs aren't available or the view couldn't be opened. */
    internal fun openSsoPage(server: Server, url: String): SsoPage? {
        if (!platform.webTabs.available) return null
        val stored = server.webPins + (server.paired?.pins ?: emptyMap())
        val pins = WebPolicy.pinsForOwn(listOfNotNull(server.webUrl) + (server.paired?.addresses.orEmpty()) + pair.panelWays(server), stored)
        val session = platform.webTabs.open(WebOpen(title = "Sign-in", startUrl = url, injectJs = null, profile = "${server.id}", pins = pins,
            onLink = {}, log = { platform.log("web ${server.name} $it") })) ?: return null
        return object : SsoPage {
            override fun emit(js: String) {
                session.evaluate(js)
            }

            override suspend fun read(js: String): String? =
                suspendCancellableCoroutine { k -> session.evaluate(js) { if (k.isActive) k.resume(it.ifEmpty { null }) } }
        }
    }

    private fun c_now(): Long = platform.now()

    fun resumeKey(serverId: String): String = "lp.resume.$serverId"

    /** Open [url] in a web tab for [server]. Returns false when there is no web view or it couldn't be opened, and the address went to openUrl instead. */
    fun openWeb(
        server: Server, url: String, title: String, script: String? = null,
        panel: Boolean = false, spare: Boolean = false, show: Boolean = true,
        backup: Boolean = false,
    ): Boolean {
        if (!platform.webTabs.available) { openUrl(url, true); return false }
        var created: TermTab? = null
        val stored = server.webPins + (server.paired?.pins ?: emptyMap())
        val pins = WebPolicy.pinsForOwn(listOfNotNull(server.webUrl) + (server.paired?.addresses.orEmpty()) + pair.panelWays(server), stored)
        // On the wide body with links-in-tabs, links open their own web tabs, falling back to the system browser.
        val tabOut: ((String) -> Unit)? = if (platform.webTabs.linksInTabs && wide)
            { u -> if (!openWebTab(u, serverId = server.id)) openSystem(u) } else null
        val session = platform.webTabs.open(WebOpen(
            title = title, startUrl = url, injectJs = script, profile = server.id.toString(), pins = pins,
            // The web session's sign-in token is stored under the server's resume key.
            persistWebToken = { token -> runCatching { platform.secrets.put(resumeKey(server.id), token) } },
            onLink = { openOutside(it) },
            onCert = { origin, fp -> certAsk = CertAsk(server.id, origin, fp, changed = (server.webPins + (server.paired?.pins ?: emptyMap()))[origin] != null) },
            onNavigate = { nowUrl ->
                val t = if (panel) created else null
                if (t != null) {
                    val path = ("/" + nowUrl.substringAfter("://").substringAfter('/', "")).takeUnless { it.contains("") }
                    if (path != null) {
                        val place = placeOf(path)
                        t.place = place
                        // An id-shaped last segment gets replaced by the page's heading, unless the place moved on meanwhile.
                        if (idLike(path.substringBefore('?').substringBefore('#').trimEnd(*charArrayOf()).substringAfterLast('/'))) {
                            val tab = t
                            headingName(t) { n -> if (tab.place == place) tab.place = n }
                        }
                    }
                    WebPolicy.panelPath(url, nowUrl)?.let { t.lastPath = it }
                }
            },
            onStateReset = if (panel && server.paired?.isMember == false) { { created?.let { signBackIn(server, it, WebPolicy.origin(url)) } } } else null,
            onLinkInTabs = tabOut,
            // Ordinary pages follow the title the web view reports; panels and backup views keep theirs.
            onTitle = { p -> if (!panel && !backup) created?.let { if (p.isNotBlank()) it.title = p.take(80) } },
            log = { platform.log("web ${server.name} $it") },
            browser = { u -> openSystem(u) },
        )) ?: run { openUrl(url); return false }
        val tab = TermTab(newId(), server.id, title, kind = TabKind.WEB)
        created = tab
        tab.session = session; tab.panel = panel; tab.backup = backup
        // The site name follows the page's origin; backup views have none.
        tab.site = if (backup) null else WebPolicy.origin(url)?.let(WebTabRules::nameFor)
        if (!panel && !backup) {
            val gate = sso.gateFor(server, session, url)
            tab.gate = gate
            tab.filler = fillerFor(session) { gate != null && gate.quietOn(it) }
        }
        if (!panel) tab.url = url

        // A spare (narrow body only) is kept per server, not shown.
        if (spare && !wide) { tab.place = "Dashboard"; dropSpare(server.id); spares[server.id] = tab; return true }
        if (wide) {
            terminalTabs += tab
            if (show) { screen = Screen.Home; select(server.id); activeTab = tab.id }
        } else {
            // Ordinary pages remember the tab that was current when they opened; panels take no opener.
            tab.opener = if (panel) null else currentTab()
            // Panels are capped per server, the oldest closing first.
            if (panel) {
                val n = panels.count { it.serverId == server.id }
                if (n >= panelMax) closePanel(panels.first { it.serverId == server.id })
                panels += tab; warmSpare(server)
            } else { pages += tab; trimPages() }
            if (show) showTab(tab)
        }
        return true
    }

    /** Signs a panel tab back in; runs at most once per tab, and only while it has a session. */
    private fun signBackIn(server: Server, tab: TermTab, address: String?) {
        if (tab.resigning || tab.session == null) return
        tab.resigning = true
        scope.launch {
            val session = tab.session ?: return@launch
            tab.gate = sso.gateFor(server, session, address ?: return@launch)
        }
    }

    var termPage: TermTab? by mutableStateOf(null)

    /** Brings [tab] on screen. */
    fun openTab(tab: TermTab) = showTab(tab)

    /** Task tabs still running. */
    fun tasksRunning(): Int = phoneTabs.count { it.task && it.status == TabStatus.RUNNING }

    /** Task tabs with results not yet looked at. */
    fun tasksUnseen(): List<TermTab> = phoneTabs.filter { it.task && it.unseen }
}
