package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Each method builds a JSON body, sends it through call and maps the JSON answer. An Err from call
 * is returned unchanged.
 */
class AppApi {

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
                    code = (sshBlock["code"] as? JsonPrimitive)
                        ?.contentOrNull ?: "failed",
                    error = (sshBlock["error"] as? JsonPrimitive)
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
                unlockAvailable =
                    (sshBlock["unlock"] as? JsonObject)
                        ?.let { (it["available"] as? JsonPrimitive)?.booleanOrNull },
                // only known when the unlock is available and no longer pending
                unlockApplied =
                    (sshBlock["unlock"] as? JsonObject)?.let { u ->
                        if ((u["available"] as? JsonPrimitive)?.booleanOrNull != true
                            || u.unlockPendingIn()) null
                        else (u["status"] as? JsonPrimitive)?.contentOrNull
                            ?.let { it in listOf(
                                "added", "replaced", "unchanged", "already-authorized") }
                    },
                unlockPending = (sshBlock["unlock"] as? JsonObject)?.unlockPendingIn()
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
                askedReset = (o["asked"] as? JsonPrimitive)?.booleanOrNull == true,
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

}
