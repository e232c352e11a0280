/*
 * Converts a vault item to and from a flat JSON object whose custom fields nest as a
 * string-to-string object. toJson writes every property plus a format marker v set to 1, which
 * parse does not check. parse reads the keys back, turning missing or null ones into empty strings
 * and a missing fields object into an empty map.
 */
package org.zalvotix.vault.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** One item the vault knows about, as the machine stores it.
 *  Strings and string-valued custom fields only.
 *
 *  [revision] is an opaque fingerprint, carried through unchanged. */
class MachineItem(
    val id: String,
    val name: String,
    val kind: String,
    val username: String,
    val password: String,
    val note: String,
    val fields: Map<String, String>,
    val revision: String,
) {
    /**
     * Prints only the name, so logging an item never shows its username, password, note or fields.
     */
    override fun toString() = "MachineItem($name)"

    fun toJson(): String = buildJsonObject {
        put("v", 1)
        put("id", id)
        put("name", name)
        put("kind", kind)
        put("username", username)
        put("password", password)
        put("note", note)
        putJsonObject("fields") { for ((k, v) in fields) put(k, v) }
        put("revision", revision)
    }.toString()

    companion object {
        fun parse(t: String): MachineItem {
            val o = Json.parseToJsonElement(t).jsonObject
            fun s(k: String) = (o[k]?.jsonPrimitive?.contentOrNull) ?: ""
            return MachineItem(
                id = s("id"), name = s("name"), kind = s("kind"),
                username = s("username"), password = s("password"),
                note = s("note"),
                fields = o["fields"]?.jsonObject?.mapValues {
                    // Null field values become empty strings; a nested object or array here throws
                    // instead.
                    it.value.jsonPrimitive.contentOrNull ?: ""
                } ?: emptyMap(),
                revision = s("revision"),
            )
        }
    }
}
