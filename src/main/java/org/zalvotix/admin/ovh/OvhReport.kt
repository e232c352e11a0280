package org.zalvotix.admin.ovh

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A serializable report of a parsed OVH page. Every field has a default, so
 * JSON that leaves fields out still decodes to the "all unset" shape.
 */
@Serializable
class OvhReport(
    val page: String = "other",
    val nameField: Boolean = false,
    val name: String = "",
    val descField: Boolean = false,
    val desc: String = "",
    val validity: OvhValidityReport = OvhValidityReport(),
    val rights: List<String> = emptyList(),
    val create: Boolean = false,
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** Decode a stored report; null, blank, "null" or malformed content
         *  gives null. */
        fun parse(raw: String?): OvhReport? {
            if (raw.isNullOrBlank() || raw == "null") return null
            return try { json.decodeFromString(serializer(), raw) } catch (_: Exception) { null }
        }
    }
}
