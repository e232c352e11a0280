package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind

/** It sets up LibreBackup on a machine.
 *
 *  Three steps, in this order:
 *
 *   1. Take the passphrase, and put it in the chest before it leaves this
 *      computer.
 *   2. Install, by handing the script to `librebackup setup run`.
 *   3. Establish. A machine that installed but never answered is not finished.
 */
class BackupSetupHub(private val c: Controller) {
    val rows = mutableStateListOf<KindRow>()
    var running by mutableStateOf(false)
    var message by mutableStateOf("")
    var done by mutableStateOf(false)
    /** The machine answered, but with a LibreBackup too old for `setup`;
     *  the owner has to update it or finish it in a browser. */
    var tooOld by mutableStateOf(false)

    val failed get() = rows.any { it.state == LinkStep.State.FAILED }
    fun vaultId(s: Server) = "librebackup:${s.id}"
    fun suggestMaster() = Passwords.generate(c.p.crypto, 24)

    private fun fail(id: String, why: String): String {
        // This throws if no row has this id, so the rows must be filled before any call to fail.
        rows.first { it.id == id }.let { it.state = LinkStep.State.FAILED; it.note = why }
        message = why
        return why
    }

    /** Read the script's own answer out of its output: whether it answered
     *  `ok`, and its `error`. */
    fun answer(out: String): Pair<Boolean, String> {
        // Output that isn't JSON yields (false, ""), which falls through to the last-line
        // fallback.
        val json = LpCli.json(out) ?: return false to ""
        return ((json["ok"] as? JsonPrimitive)?.content == "true") to
            ((json["error"] as? JsonPrimitive)?.content ?: "")
    }

    /** PATH first, then an error you can act on. */
    fun script(doc: JsonObject): String =
        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            // sudo -n never prompts for a password.
            "if [ \"$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "command -v librebackup >/dev/null 2>&1 || { echo lb-no-cli; exit 127; }\n" +
            "\$S librebackup setup run <<'LP_SETUP_JSON'\n$doc\nLP_SETUP_JSON\n" +
            "echo \"lb-setup-rc=\$?\"\n"

    /** @return the reason, when it failed. */
    suspend fun run(bs: Server, master: String): String? {
        // running is cleared in finally, so a failed or thrown run never blocks the next one.
        if (running) return "Already working."
        rows.clear()
        rows += KindRow("keep", "Keep the passwords in LibreVault")
        rows += KindRow("setup", "Set up ${bs.name}")
        rows += KindRow("check", "Check that it answers")
        message = ""
        tooOld = false
        running = true
        try {
            if (!c.hasSsh(bs)) return fail("keep", "${bs.name} needs an SSH login here.")
            // Checked before anything is written to the vault.
            if (master.length < 12) return fail("keep", "The master passphrase needs at least 12 characters.")

            rows[0].state = LinkStep.State.WORKING
            val stored = c.secrets.get(SecretKind.COMPANY_KEY, vaultId(bs))
            // Reusing the stored admin password keeps retries consistent; a fresh one is generated
            // only when nothing is stored yet.
            val admin = stored?.let { (LpCli.json(it)?.get("password") as? JsonPrimitive)?.content }
                ?: Passwords.generate(c.p.crypto, 24)
            // A master already in the vault wins over the one typed, so a rerun sends the same
            // passphrase the machine was first given.
            val m = stored?.let { (LpCli.json(it)?.get("master") as? JsonPrimitive)?.content } ?: master

            // Save before running, and read it back before trusting it.
            if (stored == null) {
                val blob = buildJsonObject {
                    put("admin", "admin"); put("password", admin); put("master", m)
                }.toString()
                val saved = c.secrets.save(SecretKind.COMPANY_KEY, vaultId(bs), blob)
                val read = saved && c.secrets.get(SecretKind.COMPANY_KEY, vaultId(bs)) != null
                if (!read) return fail("keep", LibreVaultNeeded.line(c.secrets.status))
            }
            rows[0].state = LinkStep.State.DONE
            rows[0].note = "Saved, and read back"

            rows[1].state = LinkStep.State.WORKING
            val doc = buildJsonObject {
                put("display_name", bs.name.take(60))
                put("username", "admin"); put("password", admin); put("master", m)
                put("access", "vpn")
            }
            // The quoted heredoc keeps the shell from expanding anything in the JSON, so passwords
            // containing $ or backquotes arrive as typed.
            val r = c.caps.run(bs, script(doc), 240)
            val out = r.out
            if (out.contains("lb-no-cli"))
                return fail("setup", "LibreBackup isn't installed on ${bs.name}.")
            val rc = Regex("lb-setup-rc=(\\d+)").find(out)?.groupValues?.get(1)?.toIntOrNull()
            // The answer is the first line that opens a JSON object.
            val (ok, err) = answer(out.lineSequence().firstOrNull { it.trimStart().startsWith("{") } ?: "")
            // A refusal because setup was already completed counts as success, so a rerun after an
            // earlier partial attempt goes on to the check.
            val refused = err.contains("already been completed")
            // rc 2 or a usage complaint means a LibreBackup too old for `setup`.
            val old = rc == 2 || out.contains("invalid choice") || out.contains("usage:")
            val failure = when {
                ok || refused -> null
                old -> "This LibreBackup is too old to be set up from here. " +
                    "Update it, or finish its setup in a browser."
                else -> err.ifBlank {
                    // Otherwise the last non-blank line that isn't one of the script's own markers.
                    out.lineSequence().map { it.trim() }
                        .lastOrNull { it.isNotBlank() && !it.startsWith("lb-") }?.take(160)
                        ?: "The setup didn't finish."
                }
            }
            if (failure != null) {
                if (old) tooOld = true
                return fail("setup", failure)
            }
            rows[1].state = LinkStep.State.DONE

            rows[2].state = LinkStep.State.WORKING
            c.caps.probe(bs, true)
            val caps = c.caps.of(bs)
            // A null capability record counts as not answering.
            if (caps?.backupServer != true)
                return fail("check", "${bs.name} doesn't answer as a LibreBackup yet.")
            rows[2].state = LinkStep.State.DONE

            done = true
            message = "${bs.name} is set up."
            return null
        } catch (e: Exception) {
            // Exceptions leave the rows and message as they were; only the exception's class name
            // is reported.
            return "Something went wrong (${e::class.simpleName})."
        } finally { running = false }
    }
}
