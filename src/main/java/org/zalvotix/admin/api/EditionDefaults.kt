package org.zalvotix.admin.api

import kotlinx.serialization.Serializable
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.ui.Palette

/**
 * Edition defaults: the **theme** the app opens with and a list of **servers**
 * to pre‑register.
 *
 * Schema:
 *
 * ```
 * {
 *   "theme": "<palette id>",
 *   "servers": [
 *     { "name": "Prod", "address": "203.0.113.10", "user": "root" }
 *   ]
 * }
 * ```
 */
@Serializable
class EditionDefaults(
    val theme: String? = null,
    val servers: List<PresetServer> = emptyList(),
) {
    @Serializable
    class PresetServer(val name: String = "", val address: String = "", val user: String = "root")

    /** Applies these defaults to the current settings + server list (pure). */
    fun applyTo(settings: Settings, existing: List<Server>): Pair<Settings, List<Server>> {
        /**
         * The theme is applied only when Palette.byId finds it; an unknown id leaves settings
         * unchanged.
         */
        val newSettings = theme?.let { Palette.byId(it)?.let { _ -> settings.copy(themePreset = it) } }
            ?: settings
        /**
         * Presets with a blank name or address, or an address containing whitespace or '/', are
         * dropped without error.
         */
        val presets = servers
            .filter { it.name.isNotBlank() && it.address.isNotBlank() && it.address.none { c -> c.isWhitespace() || c == '/' } }
            .map {
                // Slug keeps only lowercase letters and digits, so "Prod DB" becomes id
                // "preset-proddb"; a name with neither maps to "preset-server".
                val slug = it.name.lowercase().filter(Char::isLetterOrDigit).ifEmpty { "server" }
                Server(id = "preset-$slug", name = it.name.take(60), host = it.address, sshUser = it.user.ifBlank { "root" })
            }
            .distinctBy { it.id }
            .filterNot { p -> existing.any { it.id == p.id } }   // skip ids already present
        /**
         * Existing servers keep their order; presets are appended after them.
         */
        return newSettings to (existing + presets)
    }

    companion object {
        /** Parses the defaults JSON; returns `null` if blank/invalid (a valid body with a null
         *  `theme` or a missing `servers` key yields a non‑null `EditionDefaults`, not `null`). */
        fun parse(json: String): EditionDefaults? =
            if (json.isBlank()) null else runCatching { appJson.decodeFromString(serializer(), json) }.getOrNull()

        /** Defaults currently in effect; starts as `null`. */
        var brand: EditionDefaults? = parse("")
    }
}
