package org.zalvotix.admin.vpn

import kotlinx.serialization.builtins.ListSerializer

/**
 * Reads and writes the allow-list as a JSON array of [AllowedApp].
 * Null, blank or unparsable input parses to an empty list.
 */
object AllowedAppsWire {

    private val listSerializer = ListSerializer(AllowedApp.serializer())

    fun parse(text: String?): List<AllowedApp> {
        // Null or whitespace-only text skips decoding entirely.
        if (text.isNullOrBlank()) return emptyList()
        return try {
            EngineWire.json
                .decodeFromString(listSerializer, text)
        } catch (_: Exception) {
            // One malformed entry empties the whole result, so entries that did decode are also
            // discarded.
            emptyList()
        }
    }

    /** Serialize to the same JSON array shape that [parse] reads. */
    fun write(list: List<AllowedApp>): String =
        EngineWire.json.encodeToString(listSerializer, list)
}
