/*
 * Turns JSON text into an immutable CopyStatus, and returns null if anything fails. The two time
 * fields must be present as ISO-8601 instants and are stored as epoch milliseconds. Counts default
 * to 0 when absent or not integers, and late defaults to false.
 */
package org.zalvotix.vault.core

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CopyStatus(
    val fetchedAt: Long,
    val revision: Long,
    val accounts: Int,
    val items: Int,
    /** Taken as read; "ok" when the field is absent. */
    val state: String,
    val late: Boolean = false
) {
    companion object {
        /** Returns null when the text is not a readable status object. */
        fun parse(text: String): CopyStatus? = try {
            // Text that is valid JSON but not an object throws here and is caught below.
            val obj = Json.parseToJsonElement(text).jsonObject
            CopyStatus(
                fetchedAt = parseTime(obj, "fetchedAt"),
                revision = parseTime(obj, "revision"),
                accounts = obj["accounts"]?.jsonPrimitive?.intOrNull ?: 0,
                items = obj["items"]?.jsonPrimitive?.intOrNull ?: 0,
                state = obj["state"]?.jsonPrimitive?.contentOrNull ?: "ok",
                late = obj["late"]?.jsonPrimitive?.booleanOrNull ?: false
            )
        } catch (e: Exception) {
            null
        }

        /**
         * A missing key fails at the !! and a malformed instant fails in Instant.parse, so
         * fetchedAt and revision are required.
         */
        private fun parseTime(obj: JsonObject, key: String): Long =
            Instant.parse(obj[key]!!.jsonPrimitive.content).toEpochMilli()
    }
}
