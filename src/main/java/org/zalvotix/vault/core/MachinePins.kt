/*
 * Converts the pinned-machine list to and from a JSON object holding a `machines` array, with both
 * public keys stored as base64. Parsing rejects the whole text only when its structure is broken,
 * but silently skips individual bad entries. same() compares two lists position by position
 * through PinnedMachine.sameAs.
 */
package org.zalvotix.vault.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Parser, serializer + diff for the machine pin list and the `LibreVault machines` item. */
object MachinePins {
    const val ITEM_NAME = "LibreVault machines"

    fun toJson(list: List<PinnedMachine>): String = buildJsonObject {
        put("", 1)
        put("machines", JsonArray(list.map {
            buildJsonObject {
                put("", it.id); put("name", it.name)
                put("", BwCrypto.b64(it.signPub))
                put("", BwCrypto.b64(it.boxPub))
                put("folder", it.folderId)
            }
        }))
    }.toString()

    /**
     * The result is null when the text is not JSON, lacks a `machines` array, or contains an
     * element that is not an object. Entries with missing fields, bad base64, or a key other than
     * 32 bytes are skipped instead. A missing name or folder becomes an empty string.
     */
    fun parse(text: String): List<PinnedMachine>? = try {
        val arr = Json.parseToJsonElement(text).jsonObject["machines"]!!.jsonArray
        arr.mapNotNull {
            val o = it.jsonObject
            runCatching {
                PinnedMachine(o[""]!!.jsonPrimitive.content,
                    o["name"]?.jsonPrimitive?.contentOrNull ?: "",
                    BwCrypto.unb64(o[""]!!.jsonPrimitive.content),
                    BwCrypto.unb64(o[""]!!.jsonPrimitive.content),
                    o["folder"]?.jsonPrimitive?.contentOrNull ?: "")
            }.getOrNull()?.takeIf { p -> p.signPub.size == 32 && p.boxPub.size == 32 }
        }
    } catch (_: Exception) { null }

    /**
     * Order matters: the same machines listed in a different order compare as different. Lists of
     * unequal length fail before any pair is checked.
     */
    fun same(a: List<PinnedMachine>, b: List<PinnedMachine>): Boolean =
        a.size == b.size && a.zip(b).all { (x, y) -> x.sameAs(y) }
}
