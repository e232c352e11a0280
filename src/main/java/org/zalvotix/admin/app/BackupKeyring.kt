package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.KeyringAnswer

/**
 * The keyring an unpaired backup server keeps, reached over SSH with `librebackup keyring`.
 * The answers read like the paired server's keyring calls.
 */
object BackupKeyring {

    /** Runs [verb] (get, prev, put or delete) on [s]; a put sends [text] and the hash it [replaces]. */
    suspend fun ask(c: Controller, s: Server, verb: String, text: String, replaces: String): AppResult<KeyringAnswer> {
        // The text goes as base64 so that no character of it can end the script early.
        val cmd = when (verb) {
            "prev" -> "\$S librebackup keyring get --prev --json 2>&1"
            "put" -> "printf '%s' '" + java.util.Base64.getEncoder().encodeToString(text.encodeToByteArray()) +
                "' | base64 -d | \$S librebackup keyring put --replaces " + sq(replaces) + " --json 2>&1"
            "delete" -> "\$S librebackup keyring delete --json 2>&1"
            else -> "\$S librebackup keyring get --json 2>&1"
        }
        val out = c.caps.run(s, "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n$cmd\n", 60)
        if (out.exit == 255 || out.timedOut) return AppResult.Err("offline", "Couldn't reach ${s.name} over SSH.", offline = true)
        val json = LpCli.json(out.out)
            ?: return AppResult.Err("error", if (out.exit != 0) "The LibreBackup did not answer." else "The LibreBackup answered something unreadable.")
        if (LpCli.schemaOf(json).startsWith("librebackup.error/")) {
            val e = json["error"] as? JsonObject
            return AppResult.Err(str(e, "code") ?: "error", str(e, "message") ?: "The LibreBackup refused.")
        }
        // A conflict is an answer too: the server holds a newer keyring than the one replaced.
        val conflict = (json["conflict"] as? JsonPrimitive)?.booleanOrNull == true
        if ((json["ok"] as? JsonPrimitive)?.booleanOrNull == false && !conflict)
            return AppResult.Err(str(json, "code") ?: "error", str(json, "message") ?: "The LibreBackup refused.")
        return AppResult.Ok(
            when (verb) {
                "delete" -> KeyringAnswer()
                else -> KeyringAnswer(
                    kept = if (verb == "put") true else (json["kept"] as? JsonPrimitive)?.booleanOrNull == true,
                    text = str(json, "text"),
                    hash = str(json, "hash"),
                    at = str(json, "at"),
                    conflict = conflict,
                )
            }
        )
    }

    private fun str(o: JsonObject?, key: String): String? = (o?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun sq(s: String): String = "'" + s.replace("'", "'\\''") + "'"
}
