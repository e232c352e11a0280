package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult

class AppApi(private val http: Http) {
    @Volatile
    private var lastDiskUnlock: Boolean? = null

    private val appIdOk = Regex("[a-z0-9_]{2,40}")
    private val pkgOk = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    private fun url(address: String, path: String, base: String = "/lp/app/v1"): String =
        address.trimEnd('/') + base + path

    /** One request to the server's app API. With `keepConflict`, a 409 with a JSON body
     *  comes back as Ok with `"conflict": true`, and an empty 2xx body as an empty Ok. */
    private fun call(
        method: String,
        address: String,
        path: String,
        key: String?,
        body: JsonObject?,
        pin: String? = null,
        timeoutMs: Int = 15_000,
        base: String = "/lp/app/v1",
        keepConflict: Boolean = false,
    ): AppResult<JsonObject> {
        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        if (key != null) {
            headers["Authorization"] = "Bearer $key"
        }
        // Every non-GET request carries the marker header and a JSON content type, even when the
        // body is empty.
        if (method != "GET") {
            headers["X-ZalvoTix-Request"] = "1"
            headers["Content-Type"] = "application/json"
        }
        val text = body?.toString() ?: ""
        val result: HttpResult = try {
            if (pin != null) {
                http.pinned(method, url(address, path, base), headers, text, pin, timeoutMs)
            } else if (method == "GET") {
                // GET never sends a body, even when one is given.
                http.request("GET", url(address, path, base), headers, "", timeoutMs)
            } else {
                http.request(method, url(address, path, base), headers, text, timeoutMs)
            }
        } catch (e: UnsupportedOperationException) {
            // This catch and the SecurityException one must stay ahead of the general Exception
            // catch: both are subclasses of Exception and would otherwise be reported as offline.
            return AppResult.Err(
                "no_pin",
                "This computer can't check that server's certificate, so ${Brand.name} won't talk to it.",
            )
        } catch (e: SecurityException) {
            return AppResult.Err(
                "pin_mismatch",
                "That server's certificate is not the one this computer remembered when it paired. Nothing was sent. If you changed the server's certificate, remove it here and pair again.",
            )
        } catch (e: Exception) {
            // Status 0 here means no HTTP answer was received.
            return AppResult.Err("offline", "Couldn't reach it.", 0, true)
        }
        val obj = try {
            appJson.parseToJsonElement(result.body) as? JsonObject
        } catch (e: Exception) {
            null
        }
        if (keepConflict && result.code == 409 && obj != null) {
            return AppResult.Ok(JsonObject(obj + ("conflict" to JsonPrimitive(true))))
        }
        // An empty 2xx body fails to parse, so this check has to come before the not_panel check
        // below or a bodiless success would read as a sign-in page.
        if (keepConflict && obj == null && result.code in 200..299) {
            return AppResult.Ok(JsonObject(emptyMap()))
        }
        // Any non-5xx answer whose body is not a JSON object is treated as something other than
        // the panel, including a 2xx without keepConflict. A 5xx with such a body falls through to
        // the status-based code instead.
        if (obj == null && result.code !in 500..599) {
            return AppResult.Err(
                "not_panel",
                "That address asked for a sign-in instead of opening ZalvoTix.",
                result.code,
            )
        }
        if (result.code in 200..299 && obj != null) {
            val ok = obj["ok"] as? JsonPrimitive
            // Only an explicit "ok" false turns a 2xx into an error. A missing or non-boolean "ok"
            // counts as success.
            if (ok == null || ok.booleanOrNull != false) {
                return AppResult.Ok(obj)
            }
        }
        // Prefer the server's own short code, then its short error, then the HTTP status.
        val code = (obj?.get("code") as? JsonPrimitive)?.contentOrNull
            ?.takeIf { it.length < 40 && it.none(Char::isWhitespace) }
            ?: (obj?.get("error") as? JsonPrimitive)?.contentOrNull?.takeIf { it.length < 40 }
            ?: when (result.code) {
                // Any 401 without a usable server code is taken as this device having been signed
                // out.
                401 -> "device_revoked"
                409 -> "conflict"
                429 -> "slow_down"
                403 -> "forbidden"
                404 -> "not_found"
                else -> "error"
            }
        // Only 5xx statuses pass true as the last argument, matching the offline error above.
        // Unknown codes then get the generic server-problem words.
        return AppResult.Err(code, words(code, result.code), result.code, result.code in 500..599)
    }

