package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.PanelLink
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.RecentOpen
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.Snap
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.ui.WebAddress
import java.util.Locale

class Controller(
    private val platform: Platform,
    private val scope: CoroutineScope,
    private val servers: SnapshotStateList<Server>,
    private val reach: SnapshotStateMap<String, Reach>,
    private val selfHeal: SelfHealHub,
    private val pair: PairHub,
    private val setup: ServerSetup,
    private val keys: ManagedKeys,
    private val deviceKeys: DeviceKeyHub,
) {
    private val status: SnapshotStateMap<String, ServerStatus> = mutableStateMapOf()
    private val sshMode: SnapshotStateMap<String, SshMode> = mutableStateMapOf()
    private val cpuHistory: SnapshotStateMap<String, List<CpuSample>> = mutableStateMapOf()
    private val sshNote: SnapshotStateMap<String, String> = mutableStateMapOf()
    private val gates = HashMap<String, PollGate>()
    private val snaps = HashMap<String, Snap>()
    private val lastFull = HashMap<String, Long>()
    private var reconcileOnOpen = false

    var hiddenRoles by mutableStateOf<Set<Role>>(emptySet())

    companion object {
        /** True when the body is a JSON object carrying one of the ZalvoTix marker keys. */
        fun looksLikeZalvoTix(body: String): Boolean = try {
            // jsonObject throws for arrays and primitives, which the catch turns into false.
            val o = Json.parseToJsonElement(body).jsonObject
            "etag" in o || "hostedWith" in o || "accent" in o
        } catch (e: Exception) {
            false
        }
    }

    /** Replace a server's panel links; blank URLs are dropped, and any URL that can't be normalised rejects the whole save. */
    fun saveLinks(id: String, links: List<PanelLink>): Boolean {
        val i = servers.indexOfFirst { it.id == id }
        if (i < 0) return false
        val clean = links.filter { it.url.isNotBlank() }.map { link ->
            val url = WebAddress.normalise(link.url) ?: return false
            link.copy(link.label.trim(), url)
        }
        servers[i] = servers[i].copy(links = clean)
        save()
        say("Links saved")
        return true
    }

    internal fun ownsRoute(s: Server): Boolean =
        s.sshAlias != null || s.keyPath != null || s.paired != null || s.sshNames.isNotEmpty()

    /** Remove a server and drop everything kept for it. */
    fun remove(s: Server) {
        // A throw from forgetFile counts as not forgotten. The server is still removed; the user
        // is only warned.
        val forgotten = runCatching { sshNames.forgetFile(s) }.getOrDefault(false)
        if (!forgotten) {
            say(
                "${s.name} was removed, but its SSH names file in ~/.ssh/config.d (lp-${s.id}.conf) was left because a copy couldn't be kept first.",
                true,
            )
        }
        servers.removeAll { it.id == s.id }
        reach.remove(s.id)
        dropPanels(s.id)
        status.remove(s.id)
        cpuHistory.remove(s.id)
        sshMode.remove(s.id)
        sshNote.remove(s.id)
        gates.remove(s.id)
        snaps.remove(s.id)
        lastFull.remove(s.id)
        health.forget(s.id)
        selfHeal.forget(s.id)
        security.forget(s.id)
        caps.forget(s.id)
        backupServers.forget(s.id)
        deviceKeys.forget(s.id)
        storageBoxes.forget(s.id)
        weekly.forget(s.id)
        backupKeys.forget(s.id)
        if (opened == s.id) opened = null
        if (selected == s.id) selected = null
        if (settings.lastServer == s.id) settings = settings.copy(lastServer = null)
        setup.forget(s)
        forgetTraces(s.id)
        save()
    }

    /** Drop a server from recent opens, enrolled devices and key places; keys left with no place are dropped. */
    fun forgetTraces(id: String) {
        editSettings { st ->
            val prefix = "server:$id:"
            st.copy(
                recent = st.recent.filter { it.id != id },
                enrolled = st.enrolled.map { d ->
                    if (id in d.servers) d.copy(servers = d.servers - id) else d
                },
                keys = st.keys.mapNotNull { r ->
                    if (r.places.none { it.startsWith(prefix) }) r
                    else r.copy(places = r.places.filterNot { it.startsWith(prefix) })
                        .takeIf { it.places.isNotEmpty() }
                },
            )
        }
    }

    fun hasTraces(id: String): Boolean {
        val st = settings
        if (st.recent.any { it.id == id }) return true
        if (st.enrolled.any { id in it.servers }) return true
        // Uses the same "server:<id>:" prefix as forgetTraces, so whatever forgetTraces removes
        // stops counting here.
        if (st.keys.any { r -> r.places.any { it.startsWith("server:$id:") } }) return true
        return id in st.vaultForgetPending || st.pendingCleanups.any { it.server.id == id }
    }

    val selectedServer: Server?
        get() = servers.firstOrNull { it.id == selected }

    fun select(id: String?) {
        // The section resets to the overview only when a different server is chosen.
        if (id != selected) section = ServerSection.OVERVIEW
        selected = id
        opened = id
        activeTab = null
        var st = settings.let { if (it.lastServer != id) it.copy(lastServer = id) else it }
        if (id != null) {
            val now = platform.now()
            val top = st.recent.firstOrNull()
            // Re-opening the same server within a minute doesn't push a new recent entry.
            if (top == null || top.id != id || now - top.at >= 60_000L) {
                // Moves the id to the front, drops its older entry and keeps at most 8.
                st = st.copy(recent = (listOf(RecentOpen(id, now)) + st.recent.filter { it.id != id }).take(8))
            }
        }
        // Writes only when something changed, so repeated selects don't save.
        if (st != settings) {
            settings = st
            save()
        }
        // Runs in the scope so select returns without waiting for reconcile.
        if (id != null && reconcileOnOpen) {
            servers.firstOrNull { it.id == id }?.let { server ->
                scope.launch { reconcile(server) }
            }
        }
    }

    /** Every space-separated word of the query must appear in the server's searchable text. */
    fun matches(s: Server, q: String): Boolean {
        // Locale.ROOT keeps case folding the same on every device locale. A blank query matches
        // every server.
        val words = q.trim().lowercase(Locale.ROOT).split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return true
        val hay = listOfNotNull(s.name, s.host, s.sshAlias, s.group, s.notes, Commands.providerName(s))
            .joinToString(" ")
            .lowercase(Locale.ROOT)
        // Words match as substrings, so "prod web" matches a server named "webprod".
        return words.all { it in hay }
    }

    fun visibleGroups(): List<Pair<String, List<Server>>> =
        grouped().map { (name, list) ->
            name to list.filter {
                // Hidden roles are ignored when grouping by the user's own groups.
                matches(it, search) && (settings.groupBy == "mine" || Roles.of(it) !in hiddenRoles)
            }
        }.filter { it.second.isNotEmpty() }

    fun visibleServers(): List<Server> = visibleGroups().flatMap { it.second }

    /** Move the selection through the visible servers, clamped at both ends. */
    fun step(delta: Int) {
        val list = visibleServers()
        if (list.isEmpty()) return
        val at = list.indexOfFirst { it.id == selected }
        // If nothing visible is selected, moving forward starts at the first server and moving
        // back at the last.
        val i = if (at < 0) {
            if (delta > 0) 0 else list.lastIndex
        } else {
            (at + delta).coerceIn(list.indices)
        }
        select(list[i].id)
    }

    fun groupKey(s: Server): String? =
        if (settings.groupBy == "mine") s.group?.takeIf { it.isNotBlank() }
        else Roles.of(s).title
}
