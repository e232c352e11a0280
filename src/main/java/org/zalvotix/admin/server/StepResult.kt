/*
 * Pulls a step's report out of its output: the last trimmed line shaped like a JSON object
 * mentioning "step" is parsed, its fields are read with defaults, and the same line is passed to
 * Inventory.parse.
 */
package org.zalvotix.admin.server

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.appJson

/**
 * What a step reports back: the last line of its output that is a JSON
 * object with a "step" field.
 */
data class StepResult(
    val step: String,
    val ok: Boolean,
    val changed: Boolean,
    val note: String,
    val inventory: Inventory?,
) {
    companion object {
        fun parse(text: String): StepResult? {
            // A later matching line wins over earlier ones, and a line with "step" only inside a
            // value still matches this check.
            val line = text.lineSequence().map { it.trim() }
                .lastOrNull { it.startsWith("{") && "\"step\"" in it && it.endsWith("}") } ?: return null
            // Malformed JSON or a non-object gives null, not an exception.
            val obj: JsonObject = try { appJson.parseToJsonElement(line).jsonObject } catch (e: Exception) { return null }
            fun p(key: String): JsonPrimitive? = obj[key] as? JsonPrimitive
            // A missing, null or non-primitive step rejects the line, while ok and changed default
            // to false and note to empty.
            val step = p("step")?.contentOrNull ?: return null
            return StepResult(
                step = step,
                ok = p("ok")?.booleanOrNull ?: false,
                changed = p("changed")?.booleanOrNull ?: false,
                note = p("note")?.contentOrNull ?: "",
                inventory = Inventory.parse(line),
            )
        }
    }
}