    /** What to tell the person for an error code from the server. */
    fun words(code: String, status: Int = 0): String = when (code) {
        "apps_only" -> "This part is for the server's admins."
        "password_exists" -> "You already have a password. Change it from your account page instead."
        "sync_failed" -> "The server couldn't save it everywhere just now. Nothing was changed: try again in a moment."
        "bad_ssh_key" -> "This device made an SSH key the LibreBackup did not accept. Update the app and try again."
        "offline" -> "Couldn't reach it."
        "bad_pubkey" -> "This device made a key the server did not accept. Update the app and try again."
        "exists" -> "There is one already."
        "failed" -> "The LibreBackup could not finish pairing. Make a new code on it and try again."
        "device_revoked" -> "This device was signed out of the server. Pair it again."
        "vault_unavailable" -> "LibreVault isn't set up on this server."
        "wrong_email" -> "That vault sign-up isn't for you."
        "already_made" -> "Your vault is already made."
        "use_panel" -> "This password can only be changed in the server's own panel."
        "password_short" -> "Use at least 12 characters."
        "password_wrong" -> "That password isn't right."
        "no_channel" -> "The server can't do that just now. Try again in a moment."
        "bad_device_id" -> "This device made a key the server did not accept. Update the app and try again."
        "password_long" -> "Use at most 128 characters."
        "vpn_off" -> "The private network is switched off on this server."
        "admin_only" -> "This part is for the server's admins."
        "slow_down" -> "Too many tries. Wait a few minutes and try again."
        "no_queue" -> "The server can't do that just now. Try again in a moment."
        "missing" -> "Type a password first."
        "helper_refused" -> "The server could not add this device to its private network. The invite is still good: try again in a moment."
        "bad_code" -> "That code doesn't work. It may be used up or out of time: ask for a new one."
        else -> if (status in 500..599) {
            "The server had a problem. Try again in a moment."
        } else {
            "The server said no ($code)."
        }
    }

    private fun device(name: String, platform: String, app: String): JsonObject = buildJsonObject {
        put("name", name)
        put("platform", platform)
        put("app", app)
    }

    /** A joined server: everything the app keeps after a pairing code works, or null
     *  when the answer lacks a server id, a device id or a device key. */
    private fun redeemed(o: JsonObject): Redeemed? {
        fun s(e: JsonElement?): String? = (e as? JsonPrimitive)?.contentOrNull
        val server = o["server"] as? JsonObject
        val person = o["person"] as? JsonObject
        val dev = o["device"] as? JsonObject
        val serverId = s(server?.get("id")) ?: return null
        val serverName = s(server?.get("name")) ?: ""
        val serverVersion = s(server?.get("version"))
        val username = s(person?.get("username")) ?: ""
        val name = s(person?.get("name"))
        // Only the server id, device id and key are required. Other fields fall back to empty
        // text, null or "member".
        val role = s(o["role"]) ?: "member"
        val deviceId = s(dev?.get("id")) ?: return null
        val deviceName = s(dev?.get("label")) ?: ""
        // A key without the "lpd_" prefix rejects the whole answer, just like a missing server or
        // device id.
        val key = s(o["key"])?.takeIf { it.startsWith("lpd_") } ?: return null
        // A missing or non-boolean value reads as false.
        val needsPassword = (o["needsPassword"] as? JsonPrimitive)?.booleanOrNull == true
        val formerIds = Capabilities.formerIdsOf(o, server)
        return Redeemed(
            serverId,
            serverName,
            serverVersion,
            username,
            name,
            role,
            deviceId,
            deviceName,
            key,
            needsPassword,
            formerIds,
        )
    }

    /** Trade a pairing code for a key. */
    fun redeem(
        address: String,
        code: String,
        deviceName: String,
        platform: String,
        appVersion: String,
        pin: String? = null,
    ): AppResult<Redeemed> {
        val body = buildJsonObject {
            put("code", Links.showCode(code))
            put("device", device(deviceName, platform, appVersion))
        }
        // No bearer key is sent, so this request carries no Authorization header.
        return when (val r = call("POST", address, "/pair/redeem", null, body, pin)) {
            is AppResult.Err -> r
            is AppResult.Ok -> redeemed(r.value)?.let { AppResult.Ok(it) }
                ?: AppResult.Err("error", "The server's answer wasn't understood.")
        }
    }

    /** Invite redeem: creates this device's server key (same as `redeem`) and hands
     *  back this device's private-network assignment and the dashboard URL in one call. */
    fun inviteRedeem(
        address: String,
        code: String,
        pubkey: String,
        deviceName: String,
        platform: String,
        appVersion: String,
        deviceId: String,
        pin: String? = null,
        timeoutMs: Int = 30_000,
    ): AppResult<InviteRedeemed> {
        val body = buildJsonObject {
            put("code", Links.showCode(code))
            put("pubkey", pubkey)
            put("device", device(deviceName, platform, appVersion))
            put("deviceId", deviceId)
        }
        // This uses the 30-second default, twice the usual 15 seconds.
        val r = call("POST", address, "/invite/redeem", null, body, pin, timeoutMs)
        if (r is AppResult.Err) {
            return r
        }
        // Only Ok can reach this line, because Err returned above.
        val value = (r as AppResult.Ok<JsonObject>).value
        val redeemed = redeemed(value)
            ?: return AppResult.Err("error", "The server's answer wasn't understood.")
        val vpn = inviteVpn(value)
        fun s(e: JsonElement?): String? = (e as? JsonPrimitive)?.contentOrNull
        val dashboard = value["dashboard"] as? JsonObject
        // This is null when the answer has no dashboard, and the pairing still succeeds.
        val dashboardUrl = s(dashboard?.get("url"))
        return AppResult.Ok(InviteRedeemed(redeemed, vpn, dashboardUrl))
    }
}
