/*
 * Holds the CLI words and the shell script that rebuild or print the snapshot. It checks that the
 * printed JSON has the right schema and is fresh enough before passing it to HealthDoc.parse.
 */
package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The status snapshot file the CLI leaves on the server.
 */
object StatusSnapshot {
    val REFRESH = arrayOf("status", "snapshot", "--refresh")
    const val SCHEMA = "zalvotix.status-snapshot/"

    /** Prints the first readable snapshot file; exits 3 when there is none. */
    const val READ =
        "for f in /zalvotix-system/status-snapshot.json " +
            "/docker/status-snapshot.json; do if [ -r \"\$f\" ]; then cat \"\$f\"; " +
            "exit 0; fi; done\nexit 3\n"

    /**
     * Null when the output is not JSON, has another schema, has no generatedAtEpoch,
     * is older than maxAgeSeconds (600 when missing) or more than 300 s in the future.
     */
    fun parse(out: String, nowMs: Long): HealthDoc? {
        val obj = LpCli.json(out) ?: return null
        // This is a prefix match, so any version after the slash is accepted.
        if (!LpCli.schemaOf(obj).startsWith(SCHEMA)) return null
        val at = (obj["generatedAtEpoch"] as? JsonPrimitive)?.longOrNull ?: return null
        val maxAge = (obj["maxAgeSeconds"] as? JsonPrimitive)?.longOrNull ?: 600
        // Age is in seconds. With now at 1,000,000 s and at 999,500, the age is 500, inside the
        // default 600; with at 1,000,400 it is -400 and fails.
        val age = nowMs / 1000 - at
        if (age > maxAge || age < -300) return null
        return HealthDoc.parse(obj, nowMs)
    }
}
