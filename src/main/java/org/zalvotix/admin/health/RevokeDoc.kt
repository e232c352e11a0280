package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** The JSON answer of a device revoke: the state of the device's SSH key and of its VPN
 *  peer. Missing fields read as false, null or "none". */
class RevokeDoc(
    val dryRun: Boolean,
    val ok: Boolean,
    val keyFound: Boolean,
    val keyComment: String?,
    val keyAction: String,
    val keyRemoved: Boolean,
    val keyRefused: String?,
    val keysAfter: Int?,
    val vpnRequested: Boolean,
    val vpnFound: Boolean,
    val vpnName: String?,
    val vpnAction: String,
    val vpnRemoved: Boolean,
    val vpnError: String?,
) {
    companion object {
        /**
         * Returns null when the output is not JSON or its schema does not start with
         * "zalvotix.revoke-device/". Any version after the slash is accepted.
         */
        fun parse(out: String): RevokeDoc? {
            val root = LpCli.json(out) ?: return null
            if (!LpCli.schemaOf(root).startsWith("zalvotix.revoke-device/")) return null
            // If ssh_key or vpn_peer is missing or not an object, every field of that side takes
            // its default: false, null or "none".
            val sshKey = root["ssh_key"] as? JsonObject
            val vpnPeer = root["vpn_peer"] as? JsonObject
            return RevokeDoc(
                dryRun = root["dry_run"].bool(),
                ok = root["ok"].bool(),
                keyFound = sshKey?.get("found").bool(),
                keyComment = sshKey?.get("comment").str(),
                keyAction = sshKey?.get("action").str() ?: "none",
                keyRemoved = sshKey?.get("removed").bool(),
                keyRefused = sshKey?.get("refused").str(),
                keysAfter = (sshKey?.get("keys_after") as? JsonPrimitive)?.intOrNull,
                vpnRequested = vpnPeer?.get("requested").bool(),
                vpnFound = vpnPeer?.get("found").bool(),
                vpnName = vpnPeer?.get("name").str(),
                vpnAction = vpnPeer?.get("action").str() ?: "none",
                vpnRemoved = vpnPeer?.get("removed").bool(),
                vpnError = vpnPeer?.get("error").str(),
            )
        }

        /**
         * Only JSON strings count. A number or boolean here reads as null, not as its text.
         */
        private fun JsonElement?.str(): String? =
            (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        /**
         * A missing field, a JSON null or any non-boolean reads as false.
         */
        private fun JsonElement?.bool(): Boolean =
            (this as? JsonPrimitive)?.booleanOrNull ?: false
    }
}
