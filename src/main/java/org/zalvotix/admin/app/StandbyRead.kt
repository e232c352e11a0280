package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.zalvotix.admin.health.Iso
import org.zalvotix.admin.health.LpCli

/** Reads the copy rows out of the host's JSON output. */
object StandbyRead {

    /** The `copies` array as rows; null when the output or the array is
     *  missing. Entries without a string `id`, or with a `kind` other than
     *  `copy`, are skipped. */
    fun rows(out: String): List<VcCopyRow>? {
        // Null when the output gives no JSON object.
        val root = LpCli.json(out) ?: return null
        // A missing or non-array `copies` gives null, not an empty list.
        val copies = root["copies"] as? JsonArray ?: return null
        return copies.filterIsInstance<JsonObject>().mapNotNull { o ->
            fun s(k: String) = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            val id = s("id") ?: return@mapNotNull null
            // Missing fields fall back to the id: "h~notes" gives source "h" and app "notes".
            // State defaults to "ok", and a blank fetchFrom becomes null.
            fun watched(): VcCopyRow = VcCopyRow(
                id = id,
                name = s("name") ?: id,
                source = s("source") ?: StandbyKey.host(id),
                app = s("app") ?: StandbyKey.app(id),
                active = (o["active"] as? JsonPrimitive)?.booleanOrNull ?: false,
                address = s("address") ?: "",
                port = (o["port"] as? JsonPrimitive)?.intOrNull ?: 0,
                certSha256 = s("certSha256") ?: "",
                state = s("state") ?: "ok",
                late = (o["late"] as? JsonPrimitive)?.booleanOrNull ?: false,
                fetchedMs = Iso.parse(s("fetchedAt")),
                lastChangeMs = Iso.parse(s("lastChangeAt")),
                lastError = s("lastError").orEmpty(),
                fetchFrom = s("fetchFrom")?.trim()?.takeIf { it.isNotEmpty() },
            )
            // A missing (or non-string) kind counts as a copy.
            if (s("kind") != null && s("kind") != "copy") null else watched()
        }
    }
}
