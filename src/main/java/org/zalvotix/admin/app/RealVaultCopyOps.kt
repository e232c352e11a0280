/*
 * Drives a vault copy between a main server and a backup server by building shell commands and
 * running them through the controller's admin capability. Every command is wrapped in the same
 * preamble, and its exit code is mapped to VcOut flags. prepare reads the main server's host key
 * and link address before it registers the copy on the backup. allow and revoke act on the main
 * server with mainId, while activate, remove and fetchNow act on the backup.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.caps.Plain
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

class RealVaultCopyOps(
    private val c: Controller,
    private val server: Server,
    private val backup: Server,
    private val app: String = "librevault",
    copyId: String = server.id,
) : VaultCopyOps {
    // backup-side id, passed to librebackup's vault-copy commands
    private val id = shellQuote(clean(copyId))
    /**
     * Empty for the default app, so the backup commands get no --app flag; any other app adds it
     * quoted, e.g. " --app 'notes'".
     */
    private val appArg = if (app == "librevault") "" else " --app ${shellQuote(app)}"
    // main-side id, built from the backup server's id and the app
    private val mainId = shellQuote(StandbyKey.mainId(backup.id, app))

    /**
     * Each embedded quote closes the quoted span, adds an escaped quote and reopens it, e.g. a'b
     * becomes 'a'\''b'.
     */
    private fun shellQuote(s: String) = "'" + s.replace("'", "'\\''") + "'"

    // Strips control characters and surrounding whitespace, nothing more.
    private fun clean(s: String) = s.filter { it >= ' ' && it != '\u007f' }.trim()

    private suspend fun run(s: Server, line: String, timeout: Int): VcOut {
        // Fixed PATH and locale; S holds the sudo prefix when not running as root.
        val framed = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            line + "\n"
        val r = c.caps.runAdmin(s, framed, timeout)
        val keyRefused = r.exit == 255 && !r.timedOut &&
            Ssh.classify(r.exit, r.err, false) == SshOutcome.AUTH
        // Exit 255 or a timeout sets the third flag. An auth refusal is reported only for exit 255
        // without a timeout.
        return VcOut(r.exit, r.out, r.exit == 255 || r.timedOut, keyRefused, r.exit == 255 && !r.timedOut)
    }

    // The link address is read from the main server itself, not passed in by the caller.
    override suspend fun prepare(): VcOut {
        // Without a host key it fails with exit 1 before either server is contacted.
        val hk = VaultCopyHub.hostKey(server) ?: return VcOut(1, "")
        // Keeps only IPv4 lines for an interface named backupserver or lpbs- followed by six hex
        // digits.
        val main = run(server, "ip -4 -o addr show 2>/dev/null | awk '\$2==\"backupserver\" || \$2 ~ /^lpbs-[0-9a-f]{6}$/'", 30)
        // With no address found, the exit code is 255 when the main server was unreachable,
        // otherwise 1.
        val ip = VaultCopyHub.linkAddress(main.out) ?: return VcOut(if (main.unreachable) 255 else 1, "", main.unreachable, main.refused, true, true)
        return run(backup, "\$S librebackup vault-copy prepare --id $id --name ${shellQuote(clean(server.name))} --ssh ${shellQuote("$ip:${server.sshPort}")} --host-key ${shellQuote(clean(hk))}$appArg", 120)
    }

    override suspend fun fetchTarget(): String? {
        val r = run(server, "ip -4 -o addr show 2>/dev/null | awk '\$2==\"backupserver\" || \$2 ~ /^lpbs-[0-9a-f]{6}$/'", 30)
        // Any failed run yields null, never a partial target.
        if (!r.ok) return null
        return VaultCopyHub.linkAddress(r.out)?.let { "$it:${server.sshPort}" }
    }

    override suspend fun allow(publicKey: String, from: String): VcOut {
        // Nothing runs unless both the key and the source pass these checks.
        val key = if (VaultCopyHub.safeKey(publicKey) && Plain.word(from)) publicKey else
            return VcOut(1, "")
        return run(server, "\$S zalvotix vault-copy allow --id $mainId --public-key ${shellQuote(key)} --from ${shellQuote(from)}", 60)
    }

    override suspend fun activate(): VcOut = run(backup, "\$S librebackup vault-copy activate --id $id$appArg", 300)
    override suspend fun remove(): VcOut = run(backup, "\$S librebackup vault-copy remove --id $id$appArg", 120)
    override suspend fun revoke(): VcOut = run(server, "\$S zalvotix vault-copy revoke --id $mainId", 60)
    /**
     * No id or app argument is passed, so this command is not limited to this copy.
     */
    override suspend fun fetchNow(): VcOut = run(backup, "\$S librebackup vault-copy run", 300)
}
