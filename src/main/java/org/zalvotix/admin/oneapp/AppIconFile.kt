package org.zalvotix.admin.oneapp

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A portal icon, read from a JSON object {type, data, version}.
 */
class AppIconFile(
    /** image/png or image/svg+xml. */
    val type: String,
    val version: String?,
    /** The decoded icon. */
    val bytes: ByteArray,
) {
    companion object {
        const val MAX = 256 * 1024

        /** Validates type/size and decodes; null if the icon is missing or invalid. */
        fun parse(o: JsonObject): AppIconFile? {
            fun prop(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            // Any other type, or a missing one, gives null.
            val type = prop("type")?.takeIf { it == "image/png" || it == "image/svg+xml" } ?: return null
            // base64 of MAX is ~4/3 MAX; reject before allocating, then bound the decode.
            val b64 = prop("data")?.takeIf { it.isNotEmpty() && it.length <= MAX * 4 / 3 + 8 } ?: return null
            // This uses the standard base64 alphabet. Malformed input throws, is caught, and gives
            // null.
            val bytes = runCatching { Base64.decode(b64) }.getOrNull()
                ?.takeIf { it.isNotEmpty() && it.size <= MAX } ?: return null
            return AppIconFile(type, prop("version"), bytes)
        }
    }
}
