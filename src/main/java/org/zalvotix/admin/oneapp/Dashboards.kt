package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.model.Server

/** Parses, filters and stores the dashboard links servers declare. */
object Dashboards {
    private val ID = Regex("[a-z0-9_]{1,64}")
    private val URL = Regex("https?://[^\\s/]+([/?#]\\S*)?", RegexOption.IGNORE_CASE)
    private val ICONS = setOf("home", "shield", "globe", "grid")

    fun parse(answer: JsonObject): List<DashboardLink> {
        val arr = answer["dashboards"] as? JsonArray ?: return emptyList()
        // Entries that are not objects or fail validation are dropped; for a repeated id the first
        // valid entry wins.
        return arr.mapNotNull { (it as? JsonObject)?.let(::parseLink) }
            .distinctBy { it.id }
    }

    private fun parseLink(j: JsonObject): DashboardLink? {
        // An id of 1 to 64 lowercase letters, digits or underscores is required, or the whole
        // entry is skipped.
        val id = j.str("id")?.takeIf(ID::matches) ?: return null
        // Trimmed before matching; the scheme is http or https in any case, and the host cannot
        // hold whitespace or a slash.
        val url = j.str("url")?.trim()?.takeIf(URL::matches) ?: return null
        // Control characters are removed and the name is cut to 60 chars; a blank result falls
        // back to the id.
        val name = j.str("name")
            ?.filter { it.code >= 0x20 }?.trim()?.take(60)?.takeIf { it.isNotBlank() }
            ?: id
        val icon = j.str("icon")?.takeIf { it in ICONS } ?: "grid"
        return DashboardLink(id, name, url, icon)
    }

    /**
     * Numbers and booleans give null, so an unquoted "id": 5 is rejected.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Whether an app id names a Dashy instance. */
    private fun isDashy(app: String) = app == "dashy" || app.startsWith("dashy_")

    /** For a member, Dashy tiles not already declared as dashboards are added as
     *  dashboard links (when their address is a valid URL); otherwise the list
     *  is returned unchanged. */

    fun forMember(list: AppList, member: Boolean): AppList {
        if (!member) return list
        val present = list.dashboards.map { it.id }.toSet()
        val promoted = list.tiles
            .filter { isDashy(it.app) && it.app !in present }
            .mapNotNull { t ->
                val url = t.address?.trim()
                    ?.takeIf(URL::matches)
                    ?: return@mapNotNull null
                val name = t.title.filter { it.code >= 0x20 }.trim().take(60)
                    .ifBlank { "Dashboard" }
                DashboardLink(t.app, name, url, "grid")
            }
        if (promoted.isEmpty()) return list
        return AppList(list.tiles, list.dashboards + promoted)
    }

    /** Drops the tiles whose app is one of the given dashboards. */
    fun appsWithout(tiles: List<AppTile>, dashboards: List<DashboardLink>): List<AppTile> {
        if (dashboards.isEmpty()) return tiles
        val ids = dashboards.map { it.id }.toSet()
        return tiles.filter { it.app !in ids }
    }

    // Key of a dashboard across servers, "serverId/dashboardId", so two servers
    // may use the same dashboard id.
    fun key(serverId: String, dashboardId: String) = "$serverId/$dashboardId"

    // Every dashboard link declared by the paired servers that share apps
    // (no sections listed, or "apps" among them), skipping [moved] servers.
    fun all(
        servers: List<Server>,
        lists: Map<String, List<DashboardLink>>,
        moved: (Server) -> Boolean = { false },
    ): List<DashboardAt> =
        servers
            .filter { srv ->
                srv.paired != null && !moved(srv) &&
                    (srv.paired?.sections ?: emptyList()).let { s -> s.isEmpty() || "apps" in s }
            }
            .flatMap { s -> (lists[s.id] ?: emptyList()).map { DashboardAt(s, it) } }

    // With a single server, its dashboard if there is exactly one
    fun lone(servers: List<Server>, all: List<DashboardAt>): DashboardAt? =
        if (servers.size == 1) all.singleOrNull() else null

    fun encode(lists: Map<String, List<DashboardLink>>): String =
        buildJsonObject {
            lists.forEach { (k, v) ->
                put(k, buildJsonObject {
                    put("dashboards", buildJsonArray {
                        v.forEach { d ->
                            add(buildJsonObject {
                                put("id", d.id); put("name", d.name)
                                put("url", d.url); put("icon", d.icon)
                            })
                        }
                    })
                })
            }
        }.toString()

    fun decode(text: String): Map<String, List<DashboardLink>> {
        // Malformed text or a non-object root yields an empty map; decoding reruns the parse
        // checks.
        val obj = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            ?: return emptyMap()
        return obj.mapNotNull { (k, v) -> (v as? JsonObject)?.let { k to parse(it) } }
            .toMap()
    }

    /** What to show at startup: home, wait for the lists, or open a dashboard. */
    sealed class Start {
        object Home : Start()
        object Wait : Start()
        class Open(val at: DashboardAt) : Start()
    }

    /** Picks the start screen: the [chosen] dashboard ("serverId/dashboardId")
     *  if it exists, otherwise the only dashboard of the paired servers; waits
     *  while a needed list has not loaded. */
    fun atStart(
        on: Boolean,
        chosen: String?,
        servers: List<Server>,
        lists: Map<String, List<DashboardLink>>,
    ): Start {
        if (!on) return Start.Home
        val all = servers.filter { it.paired != null }
        if (chosen != null) {
            // The server id is the text before the first '/'; without a '/', the whole string is
            // used.
            val at = all.firstOrNull { it.id == chosen.substringBefore('/') }
                ?: return Start.Home
            // Only the chosen server's list is awaited here.
            val dashes = lists[at.id] ?: return Start.Wait
            // A dashboard on a server that does not share apps is filtered out here, so that
            // choice gives Home.
            return Dashboards.all(listOf(at), mapOf(at.id to dashes))
                .firstOrNull { Dashboards.key(at.id, it.dash.id) == chosen }
                ?.let(Start::Open) ?: Start.Home
        }
        // Wait until every paired server's list has loaded.
        if (all.any { lists[it.id] == null }) return Start.Wait
        // Several dashboards open nothing and give Home.
        return Dashboards.all(all, lists).singleOrNull()?.let(Start::Open) ?: Start.Home
    }

    /**
     * An unknown or null choice falls back to the only dashboard; with none or several it gives
     * null.
     */
    fun startChoice(chosen: String?, all: List<DashboardAt>): DashboardAt? =
        all.firstOrNull { it.key == chosen } ?: all.singleOrNull()
}
