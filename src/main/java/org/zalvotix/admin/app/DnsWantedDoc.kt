/*
 * Cuts a JSON object out of command output that may have other text around it, checks that its
 * schema starts with the dns-wanted prefix, and reads either the wanted domain names or the
 * server's local suffix. Each function repeats the slice, parse and schema check on its own, so
 * neither depends on the other.
 */
package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.zalvotix.admin.model.appJson

/** Reads the dns-wanted document out of command output. */
object DnsWantedDoc {
    private val NAME = Regex("")
    private val SUFFIX = Regex("")

    fun domains(out: String): List<String>? {
        // Keeps the text from the first '{' to the last '}', so "ok {…} done" parses as "{…}".
        val i = out.indexOf('{'); val j = out.lastIndexOf('}')
        if (i < 0 || j <= i) return null
        // Malformed JSON or a non-object gives null instead of throwing.
        val o = runCatching { appJson.parseToJsonElement(out.substring(i, j + 1)) as? JsonObject }.getOrNull() ?: return null
        if (!(o["schema"] as? JsonPrimitive)?.content.orEmpty().startsWith("zalvotix.dns-wanted/")) return null
        // A missing or non-array "domains" field gives an empty list, not null; non-string entries
        // are dropped and duplicates are removed after lowercasing.
        return (o["domains"] as? JsonArray ?: return emptyList()).mapNotNull {
            (((it as? JsonObject)?.get("domain") as? JsonPrimitive)?.takeIf { p -> p.isString })
                ?.content?.trim()?.trim(*charArrayOf())?.lowercase()
        }.filter { it.length <= 253 && NAME.matches(it) }.distinct()
    }

    fun suffix(out: String): String? {
        val i = out.indexOf('{'); val j = out.lastIndexOf('}')
        if (i < 0 || j <= i) return null
        val o = runCatching { appJson.parseToJsonElement(out.substring(i, j + 1)) as? JsonObject }.getOrNull() ?: return null
        if (!(o["schema"] as? JsonPrimitive)?.content.orEmpty().startsWith("zalvotix.dns-wanted/")) return null
        // A missing server object, missing suffix or non-string value gives null.
        val raw = (((o["server"] as? JsonObject)?.get("local_suffix") as? JsonPrimitive)?.takeIf { p -> p.isString })
            ?.content?.trim()?.trim(*charArrayOf())?.lowercase() ?: return null
        return raw.takeIf { it.length <= 253 && SUFFIX.matches(it) }
    }
}
