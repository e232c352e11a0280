/*
 * Runs restores of a server's backups from its Backup Server and reports what backups exist, all
 * through shell commands sent over SSH. start launches restore in the controller's coroutine scope
 * and streams progress into Compose state: lines collects messages, and phase moves from "idle" to
 * "running" to "done" or "failed". look runs the snapshots command and turns its JSON into one
 * summary per run plus the distinct app names. sourceLook and removeSource work on the Backup
 * Server directly, and only after the source name passes a strict pattern.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server

class BackupRestoreCli(private val c: Controller) {
    val lines = mutableStateListOf<String>()
    var phase by mutableStateOf("idle")
    /**
     * Name of the server the current or last restore ran on; the refusal message quotes it.
     */
    var forServer by mutableStateOf("")

    class Look(val runs: List<String>, val apps: List<String>, val error: String? = null)

    fun start(s: Server, app: String?, run: String): String? {
        // Only one restore may run at a time, but a finished or failed one does not block the
        // next.
        if (phase == "running")
            return "A restore is running already ($forServer). Check it with: " +
                   "server \"$forServer\" restore progress."
        // State is set before launching, so a second start call made right away already sees
        // "running".
        lines.clear(); phase = "running"; forServer = s.name
        c.scope.launch {
            // Exceptions become a message, so phase always leaves "running" even if restore
            // throws.
            val err = try {
                restore(s, app, run) { lines.add(it) }
            } catch (e: Exception) {
                "It stopped unexpectedly (${e::class.simpleName})."
            }
            if (err != null) {
                lines.add("Stopped: $err"); phase = "failed"
            } else {
                lines.add("Done."); phase = "done"
            }
        }
        // Null only means the restore was started; its outcome arrives through lines and phase.
        return null
    }

    suspend fun look(s: Server): Look {
        if (!c.hasSsh(s)) return lookBad("${s.name} has no SSH login here.")
        val r = c.caps.run(s, LpCli.script(arrayOf("backupserver", "snapshots", "--json"), 50), 65)
        if (r.out.contains("lp-no-cli")) return lookBad("ZalvoTix isn't on ${s.name}.")
        // The marker phrases below are searched in stdout and stderr together.
        val text = r.out + "\n" + r.err
        // A server linked to its Backup Server over a private link restores from the
        // Backup Server's side.
        if ("connected before restores" in text)
            return lookBad(
                "${s.name} is linked to its Backup Server over a private link, so " +
                    "its restores run from the Backup Server's side, not from " +
                    "${s.name}. Nothing is wrong; ask for the restore on the Backup Server.")
        // Not paired to a Backup Server at all.
        if ("not connected to a LibreBackup" in text)
            return lookBad(
                "${s.name} isn't paired to a Backup Server yet. Pair it first " +
                    "(server add --backup, or the Backups page).")
        // Take the last JSON object that carries a state; else read the whole output
        // as one document.
        val objs = MoveCli.objects(text)
        // With several JSON objects in the output, the last one that has a "state" key wins;
        // objects without it, such as progress lines, are skipped.
        val doc = objs.lastOrNull { it["state"] != null } ?: LpCli.json(text)
        if (doc == null) {
            c.p.log("restore look ${s.name}: no document (exit ${r.exit}): " +
                text.take(300).replace('\n', ' '))
            return lookBad("${s.name} couldn't read what its Backup Server holds.")
        }
        // Only an explicit error state counts.
        if (MoveCli.str(doc, "state") == "error") {
            val e = MoveCli.str(doc, "error")
            return lookBad(e.ifBlank { "${s.name} couldn't read what its Backup Server holds." })
        }
        val runs = MoveCli.list(doc, "runs")
        if (runs.isEmpty())
            return lookBad("The Backup Server holds no backup of ${s.name} yet.")
        // App names are merged across all runs, so an app backed up in three runs is listed once.
        val apps = runs.flatMap { run ->
            MoveCli.list(run, "items").filter { MoveCli.str(it, "kind") == "app" }
                .map { MoveCli.str(it, "name") }
        }.distinct()
        return Look(
            runs = runs.map { run ->
                val items = MoveCli.list(run, "items").filter { MoveCli.str(it, "kind") == "app" }
                // A time like "YYYY-MM-DDThh:mm:ss" is cut to minutes and shown as "YYYY-MM-DD
                // hh:mm".
                val t = MoveCli.str(run, "time").take(16).replace('T', ' ')
                "$t (${MoveCli.str(run, "run")}): " +
                    (items.joinToString(", ") { MoveCli.str(it, "name") }.ifBlank { "no apps" })
            },
            apps = apps,
        )
    }

    private fun lookBad(msg: String): Look = Look(emptyList(), emptyList(), msg)

    /** Read a source straight off the Backup Server: the size of its repository on
     *  disk, and its line in the source list. */
    suspend fun sourceLook(bs: Server, source: String): String {
        // Accepts 3 to 40 characters of lowercase letters, digits and hyphens, starting and ending
        // with a letter or digit.
        if (!Regex("[a-z0-9][a-z0-9-]{1,38}[a-z0-9]").matches(source))
            return "That source name isn't valid."
        val script =
            "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; " +
            "export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            // Repository size on disk.
            "d=/var/lib/backupsink/data/$source; " +
            "if [ -d \"\$d\" ]; then " +
            "echo \"repository: \$(\$S du -sh \"\$d\" 2>/dev/null | cut -f1)\"; " +
            "else echo 'repository: none'; fi\n" +
            // Whether the source is listed.
            "\$S librebackup source list 2>&1 | grep -w -- '$source' | head -3\n"
        // Blank output, such as when the grep finds nothing and the size line is missing, gives a
        // fixed message.
        return c.caps.runAdmin(bs, script, 60).out.trim()
            .ifBlank { "Nothing is known about $source there." }
    }

    /** Stop tracking a source, and with [purge] delete what it stored. */
    suspend fun removeSource(bs: Server, source: String, purge: Boolean): String? {
        if (!Regex("[a-z0-9][a-z0-9-]{1,38}[a-z0-9]").matches(source))
            return "That source name isn't valid."
        // With purge, the source name is piped to the command's standard input ahead of it.
        val confirm = if (purge) "printf '%s\\n' '$source' | " else ""
        val script =
            "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; " +
            "export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "$confirm\$S librebackup source remove '$source'${if (purge) " --purge" else ""} 2>&1; " +
            "echo \"bs-rc=\$?\"\n" +
            // Restart the service afterwards.
            "\$S systemctl restart backupsink >/dev/null 2>&1; true\n"
        val r = c.caps.runAdmin(bs, script, 180)
        // A missing marker leaves rc null, which the check below treats as failure like any
        // nonzero code.
        val rc = Regex("bs-rc=(\\d+)").find(r.out)?.groupValues?.get(1)?.toIntOrNull()
        if (rc != 0) return ("${bs.name} didn't remove $source. " +
            (InviteLines.last(r.out.replace(Regex("bs-rc=\\d+"), "")) ?: "")).trim()
        return null
    }

    suspend fun restore(s: Server, app: String?, run: String, say: (String) -> Unit): String? {
        // Backup names up to 64 characters; the pattern keeps them to letters, digits and . _ : -.
        if (!Regex("[A-Za-z0-9._:-]{1,64}").matches(run))
            return "That backup name has a character this app can't pass on."
        if (app != null && !Regex("[a-z0-9_]+").matches(app))
            return "That app name has a character this app can't pass on."
        val scope = if (app != null) "app:$app" else "everything"
        say("Restoring ${app ?: "everything"} from the Backup Server (backup: $run).")
        val r = c.caps.run(s, LpCli.script(
            arrayOf("backupserver", "restore", run, scope), 3600), 3660)
        // Only the exit code decides failure; the last line of output is appended to explain it.
        if (r.exit != 0)
            return "${app ?: "The restore"} didn't come back on ${s.name} " +
                   "(exit ${r.exit}). ${InviteLines.last(r.out) ?: ""}".trim()
        say("Done on ${s.name}.")
        return null
    }
}
