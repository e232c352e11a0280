package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server

/**
 * A maintenance engine update, run through `lp system maintenance engine-update`
 * with `--json` and parsed into a [Doc].
 *
 * A node on an older ZalvoTix build doesn't know the verb. That has to read
 * as "needs a newer ZalvoTix", never as a plain failure.
 */
object EngineUpdate {

    class Pkg(val name: String, val from: String, val to: String)
    class AppResult(val app: String, val ok: Boolean)

    class Doc(
        val state: String,
        val packages: List<Pkg>,
        val restartNeeded: Boolean,
        val apps: List<AppResult>,
        val message: String,
    ) {
        /**
         * A missing state parses as "" and so never counts as finished.
         */
        val finished get() = state == "done" || state == "failed" || state == "nothing"
    }

    class Answer(val doc: Doc?, val error: String? = null, val needsNewer: Boolean = false)

    // ─── parsing ───────────────────────────────────────────────────────────────

    private fun str(e: JsonElement?) = (e as? JsonPrimitive)?.contentOrNull ?: ""

    fun parse(out: String): Doc? {
        val obj = LpCli.json(out) ?: return null
        // Any schema version after the slash is accepted; other JSON returns null and goes to the
        // error branches.
        if (!LpCli.schemaOf(obj).startsWith("zalvotix.maintenance.engine-update/")) return null

        val packages = (obj["packages"] as? JsonArray).orEmpty()
            .mapNotNull { el ->
                (el as? JsonObject)?.let { o ->
                    val name = str(o["name"])
                    // Entries without a name are dropped rather than shown blank.
                    if (name.isBlank()) null else Pkg(name, str(o["from"]), str(o["to"]))
                }
            }
        val apps = (obj["apps"] as? JsonArray).orEmpty()
            .mapNotNull { el ->
                (el as? JsonObject)?.let { o ->
                    val name = str(o["app"])
                    // A missing or non-boolean "ok" counts as a failed app.
                    if (name.isBlank()) null else AppResult(name, (o["ok"] as? JsonPrimitive)?.booleanOrNull ?: false)
                }
            }
        return Doc(
            state = str(obj["state"]),
            packages = packages,
            restartNeeded = (obj["restart_needed"] as? JsonPrimitive)?.booleanOrNull ?: false,
            apps = apps,
            message = str(obj["message"]),
        )
    }

    // ─── actions ───────────────────────────────────────────────────────────────

    /** Runs `engine-update [flag] --json` on the server and parses the answer. */
    suspend fun call(c: Controller, s: Server, flag: String): Answer {
        val args = buildList {
            add("system"); add("maintenance"); add("engine-update")
            if (flag.isNotBlank()) add(flag)
            add("--json")
        }
        // Without a flag the command gets the longer timeout.
        val r = c.health.lp(s, args.toTypedArray(), if (flag.isBlank()) 150 else 60)
        val doc = parse(r.out)
        // Order matters: a parsed document wins even on a nonzero exit, and SSH's 255 is checked
        // before the text matches so a dropped connection is never read as an old CLI.
        return when {
            doc != null -> Answer(doc)
            r.exit == 255 -> Answer(null, "Couldn't reach ${s.name} over SSH.")
            r.out.contains("lp-no-cli") -> Answer(null, "ZalvoTix isn't on ${s.name}.")
            // An older CLI rejects the verb it doesn't know.
            r.exit == 2 || r.out.contains("Unknown") || r.out.contains("Usage") ->
                Answer(null, "This needs a newer ZalvoTix on ${s.name}.", needsNewer = true)
            else -> {
                // Drops ANSI colour codes and keeps only the last non-blank line, cut to 160
                // characters; empty output falls back to "didn't answer".
                val line = r.out.lineSequence()
                    .map { it.replace(Regex("\u001b\\[[0-9;]*m"), "").trim() }
                    .lastOrNull { it.isNotBlank() }
                Answer(null, line?.take(160) ?: "${s.name} didn't answer.")
            }
        }
    }
}
