package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class AppApi {
    /** The app tiles from /apps. */
    fun apps(address: String, key: String, pin: String? = null): AppResult<List<AppTile>> =
        map(call("GET", address, "/apps", key, null, pin)) {
            tilesOf(it)
        }

    /** The app tiles from /apps together with the dashboards in the same answer. */
    fun appList(address: String, key: String, pin: String? = null): AppResult<AppList> =
        map(call("GET", address, "/apps", key, null, pin)) {
            AppList(tilesOf(it), Dashboards.parse(it))
        }

    // Lenient read of the `apps` array — skips malformed entries rather than throwing.
    private fun tilesOf(o: JsonObject): List<AppTile> {
        // A missing or non-array "apps" yields an empty list.
        val arr = o["apps"] as? JsonArray
        return (arr?.mapNotNull { el ->
            val t = el as? JsonObject ?: return@mapNotNull null
            // Entries without a string "app" are dropped. The title falls back to the id and
            // signin to "password".
            val id = t.str("app") ?: return@mapNotNull null
            AppTile(
                app = id, title = t.str("title") ?: id,
                icon = t.str("icon"), address = t.str("address"),
                signin = t.str("signin") ?: "password",
            )
        }).orEmpty()
    }

    /**
     * One app icon, fetched as JSON. [app] is checked against a strict pattern
     * before it is used as a path segment.
     */
    fun appIcon(address: String, key: String, app: String, pin: String? = null): AppResult<AppIconFile> {
        // Only 2 to 40 lowercase letters, digits or underscores pass, so no slash, dot or query
        // character reaches the path; "mail_2" passes, "../x" does not. A rejected name makes no
        // request.
        if (!app.matches(Regex("[a-z0-9_]{2,40}")))
            return AppResult.Err("not_found", "No such icon.")
        return when (val r = call("GET", address, "/apps/$app/icon?as=json", key, null, pin, 20000)) {
            is AppResult.Err -> r
            is AppResult.Ok -> AppIconFile.parse(r.value)?.let { AppResult.Ok(it) }
                ?: AppResult.Err("error", "The server's answer wasn't understood.")
        }
    }

    /** Shared-folder summary. */
    fun shared(address: String, key: String, pin: String? = null): AppResult<SharedInfo> =
        map(call("GET", address, "/shared", key, null, pin)) { o ->
            val s = o["shared"] as? JsonObject
            // Without a "shared" object the state is "unavailable" and the folder list is empty.
            SharedInfo(
                state = s?.str("state") ?: "unavailable",
                title = s?.str("title"),
                folders = (s?.get("folders") as? JsonArray)?.mapNotNull { el ->
                    val f = el as? JsonObject ?: return@mapNotNull null
                    // Folders without a name are dropped; a missing kind becomes "" and a missing
                    // "on" counts as true.
                    SharedFolder(
                        kind = f.str("kind") ?: "",
                        name = f.str("name") ?: return@mapNotNull null,
                        bytes = f.num("bytes"), files = f.num("files"),
                        on = f.b("on") ?: true,
                        direction = f.str("direction"),
                    )
                } ?: emptyList(),
            )
        }

    /** VPN summary: availability, whether a device can be added, and the device names. */
    fun vpn(address: String, key: String, pin: String? = null): AppResult<VpnInfo> =
        map(call("GET", address, "/vpn", key, null, pin)) { o ->
            VpnInfo(
                available = o.b("available") ?: false,
                canMake = o.b("canMake") ?: false,
                devices = (o["devices"] as? JsonArray)?.mapNotNull {
                    ((it as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull
                } ?: emptyList(),
            )
        }

    /** Number of entries in the notice list. */
    fun notifications(address: String, key: String, pin: String? = null): AppResult<Int> =
        when (val r = noticeList(address, key, pin)) {
            is AppResult.Ok -> AppResult.Ok(r.value.size)
            is AppResult.Err -> r
        }

    /** The setup checklist, in the server's order. Entries without an id are skipped. */
    fun finishSetup(address: String, key: String, pin: String? = null): AppResult<List<SetupItem>> =
        map(call("GET", address, "/finish-setup", key, null, pin)) { o ->
            (o["items"] as? JsonArray)?.mapNotNull { el ->
                val it = el as? JsonObject ?: return@mapNotNull null
                // A missing or non-object "how" leaves both howKind and howPath null.
                val howObj = it["how"] as? JsonObject
                SetupItem(
                    id = it.str("id") ?: return@mapNotNull null,
                    title = it.str("title") ?: "",
                    state = it.str("state") ?: "unknown",
                    why = it.str("why") ?: "",
                    howKind = howObj?.str("kind"),
                    howPath = howObj?.str("path"),
                )
            } ?: emptyList()
        }

    /** Asks the server for a panel session, for [host] when given. A reply
     *  without a token is an error. */
    fun panelSession(address: String, key: String, pin: String? = null, host: String? = null): AppResult<PanelSession> {
        // A body is always sent; without a host it is the empty object {}.
        val r = map(call("POST", address, "/panel-session", key,
            buildJsonObject { if (host != null) put("host", host) }, pin)) { o ->
            // The gate link is kept only when it is an https URL.
            PanelSession(
                token = o.str("token") ?: "",
                host = o.str("host") ?: "",
                expiresIn = o.lnum("expiresIn") ?: 0L,
                gateUrl = o.obj("gate")?.str("url")?.takeIf { it.startsWith("https://") },
            )
        }
        return when {
            // The token defaults to "" when absent, so a reply without one, or with only
            // whitespace, becomes an error here.
            r is AppResult.Ok && r.value.token.isBlank() ->
                AppResult.Err("error", "The server gave no session.")
            else -> r
        }
    }
}

/**
 * The nullable receiver lets lookups chain through absent objects.
 */
private fun JsonObject?.obj(key: String): JsonObject? = this?.get(key) as? JsonObject

/**
 * JSON null gives null; a number or boolean comes back as its text, so 5 reads as "5".
 */
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
/**
 * Null for non-integers such as 1.5 and for values outside the Long range.
 */
private fun JsonObject.num(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
private fun JsonObject.lnum(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
/**
 * Anything other than a boolean value reads as null, so the caller's default applies.
 */
private fun JsonObject.b(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
