package org.zalvotix.admin.hetzner

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * The structured report a task writes back before it exits.
 *
 * Every field has a default, so a line missing a field still parses.
 */
@Serializable
class HetznerReport(
    val page: String = "other",
    val project: String = "",
    val nameField: Boolean = false,
    val name: String = "",
    val readWrite: Boolean? = null,
    val create: Boolean = false,
    val token: String = "",
) {
    companion object {
        // Unknown keys are ignored and parsing is lenient.
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

        /**
         * Parses a report payload, or returns null for a blank, "null" or
         * unreadable one. A payload wrapped in a JSON string is unwrapped
         * first.
         */
        fun parse(raw: String?): HetznerReport? = try {
            // A payload sent as a JSON string, such as "{\"page\":\"login\"}", is decoded once to
            // its inner text {"page":"login"} before parsing.
            val payload =
                raw?.takeIf { it.isNotBlank() && it != "null" }
                    ?.let { if (it.startsWith("\"")) json.decodeFromString(JsonPrimitive.serializer(), it).content else it }
            payload?.let { json.decodeFromString(serializer(), it) }
        } catch (_: Exception) {
            // Any decoding failure, including a wrapped string that is not an object, gives null
            // instead of throwing.
            null
        }
    }
}
