package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

// The remote-access grant's state: the account, its ports, its host keys, logins and
// disk unlock details.
class SshGrant(val user: String?, val ports: List<Int>, val keyInstalled: Boolean,
    val hostKeys: List<String> = emptyList(), val diskUnlock: Boolean? = null,
    val keyInUnlock: Boolean? = null, val logins: List<String> = emptyList(),
    val rootAvailable: Boolean = false, val unlockPending: Boolean = false,
    // The unlock state as reported; unlockPending is true when it is "pending".
    val unlockState: String? = null, val unlockWhy: String? = null) {
    companion object {
        // Decodes an `ssh` object; a null object yields null. Ports are kept only
        // within 1..65535.
        fun parse(o: JsonObject?): SshGrant? {
            o ?: return null
            // A user that is not a lowercase account name of 1 to 32 characters becomes null
            // instead of failing the parse.
            val user = ((o["user"] as? JsonPrimitive)?.contentOrNull)
                ?.takeIf { it.matches(Regex("[a-z_][a-z0-9_-]{0,31}")) }
            // Entries that are not integers are dropped, then 0 or 70000 is dropped too, so ports
            // may end up empty.
            val ports = ((o["ports"] as? JsonArray) ?: emptyList<JsonElement>())
                .mapNotNull { (it as? JsonPrimitive)?.intOrNull }.filter { it in 1..65535 }
            // Only well-formed host keys, at most four.
            val hostKeys = ((o["hostKeys"] as? JsonArray) ?: emptyList<JsonElement>())
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .filter { it.matches(Regex("(ssh-ed25519|ecdsa-sha2-nistp(256|384|521)|ssh-rsa) [A-Za-z0-9+/=]{40,800}")) }
                .take(4)
            // Only valid account names, at most eight.
            val logins = ((o["logins"] as? JsonArray) ?: emptyList<JsonElement>())
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .filter { it.matches(Regex("[a-z_][a-z0-9_-]{0,31}")) }.take(8)
            // keyInstalled and rootAvailable are false unless they read as true, while diskUnlock
            // and keyInUnlock stay null when absent, keeping unknown apart from false. The pending
            // match is case-sensitive.
            return SshGrant(user, ports, (o["keyInstalled"] as? JsonPrimitive)?.booleanOrNull == true, hostKeys,
                (o["diskUnlock"] as? JsonPrimitive)?.booleanOrNull,
                (o["keyInUnlock"] as? JsonPrimitive)?.booleanOrNull,
                logins, (o["rootAvailable"] as? JsonPrimitive)?.booleanOrNull == true,
                ((o["unlockState"] as? JsonPrimitive)?.contentOrNull == "pending"),
                ((o["unlockState"] as? JsonPrimitive)?.contentOrNull),
                // Falls back to unlockError when unlockWhy is absent.
                ((o["unlockWhy"] as? JsonPrimitive)?.contentOrNull
                    ?: (o["unlockError"] as? JsonPrimitive)?.contentOrNull))
        }
    }
}
