package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

class AppApi {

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
                    sshErrorCode = str(s["code"]) ?: "failed",
                    sshErrorMsg = str(s["error"])?.take(300),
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
                deviceName = "", address = null, dns = null, peerPublicKey = null,
                endpoint = null, lanEndpoint = null, allowedIps = null, keepalive = 25,
                vpnCode = str(vpn["code"]) ?: "failed",
                vpnMessage = (str(vpn["error"]) ?: str(vpn["message"]))?.take(200),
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
            peerPublicKey = str(peer?.get("publicKey")),
            endpoint = str(peer?.get("endpoint")),
            lanEndpoint = str(peer?.get("lanEndpoint")),
            allowedIps = allowedIps,
            keepalive = (peer?.get("keepalive") as? JsonPrimitive)?.intOrNull ?: 25,
            admin = (vpn["admin"] as? JsonPrimitive)?.booleanOrNull == true,
            // Only shape-checked addresses or CIDR ranges are kept.
            adoptedNodeRouteIps = (peer?.get("allowedIpsOwn") as? JsonArray)
                ?.mapNotNull {
                    (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { s ->
                        s.matches(Regex("[0-9a-fA-F:.]{2,45}(/[0-9]{1,3})?"))
                    }
                }?.take(24) ?: emptyList(),
            ownRouteLoops = (peer?.get("ownRouteLoops") as? JsonPrimitive)?.booleanOrNull == true,
        )
    }

}
