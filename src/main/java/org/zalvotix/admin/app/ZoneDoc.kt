/*
 * Turns a zone check's raw output into a ZoneDoc. parse keeps only the last line starting with
 * "{", reads it as a JSON object, and gives null unless "ok" is true. Absent fields fall back to
 * defaults. The derived lists re-filter records on every read.
 */
package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.model.appJson

/** A zone check's result, read from the last JSON line of its output. */
class ZoneDoc(
    val zone: String,
    val provider: String?,
    val linked: Boolean,
    val mode: String,
    val complete: Boolean,
    val records: List<ZoneRecord>,
    val notes: List<String>,
) {
    /**
     * A missing record with a null owner is left out here, and so also from toLookAt.
     */
    val missing: List<ZoneRecord> get() = records.filter { it.state == "missing" && it.owner != null }
    val different: List<ZoneRecord> get() = records.filter { it.state == "different" }
    /** Everything a person might want to look at. */
    val toLookAt: Int get() = missing.size + different.size + records.count { it.state == "conflict" }

    companion object {
        fun parse(text: String): ZoneDoc? {
            val obj = runCatching {
                // This return null leaves parse itself when no line starts with "{". A line that
                // is not valid JSON, or not an object, ends as null through getOrNull.
                val line = text.trim().lines().lastOrNull { it.startsWith("{") } ?: return null
                appJson.parseToJsonElement(line) as? JsonObject
            }.getOrNull() ?: return null
            // An absent or non-boolean "ok" rejects the whole result too.
            if ((obj["ok"] as? JsonPrimitive)?.booleanOrNull != true) return null
            // complete stays true unless "complete" is exactly false. linked is true only when it
            // is exactly true.
            return ZoneDoc(
                zone = obj.str("zone").orEmpty(),
                provider = obj.str("provider"),
                linked = (obj["linked"] as? JsonPrimitive)?.booleanOrNull == true,
                mode = obj.str("mode") ?: "check",
                complete = (obj["complete"] as? JsonPrimitive)?.booleanOrNull != false,
                records = obj.arr("records").mapNotNull { el ->
                    val r = el as? JsonObject ?: return@mapNotNull null
                    // Records without a string name or type are dropped, not defaulted.
                    val name = r.str("name") ?: return@mapNotNull null
                    val type = r.str("type") ?: return@mapNotNull null
                    ZoneRecord(
                        owner = r.str("owner"),
                        name = name,
                        type = type,
                        values = r.strings("values"),
                        state = r.str("state").orEmpty(),
                        required = (r["required"] as? JsonPrimitive)?.booleanOrNull,
                        why = r.str("why"),
                        liveValues = (r["live"] as? JsonObject)?.strings("values").orEmpty(),
                        lastError = r.str("last_error"),
                    )
                },
                notes = obj.strings("notes"),
            )
        }

        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
        private fun JsonObject.arr(key: String): List<JsonElement> = this[key] as? JsonArray ?: emptyList()
        /**
         * JSON nulls and nested arrays or objects are skipped. Numbers and booleans keep their
         * text.
         */
        private fun JsonObject.strings(key: String): List<String> =
            arr(key).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    }
}
