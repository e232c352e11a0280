/*
 * Parses the mover's output into a report. It takes the last line that starts with "{", parses it
 * as a JSON object and reads each field leniently, so a missing key or wrong type becomes null,
 * empty, false or zero instead of an error. parse returns null when no such line exists or it does
 * not parse. The plan's counts are folded into one summary sentence.
 */
package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.zalvotix.admin.model.appJson

/** The mover's report, read from the last JSON line of its output. */
internal class MoveDoc(
    val ok: Boolean,
    val state: String,
    val message: String,
    val error: String?,
    val fromLinked: Boolean?,
    val toLinked: Boolean?,
    /** The provider of the new server, as the mover names it. */
    val toProvider: String?,
    /** The provider of the old server, as the mover names it. */
    val fromProvider: String?,
    val counts: String?,
    val warnings: List<String>,
    val next: List<String>,
) {
    companion object {
        fun parse(text: String): MoveDoc? {
            // Only the whole text is trimmed, so a line indented before its "{" is never picked.
            val obj = try {
                appJson.parseToJsonElement(text.trim().lines().lastOrNull { it.startsWith("{") } ?: return null) as? JsonObject
            } catch (e: Throwable) {
                // Any parse failure, including invalid JSON, ends in null rather than a thrown
                // error.
                null
            } ?: return null

            fun JsonElement?.s(): String? = (this as? JsonPrimitive)?.contentOrNull
            fun JsonElement?.b(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull
            // A missing key or a non-integer value counts as 0.
            fun JsonObject?.n(key: String): Int = (this?.get(key) as? JsonPrimitive)?.intOrNull ?: 0

            val from = obj["from"] as? JsonObject
            val to = obj["to"] as? JsonObject
            val plan = obj["plan"] as? JsonObject
            // For example, create 2, change 1, retime 1, unchanged 3 and unsupported 0 give "2 to
            // add, 1 to change, 4 already right"; the "not copied" part appears only above zero.
            val counts = (plan?.get("counts") as? JsonObject)?.let { c ->
                val make = c.n("create"); val change = c.n("change"); val unsupported = c.n("unsupported"); val already = c.n("retime") + c.n("unchanged")
                "$make to add, $change to change, $already already right" + if (unsupported > 0) ", $unsupported not copied" else ""
            }
            // ok is false unless "ok" reads as true. Warnings keep only array entries that are
            // objects with a primitive message.
            return MoveDoc(
                ok = obj["ok"].b() == true,
                state = obj["state"].s() ?: "",
                message = obj["message"].s() ?: "",
                error = obj["error"].s(),
                fromLinked = from?.get("linked").b(),
                toLinked = to?.get("linked").b(),
                toProvider = to?.get("provider").s(),
                fromProvider = from?.get("provider").s(),
                counts = counts,
                warnings = (obj["warnings"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.get("message").s() },
                next = (obj["next"] as? JsonArray).orEmpty().mapNotNull { it.s() },
            )
        }
    }
}
