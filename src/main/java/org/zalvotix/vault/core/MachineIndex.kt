/*
 * Holds the item list from an opened index: parse reads it from JSON text, toJson writes it back,
 * and find picks an entry by name. MachineClient.index passes parse the text it opened.
 */
package org.zalvotix.vault.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The index, decrypted: a folder and its entries with ids, names and kinds.
 */
class MachineIndex(
    val folder: String,
    val items: List<Entry>,
) {
    class Entry(
        val id: String,
        val name: String,
        val kind: String,
        val file: Boolean,
    )

    companion object {
        /**
         * The folder and each entry's name and kind default to empty, but the items array and
         * every id must be present. An entry's file flag is true only when the value reads as
         * true; a missing or null value gives false.
         */
        fun parse(t: String): MachineIndex {
            val root = Json.parseToJsonElement(t).jsonObject
            val folder = root["folder"]?.jsonPrimitive?.contentOrNull ?: ""
            val items =
                root["items"]!!.jsonArray.map { e ->
                    val o = e.jsonObject
                    Entry(
                        o["id"]!!.jsonPrimitive.content,
                        o["name"]?.jsonPrimitive?.contentOrNull ?: "",
                        o["kind"]?.jsonPrimitive?.contentOrNull ?: "",
                        o["file"]?.jsonPrimitive?.booleanOrNull == true,
                    )
                }
            return MachineIndex(
                folder,
                items,
            )
        }
    }

    fun toJson(): String =
        buildJsonObject {
            // parse never reads this version field, so it is written but not checked on the way
            // back in.
            put("v", 1)
            put("folder", folder)
            put(
                "items",
                JsonArray(
                    items.map { e ->
                        buildJsonObject {
                            put("id", e.id)
                            put("name", e.name)
                            put("kind", e.kind)
                            put("file", e.file)
                        }
                    },
                ),
            )
        }.toString()

    /** First match by name, ignoring case and outer spaces. */
    fun find(name: String): Entry? {
        val want = name.trim()
        // Both sides are trimmed and compared without case, so " Mail " finds "mail"; with
        // duplicate names the earliest entry in items wins.
        return items.firstOrNull { it.name.trim().equals(want, ignoreCase = true) }
    }
}
