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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.intOrNull
import kotlin.text.Charsets
import org.zalvotix.admin.vpn.LinkPerson
import org.zalvotix.admin.vpn.PeopleReply
import kotlinx.serialization.json.longOrNull
import org.zalvotix.admin.health.People
import kotlinx.serialization.json.putJsonObject


/*
 * Each method builds a JSON body, sends it through call and maps the JSON answer. An Err from call
 * is returned unchanged.
 */
/*
 * Calls to one install. Stateless; every call is given the address and the
 * key to use.
 */
/*
 * Client for the box's app-login, VPN, handover and device calls. The only state kept between
 * calls is lastDiskUnlock.
 */
/**
 * Each request goes through call with the same address, key and optional pin, and returns an
 * AppResult. Ids that will be put into a path are checked before any request is made.
 */
class AppApi(private val http: Http) {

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


    companion object {
        private const val CORE_PATH = "/app/v1"
    }

    fun backupRedeem(address: String, code: String, wgPublic: String,
                     sshPublic: String, deviceName: String, platform: String,
                     appVersion: String, deviceId: String, pin: String?,
                     timeoutMs: Int, sourceAddress: String?): AppResult<BackupRedeemed> {
        // Content of a JSON primitive, or null for anything else.
        fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.contentOrNull

        val body = buildJsonObject {
            put("code", Links.showCode(code))
            put("device", device(deviceName, platform, appVersion))
            put("deviceId", deviceId)
            put("pubkey", wgPublic)
            put("sshPublicKey", sshPublic)
            // When there is no source address, the key is left out of the body rather than sent as
            // null.
            if (sourceAddress != null) put("sourceAddress", sourceAddress)
        }
        val res = call("POST", address, "/redeem", null, body, pin, timeoutMs, CORE_PATH)
        // Any error from the call is returned unchanged, so every non-error result here is read as
        // Ok.
        if (res is AppResult.Err) return res
        val o = (res as AppResult.Ok<JsonObject>).value
        val server = o["server"] as? JsonObject
        // The server id is the only required field. Without it the whole answer is rejected, while
        // other malformed fields are just dropped or left empty.
        val id = str(server?.get("id"))
            ?: return AppResult.Err("error", "The server's answer wasn't understood.")
        val sshJson = o["ssh"] as? JsonObject
        val ssh = sshJson?.let { s ->
            if ((s["ok"] as? JsonPrimitive)?.booleanOrNull == false) {
                // The SSH grant was refused: keep the server's code and a trimmed message.
                RedeemedSsh(
                    null, null,
                    failed = str(s["code"]) ?: "failed",
                    why = str(s["error"])?.take(300),
                )
            } else RedeemedSsh(
                // First port in the valid TCP range.
                (s["ports"] as? JsonArray)
                    ?.firstNotNullOfOrNull { (it as? JsonPrimitive)?.intOrNull?.takeIf { p -> p in 1..65535 } },
                // Only a shape check on the account name.
                str(s["user"])?.takeIf { it.matches(Regex("[a-z_][a-z0-9_-]{0,31}")) },
                ((s["hostKeys"] as? JsonArray) ?: emptyList()).mapNotNull {
                    // Host keys of 2000 characters or more are skipped, and at most 8 keys are
                    // kept.
                    str(it)?.takeIf { k -> k.length < 2000 }
                }.take(8),
            )
        }
        // Only a shape check on the address literal.
        val sshAddress = str(sshJson?.get("address"))
            ?.takeIf { it.matches(Regex("[0-9A-Fa-f.:]{3,45}")) }
        // Entries that aren't objects with a string url, or that Links.cleanAddress maps to null,
        // are skipped. At most 6 addresses are kept.
        val panelAddresses = (((o["panel"] as? JsonObject)?.get("addresses") as? JsonArray) ?: emptyList())
            .mapNotNull {
                (it as? JsonObject)?.let { p -> str(p["url"]) }?.let { u -> Links.cleanAddress(u) }
            }.take(6)
        // A missing name becomes an empty string, but a missing version stays null.
        val serverName = str(server?.get("name")) ?: ""
        val serverVersion = str(server?.get("version"))
        val vpn = inviteVpn(o)
        return AppResult.Ok(
            BackupRedeemed(id, serverName, serverVersion, vpn, ssh, sshAddress, panelAddresses)
        )
    }

