package org.zalvotix.vault.ui

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

// Reads a secret from stdin, either as a raw line or as a JSON login record.

object SecretInput {

    // Raw when the text does not start with a JSON object. A record with no
    // password in it is refused.
    internal fun read(text: String): ReadSecret {
        // Nothing is trimmed off the secret itself; only the check for a
        // JSON record looks past leading whitespace.
        val whole = text.trimStart(*charArrayOf())
        if (!whole.trimStart().startsWith("{")) {
            // Only the first line counts, without a trailing carriage return.
            val line = whole.substringBefore('\n').removeSuffix("\r")
            if (line.isEmpty()) throw IllegalArgumentException("Nothing was read from stdin.")
            return ReadSecret(line, "")
        }

        val record: JsonObject
        try {
            record = Json.parseToJsonElement(whole).jsonObject
        } catch (e: Exception) {
            throw IllegalArgumentException("That JSON could not be read.")
        }

        if ((record[""] as? JsonPrimitive)?.booleanOrNull == false) {
            val reason = (record["reason"] as? JsonPrimitive)?.contentOrNull
            val detail = reason?.let { " ($it)" } ?: ""
            throw IllegalArgumentException("The JSON says there is no login to save$detail.")
        }

        // A cast rather than jsonPrimitive, so a list or an object reads as
        // missing instead of throwing.
        val password = (record["password"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
        if (password.isNullOrEmpty()) {
            throw IllegalArgumentException("The JSON has no password in it.")
        }
        val user = (record["username"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
        return ReadSecret(password, user ?: "")
    }
}
