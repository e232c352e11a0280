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
 * Client for the box's app-login, VPN, handover and device calls. The only state kept between
 * calls is lastDiskUnlock.
 */
class AppApi {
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
     * Gives null for a missing field, a JSON null, or an array or object in its place.
     */
    private fun JsonObject.str(k: String): String? =
        (this[k] as? JsonPrimitive)?.contentOrNull

    /**
     * The receiver is nullable, so an absent keys object and an absent or non-boolean field both
     * give null.
     */
    private fun JsonObject?.boolField(k: String): Boolean? =
        (this?.get(k) as? JsonPrimitive)?.booleanOrNull

}
