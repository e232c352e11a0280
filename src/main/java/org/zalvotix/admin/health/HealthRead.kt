package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonObject

/**
 * What a status read amounted to, decided before anything is shown: a doc, a server that needs the CLI or a newer
 * one, or a failure with a reason.
 */
sealed class HealthRead {
    class Ok(val doc: HealthDoc) : HealthRead()

    /**
     * There's no status behind this yet. [installed] is false when the server said it has no CLI, true when something
     * answered but not with a status doc.
     */
    class NeedsUpgrade(val installed: Boolean) : HealthRead()

    /** Couldn't reach the server, or couldn't read what it answered. */
    class Failed(val why: String) : HealthRead()

    companion object {
        fun of(exit: Int, out: String, now: Long, knownVersion: String? = null): HealthRead {
            // The marker is checked before the exit code or JSON, so a server without the CLI
            // never reads as a failure.
            if (out.contains("lp-no-cli")) return NeedsUpgrade(installed = false)
            val obj: JsonObject? = LpCli.json(out)
            // A doc with the status schema is an answer, whatever else happened.
            if (obj != null && LpCli.schemaOf(obj).startsWith("zalvotix.status/"))
                return Ok(HealthDoc.parse(obj, now))

            // No recognisable answer. 255 is ssh's own "couldn't reach it". A server already known to run a recent
            // enough version doesn't need upgrading, so its answer just wasn't understood.
            return when {
                exit == 255 -> Failed("Couldn't reach the server over SSH.")
                // Without a known version, an unrecognised answer is taken to mean the server
                // needs upgrading.
                knownVersion != null && LpCli.atLeast(knownVersion) ->
                    Failed("The server's answer wasn't understood.")
                else -> NeedsUpgrade(installed = true)
            }
        }
    }
}
