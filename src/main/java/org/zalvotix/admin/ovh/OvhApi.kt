package org.zalvotix.admin.ovh

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/* Lenient readers over kotlinx.json: a missing or wrongly typed value reads as null. */

fun JsonElement?.obj(): JsonObject? = this as? JsonObject

fun JsonElement?.arr(): JsonArray? = this as? JsonArray

/** JSON null reads as null, same as absent. */
fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.let { if (it is JsonNull) null else it.content }

/** Reads a JSON number or a number that arrived wrapped in a string. */
fun JsonElement?.num(): Double? = (this as? JsonPrimitive)?.content?.toDoubleOrNull()

/** Reads a JSON boolean. */
fun JsonElement?.flag(): Boolean? = (this as? JsonPrimitive)?.content?.let {
    // A quoted "true" or "false" also matches, since content drops the quotes.
    when (it) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

/**
 * Gives null for an absent key, JSON null, an object or an array.
 */
fun JsonObject.str(k: String) = this[k]?.text()

/**
 * Truncates toward zero, e.g. 2.9 gives 2, and a quoted "7" gives 7.
 */
fun JsonObject.int(k: String) = this[k]?.num()?.toInt()