    /**
     * Returns null when the answer has no vpn object, so a null result means no VPN grant was
     * offered.
     */
    internal fun inviteVpn(o: JsonObject): InviteVpn? {
        // Content of a JSON primitive, or null for anything else.
        fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.contentOrNull

        val vpn = o["vpn"] as? JsonObject ?: return null
        // A refused VPN grant carries only its code and a trimmed message.
        if ((vpn["ok"] as? JsonPrimitive)?.booleanOrNull == false) {
            return InviteVpn(
                pending = false, perPerson = false,
                deviceName = "", address = null, dns = null, serverPublicKey = null,
                endpoint = null, lanEndpoint = null, allowedIps = null, keepalive = 25,
                failed = str(vpn["code"]) ?: "failed",
                error = (str(vpn["error"]) ?: str(vpn["message"]))?.take(200),
            )
        }
        val device = vpn["device"] as? JsonObject
        val iface = vpn["interface"] as? JsonObject
        val peer = vpn["peer"] as? JsonObject
        // Both flags are false unless they read as a boolean true, so missing or malformed values
        // count as false.
        val pending = (vpn["pending"] as? JsonPrimitive)?.booleanOrNull == true
        val perPerson = (vpn["perPerson"] as? JsonPrimitive)?.booleanOrNull == true
        // allowedIps may come as an array or as a single string.
        val allowedIps = (peer?.get("allowedIps") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.joinToString(", ")
            ?: str(peer?.get("allowedIps"))
        // The device address takes precedence over the interface address. Keepalive falls back to
        // 25 when it is missing or not an integer.
        return InviteVpn(
            pending = pending,
            perPerson = perPerson,
            deviceName = str(device?.get("name")) ?: "",
            address = str(device?.get("address")) ?: str(iface?.get("address")),
            dns = str(iface?.get("dns")),
            serverPublicKey = str(peer?.get("publicKey")),
            endpoint = str(peer?.get("endpoint")),
            lanEndpoint = str(peer?.get("lanEndpoint")),
            allowedIps = allowedIps,
            keepalive = (peer?.get("keepalive") as? JsonPrimitive)?.intOrNull ?: 25,
            admin = (vpn["admin"] as? JsonPrimitive)?.booleanOrNull == true,
            // Only shape-checked addresses or CIDR ranges are kept.
            allowedOwn = (peer?.get("allowedIpsOwn") as? JsonArray)
                ?.mapNotNull {
                    (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { s ->
                        s.matches(Regex("[0-9a-fA-F:.]{2,45}(/[0-9]{1,3})?"))
                    }
                }?.take(24) ?: emptyList(),
            ownRouteLoops = (peer?.get("ownRouteLoops") as? JsonPrimitive)?.booleanOrNull == true,
        )
    }


    /**
     * POST /pair/redeem — claim a one-time device code. [deviceId], [wgPublic]
     * (sent as `pubkey`) and [sshPublic] (sent as `sshPublicKey`) are only sent
     * when present. The answer's ssh block, VPN slice and dashboard URL are read
     * into an [InviteRedeemed].
     */
    fun pairRedeem(
        address: String,
        code: String,
        wgPublic: String?,
        sshPublic: String?,
        deviceName: String,
        platform: String,
        appVersion: String,
        deviceId: String? = null,
        pin: String? = null,
        timeoutMs: Int = 30_000,
    ): AppResult<InviteRedeemed> {
        val body = buildJsonObject {
            put("code", Links.showCode(code))
            put("device", device(deviceName, platform, appVersion))
            // Optional fields are left out of the body entirely rather than sent as JSON null. For
            // example, with only wgPublic given, the body holds code, device and pubkey.
            if (deviceId != null) put("deviceId", deviceId)
            if (wgPublic != null) put("pubkey", wgPublic)
            if (sshPublic != null) put("sshPublicKey", sshPublic)
        }
        // Passes null where the account calls below pass [key].
        val result = call("POST", address, "/pair/redeem", null, body, pin, timeoutMs)
        if (result is AppResult.Err) return result
        // After the early return only Ok reaches here, so this cast cannot fail on the wrapper
        // type.
        val o = (result as AppResult.Ok<JsonObject>).value
        // If the base fields can't be read, the whole redeem fails and the ssh, VPN and dashboard
        // parts are never read.
        val base = redeemed(o)
            ?: return AppResult.Err("error", "The server's answer wasn't understood.")
        // Three readings of the "ssh" block:
        //  - absent → ssh stays null;
        //  - "ok":false → only code and error are read, every other field stays empty;
        //  - otherwise → port, user, host keys, unlock state and status are read.
        val sshBlock = o["ssh"] as? JsonObject
        // Order matters: an absent block is tested first, then an explicit "ok":false, so a block
        // where "ok" is missing or true falls through to the full reading.
        val ssh = when {
            sshBlock == null -> null
            (sshBlock["ok"] as? JsonPrimitive)?.booleanOrNull == false ->
                RedeemedSsh(
                    port = null,
                    user = null,
                    failed = (sshBlock["code"] as? JsonPrimitive)
                        ?.contentOrNull ?: "failed",
                    why = (sshBlock["error"] as? JsonPrimitive)
                        ?.contentOrNull?.take(300),
                )
            else -> RedeemedSsh(
                // the first valid port number in the list
                port = (sshBlock["ports"] as? JsonArray)
                    ?.firstNotNullOfOrNull { (it as? JsonPrimitive)?.intOrNull?.takeIf { p -> p in 1..65535 } },
                user = (sshBlock["user"] as? JsonPrimitive)?.contentOrNull
                    ?.takeIf { Regex("[a-z_][a-z0-9_-]{0,31}").matches(it) },
                // cap count and length of the host keys
                hostKeys = ((sshBlock["hostKeys"] as? JsonArray)
                    ?: JsonArray(emptyList()))
                    .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    .filter { it.length < 2000 }.take(8),
                diskUnlock =
                    (sshBlock["unlock"] as? JsonObject)
                        ?.let { (it["available"] as? JsonPrimitive)?.booleanOrNull },
                // only known when the unlock is available and no longer pending
                keyInUnlock =
                    (sshBlock["unlock"] as? JsonObject)?.let { u ->
                        if ((u["available"] as? JsonPrimitive)?.booleanOrNull != true
                            || unlockPendingIn(u)) null
                        else (u["status"] as? JsonPrimitive)?.contentOrNull
                            ?.let { it in listOf(
                                "added", "replaced", "unchanged", "already-authorized") }
                    },
                unlockPending = (sshBlock["unlock"] as? JsonObject)?.let { unlockPendingIn(it) }
                    ?: false,
                status = (sshBlock["status"] as? JsonPrimitive)?.contentOrNull
                    ?.takeIf { Regex("[a-z-]{1,24}").matches(it) },
            )
        }
        // The dashboard URL is null when "dashboard" isn't an object or its "url" is missing, null
        // or not a primitive.
        return AppResult.Ok(InviteRedeemed(
            base,
            inviteVpn(o),
            (o["dashboard"] as? JsonObject)?.get("url")
                ?.let { (it as? JsonPrimitive)?.contentOrNull },
            ssh,
        ))
    }

    /**
     * POST /join — joins with an invite token and password. [pubkey] and
     * [deviceId] are only sent when given.
     */
    fun join(
        address: String,
        token: String,
        password: String,
        deviceName: String,
        platform: String,
        appVersion: String,
        pin: String? = null,
        pubkey: String? = null,
        deviceId: String? = null,
        timeoutMs: Int = 30_000,
    ): AppResult<InviteRedeemed> {
        val body = buildJsonObject {
            put("token", token)
            put("password", password)
            put("device", device(deviceName, platform, appVersion))
            if (pubkey != null) put("pubkey", pubkey)
            if (deviceId != null) put("deviceId", deviceId)
        }
        // Passes null where the account calls below pass [key].
        val result = call("POST", address, "/join", null, body, pin, timeoutMs)
        if (result is AppResult.Err) return result
        val o = (result as AppResult.Ok<JsonObject>).value
        val base = redeemed(o)
            ?: return AppResult.Err("error", "The server's answer wasn't understood.")
        // A join reads no ssh block, so the fourth field of InviteRedeemed is left to its default.
        return AppResult.Ok(InviteRedeemed(
            base,
            inviteVpn(o),
            (o["dashboard"] as? JsonObject)?.get("url")
                ?.let { (it as? JsonPrimitive)?.contentOrNull },
        ))
    }

    /** POST /password/first — sends the first password for the account behind [key]. */
    fun passwordFirst(address: String, key: String, password: String, pin: String? = null): AppResult<Unit> {
        // Only the password goes in the body; the account is named by [key] in the call.
        val body = buildJsonObject { put("password", password) }
        // The answer body is dropped; only success or the error from call reaches the caller.
        return map(call("POST", address, "/password/first", key, body, pin, 30_000)) { Unit }
    }

    /**
     * GET /vault — the member's vault account on this server. A missing or
     * unknown state reads as "none".
     */
    fun vault(address: String, key: String, pin: String? = null): AppResult<MemberVault> =
        map(call("GET", address, "/vault", key, null, pin)) { o ->
            MemberVault(
                available = (o["available"] as? JsonPrimitive)?.booleanOrNull == true,
                email = o.str("email") ?: "",
                state = o.str("state")?.takeIf { it in MemberVault.STATES }
                    ?: "none",
                vaultUrl = o.str("vaultUrl") ?: "",
                asked = (o["asked"] as? JsonPrimitive)?.booleanOrNull == true,
            )
        }

    // A string field, with a literal "null" read as absent.
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it != "null" }

    /**
     * GET /second-step — whether a second step is wanted and its state. A
     * missing or unknown state reads as "none".
     */
    fun secondStep(address: String, key: String, pin: String? = null): AppResult<SecondStep> =
        map(call("GET", address, "/second-step", key, null, pin)) { o ->
            SecondStep(
                wanted = (o["wanted"] as? JsonPrimitive)?.booleanOrNull == true,
                state = (o["state"] as? JsonPrimitive)?.contentOrNull
                    ?.takeIf { it in SecondStep.STATES } ?: "none",
            )
        }

    /** POST /second-step — sends [secret]; `replace` is only sent when [replace] is true. */
    fun secondStepSet(
        address: String, key: String, secret: String,
        replace: Boolean = false, pin: String? = null,
    ): AppResult<Unit> {
        val body = buildJsonObject {
            put("secret", secret)
            // False omits the key rather than sending "replace": false.
            if (replace) put("replace", true)
        }
        // The answer body is dropped; only success or the error from call reaches the caller.
        return map(call("POST", address, "/second-step", key, body, pin, 30_000)) { Unit }
    }


    /** Asks the vault for a reset. */
    fun vaultAskReset(address: String, key: String, pin: String?): AppResult<Unit> =
        call("POST", address, "/vault/reset-request", key, JsonObject(mapOf()), pin).map { }

    /** The vault's people: "me", "found" and at most 100 of "people". */
    fun vaultPeople(address: String, key: String, find: String, emails: List<String>, pin: String? = null): AppResult<PeopleReply> =
        call(
            "POST", address, "/vault/people", key,
            buildJsonObject {
                // An empty search term is left out of the body instead of being sent as "".
                if (find.isNotEmpty()) put("find", find)
                // The email list is always sent, even when it is empty.
                put("emails", JsonArray(emails.map { JsonPrimitive(it) }))
            },
            pin = pin,
        ).map { o ->
            PeopleReply(
                me = parsePerson(o["me"]),
                found = parsePerson(o["found"]),
                people = (o["people"] as? JsonArray).orEmpty().take(100).mapNotNull { parsePerson(it) },
            )
        }

    /** Folded and checked again, not trusted: this came over a wire. */
    private fun parsePerson(element: JsonElement?): LinkPerson? {
        val o = element as? JsonObject ?: return null
        val email = o.text("email").trim().lowercase()
        // Control characters are removed before trimming, and the name is cut to 64 characters
        // after trimming.
        val name = o.text("name").filter { !it.isISOControl() }.trim().take(64)
        // A person is kept only when the email is 3 to 128 characters and contains '@', and the
        // cleaned name is not empty. For example, a name of "  \tAnn " becomes "Ann".
        return if (email.length !in 3..128 || '@' !in email || name.isEmpty()) null
        else LinkPerson(email, name)
    }

    /**
     * A missing key, a JSON null, a number or a boolean all read as "", so only real strings get
     * through.
     */
    private fun JsonObject.text(key: String): String {
        val p = this[key] as? JsonPrimitive
        return if (p != null && p.isString) p.content else ""
    }

    /** Sends the signup to the vault. */
    fun vaultRegister(address: String, key: String, signup: JsonObject, pin: String? = null): AppResult<Unit> =
        call("POST", address, "/vault/register", key, signup, pin, 30_000).map { }

    // --- capabilities, the keyring, SSH keys ---------------------------------

    /** What this install can do. */
    fun capabilities(address: String, key: String, pin: String? = null): AppResult<Capabilities> =
        when (val r = call("GET", address, "/capabilities", key, null, pin = pin)) {
            is AppResult.Err -> r
            is AppResult.Ok -> Capabilities.parse(r.value)
                ?.let { AppResult.Ok(it) }
                ?: AppResult.Err("error", "The server's answer wasn't understood.")
        }

    /**
     * The keyring as the vault holds it, with a hash a later PUT can name as
     * the copy it replaces.
     */
    fun keyringGet(address: String, key: String, pin: String? = null): AppResult<KeyringAnswer> =
        call("GET", address, "/keyring", key, null, pin = pin, keepConflict = true).map { keyringOf(it) }

    /** The broker's previous copy of the keyring. */
    fun keyringPrev(address: String, key: String, pin: String? = null): AppResult<KeyringAnswer> =
        call("GET", address, "/keyring?prev=1", key, null, pin = pin, keepConflict = true).map { keyringOf(it) }

    /**
     * Replaces the keyring with [text]. [replaces] is the hash of the copy
     * being replaced.
     */
    fun keyringPut(
        address: String, key: String, text: String, replaces: String, pin: String? = null,
    ): AppResult<KeyringAnswer> = call(
        "PUT", address, "/keyring", key,
        buildJsonObject {
            // [replaces] names the hash of the copy this one replaces, as returned by an earlier
            // keyring read.
            put("text", text)
            put("replaces", replaces)
        },
        pin = pin, timeoutMs = 30_000, keepConflict = true,
    ).map { keyringOf(it, kept = true) }

    /** Deletes the keyring. */
    fun keyringDelete(address: String, key: String, pin: String? = null): AppResult<KeyringAnswer> =
        call("DELETE", address, "/keyring", key, null, pin = pin, keepConflict = true)
            .map { KeyringAnswer() }

    // --- machines ------------------------------------------------------------

    /**
     * An admin call passed through to the install's /machines route.
     * [method] and [path] must be allowed ones; [body] goes as JSON. With
     * [pin] the call only goes to the certificate remembered at pairing.
     */
    fun machines(
        address: String, key: String,
        method: String, path: String, body: String,
        pin: String? = null,
    ): AppResult<MachinesAnswer> {
        // Nothing is sent for a method or path outside the allowed set. Both this failure and an
        // oversized body give the same answer.
        if (method !in MACHINES_METHODS || !MACHINES_PATH.matches(path))
            return AppResult.Err("bad_request", "The request wasn't understood.")
        // The limit is 40 MiB (41,943,040 bytes) measured in UTF-8 bytes, so a body of multibyte
        // characters hits it with fewer characters.
        if (body.toByteArray(Charsets.UTF_8).size > 40 * 1024 * 1024)
            return AppResult.Err("bad_request", "The request wasn't understood.")
        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        headers["Authorization"] = "Bearer $key"
        // Only calls that change something carry the request marker and a JSON content type.
        if (method != "GET") {
            headers["X-ZalvoTix-Request"] = "1"
            headers["Content-Type"] = "application/json"
        }
        val target = url(address, "/machines$path")
        val r = try {
            // A GET always goes with an empty body, whatever the caller passed.
            if (pin != null) http.pinned(method, target, headers, if (method == "GET") "" else body, pin, 60_000)
            else http.request(method, target, headers, if (method == "GET") "" else body, 60_000)
        } catch (e: UnsupportedOperationException) {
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
            // This must stay after the two narrower catches, because both exception types are
            // subclasses of Exception and would otherwise land here.
            return AppResult.Err("offline", "Couldn't reach it.", 0, true)
        }
        // A gateway status from 502 to 504, or a code of 0, is reported the same way as a
        // connection that failed outright.
        if (r.code in 502..504 || r.code == 0)
            return AppResult.Err("offline", "Couldn't reach it.", r.code, true)
        // This limit counts the answer's characters, not its bytes.
        if (r.body.length > 40 * 1024 * 1024)
            return AppResult.Err("error", "The server's answer was too big.", r.code)
        return AppResult.Ok(MachinesAnswer(r.code, r.body))
    }

    /**
     * A non-null [kept] overrides whatever the reply says, so a PUT always reports the text as
     * kept.
     */
    private fun keyringOf(o: JsonObject, kept: Boolean? = null): KeyringAnswer =
        KeyringAnswer(
            text = o.str("text"),
            hash = o.str("hash"),
            kept = kept ?: (o["kept"] as? JsonPrimitive)?.booleanOrNull == true,
            at = o.str("at"),
            conflict = (o["conflict"] as? JsonPrimitive)?.booleanOrNull == true,
        )


    /**
     * Installs [publicKey] for SSH on the install, together with what the
     * server reports about disk unlock.
     */
    fun sshKey(address: String, key: String, publicKey: String, pin: String? = null): AppResult<SshGrant> =
        call(
            "POST", address, "/ssh-key", key,
            buildJsonObject { put("publicKey", publicKey) },
            pin = pin, timeoutMs = 30_000,
        ).map { o ->
            val grant = SshGrant.parse(o["ssh"] as? JsonObject)
                // No usable "ssh" object: the key is still reported as installed.
                ?: SshGrant(null, emptyList(), true)
            // Without an "unlock" object the grant is returned unchanged.
            val unlock = o["unlock"] as? JsonObject
            if (unlock == null) grant
            else {
                // A pending unlock forces keyInUnlock to null, so it is worked out before building
                // the grant.
                val pending = unlockPendingIn(unlock)
                SshGrant(
                    grant.user, grant.ports, grant.keyInstalled, grant.hostKeys,
                    (unlock["available"] as? JsonPrimitive)?.booleanOrNull ?: grant.diskUnlock,
                    // Null while an unlock is pending or no status was given.
                    if (pending) null else
                        if ((unlock["available"] as? JsonPrimitive)?.booleanOrNull == true)
                            (unlock["status"] as? JsonPrimitive)?.contentOrNull
                                ?.let { it == "added" || it == "present" || it == "ok" }
                        else grant.keyInUnlock,
                    grant.logins, grant.rootAvailable, pending,
                )
            }
        }

    /** Removes [publicKey] from the install. */
    fun sshKeyRemove(address: String, key: String, publicKey: String, pin: String? = null): AppResult<Unit> =
        call(
            "DELETE", address, "/ssh-key", key,
            buildJsonObject { put("publicKey", publicKey) },
            pin = pin, timeoutMs = 30_000,
        ).map { }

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

    // The box's disk-unlock feature state, read from the same GET /devices
    // (no extra call). Null until a devices call has been answered, or when
    // the server doesn't report it.
    @Volatile var lastDiskUnlock: Boolean? = null

    /**
     * App ids are spliced into the request path. Only letters, digits and hyphens (1 to 64) pass
     * the whole-string match, so a slash, dot or query character is refused before any request.
     */
    private val appIdOk = Regex("espa1|[A-Za-z0-9-]{1,64}")
    /**
     * Package names must be 3 to 100 characters of letters, digits, underscore, dot or hyphen,
     * matched against the whole string.
     */
    private val pkgOk = Regex("[A-Za-z0-9_.-]{3,100}")

    /**
     * Invalid ids get this local 404 and no request is made.
     */
    private fun badApp() = AppResult.Err("not_found", "No such app.", 404)

    /**
     * App-login calls. [panel] routes to /api/me/app-login instead of
     * /lp/app/v1/app-login; everything else is identical.
     */
    fun appLogin(method: String, address: String, key: String, sub: String,
                 body: JsonObject?, pin: String?, panel: Boolean): AppResult<JsonObject> =
        call(method, address, sub, key, body, pin, 15000,
             if (panel) "/api/me/app-login" else "/lp/app/v1/app-login")

    /**
     * Status is a GET on the base path itself (empty sub) with no body.
     */
    fun appLoginStatus(address: String, key: String,
                       pin: String? = null, panel: Boolean = false) =
        appLogin("GET", address, key, "", null, pin, panel)

    fun appLoginApprove(address: String, key: String, app: String, pkg: String,
                        label: String, pin: String? = null,
                        panel: Boolean = false): AppResult<JsonObject> {
        if (!app.matches(appIdOk) || !pkg.matches(pkgOk)) return badApp()
        return appLogin("POST", address, key, "/$app/approve",
            buildJsonObject { put("pkg", pkg); put("label", label) }, pin, panel)
    }

    fun appLoginCode(address: String, key: String, app: String, pkg: String,
                     pin: String? = null, panel: Boolean = false): AppResult<JsonObject> {
        if (!app.matches(appIdOk) || !pkg.matches(pkgOk)) return badApp()
        return appLogin("POST", address, key, "/$app/code",
            buildJsonObject { put("pkg", pkg) }, pin, panel)
    }

    fun appLoginRevoke(address: String, key: String, app: String,
                       pin: String? = null, panel: Boolean = false): AppResult<JsonObject> {
        // Revoke sends no package, so only the app id is checked.
        if (!app.matches(appIdOk)) return badApp()
        return appLogin("DELETE", address, key, "/$app", null, pin, panel)
    }

    // ── Personal VPN ─────────────────────────────────────────────────────────
    // POST /vpn/device {pubkey, platform} → this device's tunnel pieces.
    // pending is true when the server says so or when no peer came back.
    fun vpnCreate(address: String, key: String, publicKey: String, platform: String,
                  pin: String? = null): AppResult<VpnMade> =
        map(call("POST", address, "/vpn/device", key,
             buildJsonObject { put("pubkey", publicKey); put("platform", platform) }, pin)) {
            vpnMade(it)
        }

    // GET /vpn — the caller's device pieces. null when the answer has no
    // `thisDevice`.
    fun vpnPieces(address: String, key: String, pin: String? = null): AppResult<VpnMade?> =
        map(call("GET", address, "/vpn", key, null, pin)) { o ->
            if (o["thisDevice"] is JsonObject) vpnMade(o) else null
        }

    // Shared mapper over the VPN pieces shape.
    private fun vpnMade(o: JsonObject): VpnMade {
        // "device" is read first and "thisDevice" second, so one mapper serves both the create
        // answer and the GET /vpn answer.
        val d = (o["device"] ?: o["thisDevice"]) as? JsonObject
        val iface = o["interface"] as? JsonObject
        val peer = o["peer"] as? JsonObject
        // Address prefers the device's own entry and falls back to the interface's. Keepalive
        // defaults to 25 when it is absent or not an integer. A missing peer object forces pending
        // to true even when the server says false.
        return VpnMade((d?.get("name") as? JsonPrimitive)?.contentOrNull.orEmpty(),
                (d?.get("address") as? JsonPrimitive)?.contentOrNull
                    ?: (iface?.get("address") as? JsonPrimitive)?.contentOrNull.orEmpty(),
                (peer?.get("publicKey") as? JsonPrimitive)
                    ?.contentOrNull.orEmpty(),
                (peer?.get("endpoint") as? JsonPrimitive)?.contentOrNull,
                (peer?.get("lanEndpoint") as? JsonPrimitive)?.contentOrNull,
                (peer?.get("allowedIps") as? JsonPrimitive)
                    ?.contentOrNull.orEmpty(),
                (peer?.get("keepalive") as? JsonPrimitive)?.intOrNull ?: 25,
                (o["pending"] as? JsonPrimitive)?.booleanOrNull == true || peer == null)
    }

    // DELETE /vpn/device — drops this device's tunnel.
    fun vpnDelete(address: String, key: String, pin: String? = null): AppResult<Unit> =
        map(call("DELETE", address, "/vpn/device", key, null, pin)) { }

    // ── Device-to-device key handover ────────────────────────────────────────

    // GET /handover → ids of the pending envelopes (at most 20).
    fun handoverList(address: String, key: String, pin: String? = null): AppResult<List<String>> =
        map(call("GET", address, "/handover", key, null, pin)) { o ->
            ((o["pending"] as? JsonArray) ?: JsonArray(emptyList()))
                .mapNotNull { ((it as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull }
                .take(20)
        }

    // GET /handover/{id} → the sealed bundle, read as-is; empty when absent.
    fun handoverSealed(address: String, key: String, id: String,
                       pin: String? = null): AppResult<JsonObject> =
        map(call("GET", address, "/handover/$id", key, null, pin)) { o ->
            o["sealed"] as? JsonObject ?: buildJsonObject { }
        }

    // DELETE /handover/{id} → acknowledges the handover.
    fun handoverAck(address: String, key: String, id: String,
                    pin: String? = null): AppResult<Unit> =
        map(call("DELETE", address, "/handover/$id", key, null, pin)) { }

    // GET /devices → {"devices":[{id,label,platform,lastSeen,current,keys:{ssh,unlock,root},logins}]}.
    // Only the fields rendered here are read; any others are ignored.
    fun devices(address: String, key: String, pin: String? = null): AppResult<List<DeviceRow>> =
        map(call("GET", address, "/devices", key, null, pin)) { o ->
            // Feature state rides the same payload; read before mapping the rows.
            lastDiskUnlock = (o["diskUnlock"] as? JsonPrimitive)?.booleanOrNull
            ((o["devices"] as? JsonArray) ?: JsonArray(emptyList())).mapNotNull { el ->
                val d = el as? JsonObject ?: return@mapNotNull null
                // A missing keys object leaves ssh, unlock and root all null (unknown) rather than
                // false.
                val keys = d["keys"] as? JsonObject
                // Only login names passing this safe-username regex are kept
                // (at most 8); anything else is dropped at parse time.
                val logins = ((d["logins"] as? JsonArray) ?: JsonArray(emptyList()))
                    .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    .filter { it.matches(Regex("[a-z_][a-z0-9_-]{0,31}")) }
                    .take(8)
                // A row without a string id is dropped. A missing label becomes "", while platform
                // and lastSeen stay null.
                DeviceRow(
                    d.str("id") ?: return@mapNotNull null,
                    d.str("label") ?: "",
                    d.str("platform"),
                    d.str("lastSeen"),
                    (d["current"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    keys.boolField("ssh"),
                    keys.boolField("unlock"),
                    keys.boolField("root"),
                    logins,
                )
            }
        }


    /**
     * The receiver is nullable, so an absent keys object and an absent or non-boolean field both
     * give null.
     */
    private fun JsonObject?.boolField(k: String): Boolean? =
        (this?.get(k) as? JsonPrimitive)?.booleanOrNull

  //
  // People, devices, invites, password.

  /** People on your network, each with what they can do here. */
  fun people(address: String, key: String, pin: String? = null): AppResult<List<AppPerson>> =
    map(call("GET", address, "/people", key, null, pin)) { o ->
      (o["people"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { p ->
        val id = p.str("id")?.takeIf { s -> s.all { it.isLetterOrDigit() || it == '_' || it == '-' } } ?: return@mapNotNull null
        // Entries that are not objects, or whose id has characters other than letters, digits, '_'
        // or '-', are dropped instead of failing the whole list. The two root-login flags are
        // false unless the server sent true.
        AppPerson(
          id, p.str("username") ?: "", p.str("name"),
          primary = p.optBool("rootLoginLocked") == true,
          rootLogin = p.optBool("rootLogin") == true,
          // An owner is always "owner"; any other role must be 3 to 16 lowercase letters.
          role = if (p.optBool("owner") == true) "owner"
            else p.str("role")?.takeIf { r -> r.matches(Regex("[a-z]{3,16}")) },
          // An unknown or missing vault state reads as none.
          vault = p.str("vault")?.takeIf { it in org.zalvotix.admin.oneapp.MemberVault.STATES } ?: "none",
          vaultAsked = p.str("vaultAsked") != null,
        )
      } }
    }


  /** The key's value as a boolean, or null when it is missing or not one. */
  private fun JsonObject.optBool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.booleanOrNull

  /** People who were removed from your network, with what they left behind. */
  fun peopleLeft(address: String, key: String, pin: String? = null): AppResult<List<LeftBehind>> =
    map(call("GET", address, "/people", key, null, pin)) { o ->
      (o["removed"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { p ->
        val id = p.str("id")?.takeIf { s -> s.isNotEmpty() && s.all { it.isLetterOrDigit() || it == '_' || it == '-' } }
          ?: return@mapNotNull null
        // The name falls back to the username and then to the id, so it is never null. The vault,
        // keyring and wiping flags read as false when they are missing.
        LeftBehind(
          id = id,
          username = p.str("username") ?: id,
          name = p.str("name") ?: p.str("username") ?: id,
          removedAt = p.str("removedAt"),
          vault = p["vault"].asBool(),
          keyring = p["keyring"].asBool(),
          wiping = p["wiping"].asBool(),
        )
      } }
    }

  /** True only for a primitive that reads as true; false when missing or anything else. */
  private fun JsonElement?.asBool(): Boolean =
    (this as? JsonPrimitive)?.booleanOrNull == true

  /** Wipe the data a removed person left behind. The username is sent as `confirm`. */
  fun wipeLeft(address: String, key: String, id: String, username: String, pin: String? = null): AppResult<Unit> {
    // The id goes into the path, so only letters, digits, '_' and '-' are allowed. This keeps a
    // '/' or '?' out of the URL.
    if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return AppResult.Err("error", "That person isn't valid.")
    val body = buildJsonObject { put("confirm", username) }
    return map(call("POST", address, "/people/removed/$id/wipe", key, body, pin)) { }
  }

  /** Turn a person's root login on or off. */
  fun setRootLogin(address: String, key: String, id: String, enabled: Boolean, pin: String? = null): AppResult<Unit> {
    // The same id rule applies here as in wipeLeft.
    if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return AppResult.Err("error", "That person isn't valid.")
    val body = buildJsonObject { put("enabled", enabled) }
    return map(call("POST", address, "/people/$id/root-login", key, body, pin)) { }
  }

  /** Reset a member's vault. The username is sent as `confirm`. */
  fun vaultReset(address: String, key: String, id: String, username: String, pin: String? = null): AppResult<Unit> {
    // The same id rule applies here as in wipeLeft.
    if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return AppResult.Err("error", "That person isn't valid.")
    val body = buildJsonObject { put("confirm", username) }
    return map(call("POST", address, "/people/$id/vault/reset", key, body, pin)) { }
  }

  /** Remove a device from the network. */
  fun revokeDevice(address: String, key: String, id: String, pin: String? = null): AppResult<Unit> {
    // The same id rule applies here as in wipeLeft.
    if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return AppResult.Err("error", "That device name is not valid.")
    return map(call("DELETE", address, "/devices/$id", key, null, pin)) { }
  }

  /** Ask your network for a new invite; `admin` asks for an admin invite. */
  fun inviteMake(address: String, key: String, username: String, deviceName: String, hours: Int?,
                 pin: String? = null, admin: Boolean = false): AppResult<People.Invite> {
    val body = buildJsonObject {
      // A blank device name, a null hours value and a false admin flag are left out of the body
      // rather than sent.
      put("username", username); if (deviceName.isNotBlank()) put("deviceName", deviceName)
      if (hours != null) put("hours", hours); if (admin) put("admin", true)
    }
    // This uses the raw result rather than map, because People.invite parses the answer from its
    // JSON text. An answer it cannot read becomes an Err.
    val result = call("POST", address, "/invites", key, body, pin)
    return when (result) {
      is AppResult.Err -> result
      is AppResult.Ok -> People.invite(result.value.toString())?.let { AppResult.Ok(it) }
        ?: AppResult.Err("error", "The server's answer wasn't understood.")
    }
  }

  /** Open invites on your network. */
  fun inviteList(address: String, key: String, pin: String? = null): AppResult<List<AppInvite>> =
    map(call("GET", address, "/invites", key, null, pin)) { parseInvites(it) }

  /** Reads the open invites from the server's answer. */
  internal fun parseInvites(o: JsonObject): List<AppInvite> = (o["invites"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { p ->
    val id = p.str("id")?.takeIf { s -> s.all { it.isLetterOrDigit() } } ?: return@let null
    // Invite ids allow only letters and digits, which is stricter than person ids. Returning null
    // from let makes mapNotNull skip the entry.
    AppInvite(id, p.str("username") ?: "", p.str("deviceName") ?: "", p.str("expiresAt"))
  } }

  /** Take back an invite. */
  fun inviteRevoke(address: String, key: String, id: String, pin: String? = null): AppResult<Unit> {
    // This uses the same id rule as parseInvites.
    if (!id.all { it.isLetterOrDigit() }) return AppResult.Err("error", "That invite isn't valid.")
    return map(call("DELETE", address, "/invites/$id", key, null, pin)) { }
  }

  /** Change your password from the current one to a new one. */
  fun changePassword(address: String, key: String, current: String, new: String,
                     pin: String? = null): AppResult<Unit> {
    val body = buildJsonObject {
      put("current", current); put("password", new)
    }
    return map(call("POST", address, "/password", key, body, pin)) { }
  }


    // ——— public API ———

    /** Fetch the hub's notices (GET /notifications), dropping malformed entries. */
    fun noticeList(address: String, key: String, pin: String? = null): AppResult<List<NoticeItem>> =
        call("GET", address, "/notifications", key, null, pin).map { obj ->
            val arr = (obj["notifications"] ?: obj["items"]) as? JsonArray ?: JsonArray(emptyList())
            // Only the first 100 raw entries are looked at, so malformed ones among them still use
            // up the cap and fewer than 100 may come back. Results are then sorted by the "at"
            // string, newest first if timestamps sort lexically; entries with no "at" become ""
            // and end up last.
            arr.take(100).mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // An id must be 1 to 64 letters, digits, '_', '.' or '-'; any other id drops the
                // whole entry.
                val id = o.str("id")?.takeIf { it.matches(Regex("[A-Za-z0-9_.-]{1,64}")) } ?: return@mapNotNull null
                // The return inside ifEmpty skips this entry when the title is empty after
                // cleaning.
                val title = cleanText(o.str("title"), 160).ifEmpty { return@mapNotNull null }
                NoticeItem(
                    id = id,
                    atIso = o.str("at") ?: "",
                    event = cleanText(o.str("event"), 24),
                    appName = cleanText(o.str("appName"), 60),
                    high = o.str("level") == "high",
                    title = title,
                    body = cleanText(o.str("body"), 500),
                    // Hub-internal routes only — never let a hub make us open an off-hub URL.
                    path = o.str("path")?.takeIf { p ->
                        p.startsWith("/") && !p.startsWith("//") && !p.contains("..") && p.length < 200 &&
                            p.all { it.isLetterOrDigit() || it in "/-_.~?=&#%" }
                    },
                    read = (o["read"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    details = (o["details"] as? JsonArray).orEmpty().take(8).mapNotNull { d ->
                        val dObj = d as? JsonObject ?: return@mapNotNull null
                        val label = cleanText((dObj["label"] as? JsonPrimitive)?.contentOrNull, 40)
                        val value = cleanText((dObj["value"] as? JsonPrimitive)?.contentOrNull, 200)
                        // A detail row is kept only when both label and value survive cleaning.
                        if (label.isEmpty() || value.isEmpty()) null else label to value
                    },
                )
            }.sortedByDescending { it.atIso }
        }

    /** Single-line, length-bounded text from a hub response. */
    private fun cleanText(s: String?, max: Int): String =
        (s.orEmpty().filter { it >= ' ' }).trim().take(max)


    /** Mark notices read on the hub. [ids] null = mark ALL read; otherwise just those ids. */
    fun noticesRead(address: String, key: String, ids: List<String>?, pin: String? = null): AppResult<Unit> {
        // Null means all, but an empty list sends "ids": [] and does not mean all.
        val body = if (ids == null) buildJsonObject { put("all", true) }
        else buildJsonObject { put("ids", JsonArray(ids.map { JsonPrimitive(it) })) }
        return call("POST", address, "/notifications/read", key, body, pin).map { }
    }

    /** Where this hub delivers pushes: a self-hosted ntfy topic and/or web-push endpoints. */
    fun pushInfo(address: String, key: String, pin: String? = null): AppResult<PushInfo> =
        call("GET", address, "/push", key, null, pin).map { r ->
            val push = r["push"] as? JsonObject
            // A blank topic is treated as no topic.
            val topic = (push?.get("ntfy") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            // Only strings starting with "http" are kept, which covers https too.
            val webEndpoints = (push?.get("addresses") as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf { s -> s.startsWith("http") } }
            PushInfo(topic, webEndpoints)
        }

    /** Register a web-push endpoint (with its keys, when both are given) on the hub. */
    fun pushRegister(address: String, key: String, endpoint: String,
                     p256dh: String?, auth: String?, pin: String? = null): AppResult<Unit> {
        val body = buildJsonObject {
            put("endpoint", endpoint)
            // If only one of the two keys is given, the endpoint is sent with no keys object.
            if (p256dh != null && auth != null) putJsonObject("keys") { put("p256dh", p256dh); put("auth", auth) }
        }
        return call("POST", address, "/push", key, body, pin).map { }
    }

    /** Remove the web-push endpoint from the hub. */
    fun pushDelete(address: String, key: String, pin: String? = null): AppResult<Unit> =
        call("DELETE", address, "/push", key, null, pin).map { }

    private fun <T> map(r: AppResult<JsonObject>, f: (JsonObject) -> T): AppResult<T> = r.map(f)

    @JvmName("mapResult")
    private fun <T> AppResult<JsonObject>.map(f: (JsonObject) -> T): AppResult<T> = when (this) {
        is AppResult.Ok -> AppResult.Ok(f(value))
        is AppResult.Err -> this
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
