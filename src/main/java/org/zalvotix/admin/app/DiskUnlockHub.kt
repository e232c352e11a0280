package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.SshMode

/**
 * The disk-password prompt, the check behind it, and learning where a disk-unlock
 * server answers at early boot.
 */
class DiskUnlockHub(private val controller: Controller) {

    /** The id of the server whose save dialog is open, if any. */
    var saving: String? by mutableStateOf(null)
    val saveOpened = HashSet<String>()

    /** Open the save dialog for this server and remember that it was opened. */
    fun openSave(s: Server) {
        saving = s.id
        // Unlike saving, saveOpened keeps the id after the dialog closes, and shouldPrompt skips
        // any server in it.
        saveOpened.add(s.id)
    }

    /** Servers the disk-password prompt was already shown for. */
    val prompted = HashSet<String>()

    /** Delay before the automatic prompt shows. */
    var promptDelayMs: Long = 600L

    /** Per-server time stamps set by [markAuto]. */
    val autoAt = mutableStateMapOf<String, Long>()

    /** The disk-password check run on the server: the password on stdin, the verdict
     *  on stdout as an LP-* marker. Candidate devices are the crypttab entries without
     *  a key file; with none, the LUKS devices under the root filesystem. For
     *  `cryptsetup open --test-passphrase`, exit 0 means the password opens the device,
     *  2 means it was not accepted, anything else is reported as LP-PW-CANT with the
     *  first error line. */
    internal val testScript =
        "IFS= read -r PW || true; S=; [ \"\$(id -u)\" = 0 ] || S=\"sudo -n\"; " +
        "command -v cryptsetup >/dev/null 2>&1 || { echo LP-NO-CRYPTSETUP; exit 0; }; " +
        "found=0; bad=0; CT=\${LP_CRYPTTAB:-/etc/crypttab}; " +
        "devs=\$(while read -r name src key rest; do " +
        "case \"\$name\" in \"#\"*|\"\") continue;; esac; " +
        "case \"\$key\" in none|-|\"\") ;; *) continue;; esac; " +
        "case \"\$src\" in UUID=*) p=\$(\$S blkid -U \"\${src#UUID=}\" 2>/dev/null);; " +
        "/dev/*) p=\"\$src\";; *) p=\"\";; esac; " +
        "[ -n \"\$p\" ] && echo \"\$p\"; done < \"\$CT\" 2>/dev/null); " +
        "if [ -z \"\$devs\" ]; then " +
        // No usable crypttab entry: fall back to the LUKS devices under the root filesystem.
        "r=\$(findmnt -no SOURCE / 2>/dev/null); " +
        "devs=\$(lsblk -rsno PATH,FSTYPE \"\$r\" 2>/dev/null | " +
        "while read -r p f; do [ \"\$f\" = crypto_LUKS ] && echo \"\$p\"; done); fi; " +
        "[ -n \"\$devs\" ] || { echo LP-NO-UNLOCKDEV; exit 0; }; " +
        "for d in \$devs; do " +
        "found=1; E=\$(printf %s \"\$PW\" | \$S cryptsetup open --test-passphrase " +
        "--key-file=- \"\$d\" 2>&1 >/dev/null); rc=\$?; " +
        "if [ \$rc = 0 ]; then echo \"LP-PW-OK \$d\"; exit 0; " +
        "elif [ \$rc = 2 ]; then bad=1; " +
        // Any other failure stops the loop and reports the first error line.
        "else echo LP-PW-CANT; echo \"\$E\" | head -n 1; exit 0; fi; done; " +
        "if [ \$bad = 1 ]; then echo LP-PW-BAD; else echo LP-NO-LUKS; fi"

    /** How a disk-password check ended: accepted, wrong password, or could not be checked. */
    enum class Check { OK, WRONG, CANT }

    /** Server id → the device path the password was confirmed against. */
    val matched = HashMap<String, String>()

    /**
     * Whether the disk-password prompt should open for this server now: it is online,
     * has a disk to unlock, no password is saved, the prompt was not shown or postponed,
     * and nothing else is open on top.
     */
    fun shouldPrompt(s: Server): Boolean =
        s.paired?.isMember != true && s.id !in prompted && s.id !in saveOpened &&
            controller.secretsAvailable && controller.reach[s.id] == Reach.ONLINE &&
            (s.unlock != null || s.paired?.diskUnlock == true ||
                controller.backupServers.encrypted(s)) &&
            !controller.savedUnlock(s) && controller.diskPasswordAbsent(s) &&
            !postponed(s) && !controller.joinSettling(s) && controller.unlockPanel == null &&
            controller.quickDialog == null && controller.restartPanel == null && !controller.sectionSheet &&
            !controller.searchOpen && !somethingElseOpen(s)

    /**
     * Whether an overlay, the save dialog, or this server's Keys or Safety section is
     * open, so the automatic prompt should wait.
     */
    fun somethingElseOpen(s: Server, ownPrompt: Boolean = false): Boolean {
        // The prompt's own overlay does not count against itself.
        val dialogsBeyondOurs = OpenOverlays.count > (if (ownPrompt) 1 else 0)
        // Any open overlay, any open save dialog, or this server's Keys or Safety page holds the
        // prompt back.
        val serverLocked = dialogsBeyondOurs || saving != null ||
            (controller.pageServer?.id == s.id &&
                (controller.section == ServerSection.KEYS || controller.section == ServerSection.SAFETY))
        return serverLocked
    }

    /** Stop the automatic prompt for this server for [LATER_MS]. */
    fun postpone(s: Server) {
        // Adding the pair replaces any earlier stamp for the same server, so postponing again
        // restarts the 24 h.
        controller.updateSettings(controller.settings.copy(
            diskPromptLater = controller.settings.diskPromptLater + (s.id to controller.p.now()))
        )
    }

    /** Whether [postpone] was asked for this server less than [LATER_MS] ago. */
    fun postponed(s: Server): Boolean {
        val at = controller.settings.diskPromptLater[s.id] ?: return false
        // A stamp in the future, e.g. after the clock moved back, gives a negative difference and
        // keeps the prompt postponed.
        return controller.p.now() - at < LATER_MS
    }

    /** Whether this server's disk unlock runs automatically. */
    fun automatic(s: Server): Boolean = controller.unlockMode(s) == StepMode.AUTO

    /**
     * Check a disk password against the server. WRONG means the disk refused the
     * password; CANT means the check could not run, with a message saying why.
     */
    suspend fun checkKind(s: Server, pw: String): Pair<Check, String?> {
        if (pw.isEmpty()) return Check.CANT to "Type the disk encryption password."
        // The script reads the password with a single `read -r`, so only the first line would
        // reach cryptsetup; a line break is refused here rather than testing a truncated password.
        if (pw.any { it == '\n' || it == '\r' })
            return Check.CANT to "The disk encryption password can't have a line break."
        if (!controller.hasSsh(s))
            return Check.CANT to "This device has no SSH login to ${s.name}, so the password can't be checked."
        // Try the root login first; fall back to the server's own login when root gave no answer.
        val result = (if (s.sshUser == "root") null else ask(s.copy(sshUser = "root"), pw).takeIf { answered(it) })
            ?: ask(s, pw)
        // This is the root answer only when root printed a verdict marker. Otherwise it is the
        // answer from the server's own login.
        val out = result.out
        // LP-PW-OK is tested first: the script exits right after it, so no other verdict can
        // follow.
        if (out.contains("LP-PW-OK")) {
            // The captured device path is kept for later use. If the marker has no path, matched
            // is left as it was.
            Regex("LP-PW-OK (\\S+)").find(out)?.let { matched[s.id] = it.groupValues[1] }
            return Check.OK to null
        }
        if (out.contains("LP-NO-UNLOCKDEV")) return Check.CANT to
            "${s.name} didn't say which disk is asked for at boot, so the password can't be checked against the right one."
        if (out.contains("LP-PW-BAD")) return Check.WRONG to "That isn't the password for this disk. Nothing was saved."
        if (out.contains("LP-PW-CANT")) return Check.CANT to run {
            // The script prints the error on the line after LP-PW-CANT, so the detail is the first
            // non-blank line following the marker.
            val detail = out.lineSequence().dropWhile { !it.contains("LP-PW-CANT") }
                .drop(1).firstOrNull { it.isNotBlank() }.orEmpty()
            // These phrases match `sudo -n` refusing to run without a password or terminal, which
            // means only root could run cryptsetup.
            val needsSudoLogin = detail.contains("password is required") || detail.contains("sudo") ||
                detail.contains("not allowed") || detail.contains("terminal is required")
            if (needsSudoLogin) "This needs the admin (root) login, which isn't set up here."
            else "${s.name} couldn't check the password" + (if (detail.isNotBlank()) " ($detail)" else "") + "."
        }
        if (out.contains("LP-NO-LUKS")) return Check.CANT to
            "${s.name} has no encrypted disk this login can see, so there is nothing to check the password against."
        if (out.contains("LP-NO-CRYPTSETUP")) return Check.CANT to
            "${s.name} can't check a disk password (cryptsetup is missing)."
        // Markers are checked before the timeout, so a verdict printed before the call timed out
        // is still used.
        if (result.timedOut) return Check.CANT to "${s.name} didn't answer in time. Try again."
        // With no marker, the last non-blank stderr line is the most specific reason available.
        val detail = result.err.lineSequence().lastOrNull { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
        return Check.CANT to "${s.name} couldn't check the password$detail."
    }

    /** Run the test command over SSH on the IO dispatcher, the password going in on stdin. */
    private suspend fun ask(s: Server, pw: String): RunResult {
        // The check may loop over several devices, hence the 60 s limit.
        val call = SshCall(SshTo.OfServer(s), controller.bank.who(s), testCommand(), timeoutMs = 60_000)
        // The password travels as a CharArray on stdin, never in the command line.
        return withContext(controller.p.io) { controller.ssh.runSecret(call, pw.toCharArray()) }
    }

    /** [testScript] run under sh -c; the script holds no single quote, so it can sit inside one. */
    internal fun testCommand(): String = "sh -c '$testScript'"

    /** True when the output carries one of the test script's verdict markers. */
    private fun answered(r: RunResult): Boolean =
        listOf("LP-PW-OK", "LP-PW-BAD", "LP-PW-CANT", "LP-NO-LUKS",
            "LP-NO-CRYPTSETUP", "LP-NO-UNLOCKDEV").any { it in r.out }

    /** The message-only view of [checkKind]: null when the password is right. */
    suspend fun check(s: Server, pw: String): String? {
        val (kind, text) = checkKind(s, pw)
        // WRONG text already ends with "Nothing was saved.", so the suffix is added only to CANT
        // messages. OK maps to null.
        return if (kind == Check.OK) null else if (kind == Check.WRONG) text else text + " Nothing was saved."
    }

    /** Save a disk password without checking it. Returns an error line, or null when saved. */
    fun saveUnchecked(s: Server, pw: String): String? {
        // The vault is checked before the password, so a missing vault is reported even for an
        // empty entry.
        if (!controller.secretsAvailable) return LibreVaultNeeded.line(controller.secrets.status)
        if (pw.isEmpty()) return "Type the disk encryption password."
        if (!controller.secrets.save(SecretKind.DISK_PASSWORD, s.id, pw))
            return LibreVaultNeeded.line(controller.secrets.status)
        // Bumped only after a successful save.
        controller.secretsRev++
        return null
    }

    /** Looks for a dropbear initramfs setup and prints its DROPBEAR_OPTIONS lines. */
    internal val unlockProbe =
        "for f in /etc/dropbear/initramfs/dropbear.conf /etc/dropbear-initramfs/config " +
        "/etc/initramfs-tools/dropbear/dropbear.conf; do [ -r \"\$f\" ] && { echo LP-DROPBEAR; " +
        "grep -h DROPBEAR_OPTIONS \"\$f\" 2>/dev/null; }; done; " +
        "[ -d /etc/dropbear/initramfs ] && echo LP-DROPBEAR; " +
        "[ -d /etc/dropbear-initramfs ] && echo LP-DROPBEAR; true"

    /**
     * Parse the early-boot SSH probe output into the port dropbear listens on in the
     * initramfs, or null when there is no early-boot SSH at all. When dropbear is set up
     * but no valid -p port is given, the default 2222 is returned.
     */
    internal fun parseUnlockPort(out: String): Int? {
        // No marker at all means no early-boot SSH (null). A marker with no usable `-p` still
        // means dropbear is there, so the default port is returned instead.
        if ("LP-DROPBEAR" !in out) return null
        // Only uncommented DROPBEAR_OPTIONS lines count.
        val opts = out.lineSequence()
            .filter { "DROPBEAR_OPTIONS" in it && !it.trimStart().startsWith("#") }
            .joinToString("\n")
        return Regex("DROPBEAR_OPTIONS=.*?(?:^|\\s)-p\\s+(?:[0-9a-fA-F.:\\[\\]]*:)?(\\d{1,5})")
            .find(opts)?.groupValues?.get(1)?.toIntOrNull()
            ?.takeIf { it in 1..65535 } ?: 2222
    }

    /** Prints the public halves of the dropbear initramfs host keys (dropbearkey -y). */
    internal val hostKeyProbe =
        "for f in /etc/dropbear/initramfs/dropbear_ed25519_host_key /etc/dropbear/initramfs/dropbear_ecdsa_host_key " +
        "/etc/dropbear/initramfs/dropbear_rsa_host_key /etc/dropbear-initramfs/dropbear_ed25519_host_key " +
        "/etc/dropbear-initramfs/dropbear_ecdsa_host_key /etc/dropbear-initramfs/dropbear_rsa_host_key; " +
        "do [ -e \"\$f\" ] || continue; o=\$(dropbearkey -y -f \"\$f\" 2>/dev/null || " +
        "sudo -n dropbearkey -y -f \"\$f\" 2>/dev/null); [ -n \"\$o\" ] && echo \"\$o\"; done; true"

    /**
     * Host-key lines from the [hostKeyProbe] output, in known_hosts form with a
     * bracketed host when the port is not 22. Lines that are not public keys are dropped.
     */
    internal fun parseHostKeys(out: String, host: String, port: Int): String {
        // known_hosts requires the bracketed [host]:port form for any port other than 22.
        val target = if (port == 22) host else "[$host]:$port"
        return out.lineSequence()
            .map { it.trim() }
            .filter { Regex("^(ssh-ed25519|ssh-rsa|ecdsa-sha2-nistp\\d+) [A-Za-z0-9+/=]{20,}").containsMatchIn(it) }
            .map { val p = it.split(' '); "$target ${p[0]} ${p[1]}" }
            .distinct().joinToString("\n")
    }

    /** Per-server time of the last early-boot learning attempt (hourly debounce). */
    private val learnedAt = HashMap<String, Long>()

    /** Per-server time of the last host-key pin attempt (hourly debounce, separate from learning). */
    private val pinnedAt = HashMap<String, Long>()

    /**
     * Pin this server's early-boot (dropbear) host keys into the unlock known_hosts
     * file, read from the public halves only. Tried at most once an hour per server.
     * Returns true when the keys are pinned, also when the setup already pinned them.
     */
    suspend fun pinUnlockFromServer(s0: Server): Boolean {
        // Re-read so an edit during the probe can't resurrect the old endpoint.
        val s = controller.servers.firstOrNull { it.id == s0.id } ?: s0
        // Without a known unlock host and port there is nothing to pin the keys under.
        val target = Commands.unlockTarget(s, controller.hosts) ?: return false
        // Keys already pinned by the setup are left alone.
        if (controller.setup.unlockPinned(s) == true) return true
        // Only probed over a login already known to work.
        if (!controller.hasSsh(s) || controller.sshMode[s.id] != SshMode.OK) return false
        val now = controller.p.now()
        pinnedAt[s.id]?.let { if (now - it < 3_600_000L) return false }
        // The stamp is set before probing, so a failed or empty probe also waits the full hour
        // (3_600_000 ms) before the next try.
        pinnedAt[s.id] = now
        val r = controller.caps.run(s, hostKeyProbe, timeoutSec = 20)
        val lines = parseHostKeys(r.out, target.first, target.second)
        // Nothing that looks like a public key came back, so nothing is written.
        if (lines.isBlank()) return false
        try {
            // A write failure returns false, but the hourly stamp stays set.
            controller.p.local.appendPrivate(controller.p.launcher.knownHostsUnlockPath(),
                "$lines\n")
        } catch (e: Throwable) { return false }
        controller.secretsRev++
        return true
    }

    /**
     * Learn where to reach a disk-unlock server at early boot: probe its dropbear
     * setup for the port and take a public address for it, then store that as the
     * server's unlock target. Tried at most once an hour per server. Returns the
     * status line for the log, or null.
     */
    suspend fun learnUnlockTarget(s0: Server): String? {
        val s = controller.servers.firstOrNull { it.id == s0.id } ?: s0   // re-read: an edit in flight must not be stomped
        if (s.unlock != null || !controller.hasSsh(s) || controller.sshMode[s.id] != SshMode.OK
            || !controller.settings.statusChecks) return null
        // Only servers known to have an encrypted disk are probed.
        val diskServer = s.paired?.diskUnlock == true
            || controller.adopt.inventory[s.id]?.encrypted == true
        if (!diskServer) return null
        val now = controller.p.now()
        learnedAt[s.id]?.let { if (now - it < 3_600_000L) return null }   // at most one probe an hour per server
        // Stamped before the probe, so a probe that finds nothing is not repeated within the hour
        // either.
        learnedAt[s.id] = now

        val r = controller.caps.run(s, unlockProbe, timeoutSec = 20)
        val port = parseUnlockPort(r.out) ?: return "no early-boot SSH on ${s.name}"
        // Address preference: the reported public IPv4 first, then the network endpoint host
        // unless it is a VPN address, then the configured host only when it is a public IPv4.
        val endpoint = controller.status[s.id]?.publicV4?.takeIf { it.isNotBlank() }
            ?: controller.networks.forServer(s.id)?.endpoint
                ?.let { NetworksHub.endpointHost(it) }?.takeIf { it.isNotBlank() && !PairHub.isVpnAddress(it) }
            ?: s.host?.takeIf { it.isNotBlank() && ServerDetails.publicV4(it) }
        val host = endpoint ?: return "no public address for ${s.name}"

        val i = controller.servers.indexOfFirst { it.id == s.id }
        // The list may have changed while the probe was suspended, so the index is looked up
        // again. An unlock target that landed meanwhile wins over the learned one.
        if (i < 0 || controller.servers[i].unlock != null) return null   // gone, or an edit landed while probing
        // The early-boot unlock always logs in as root.
        controller.servers[i] = controller.servers[i].copy(
            unlock = Unlock(host = host, port = port, user = "root"))
        controller.save()
        return "unlock target set to $host:$port"
    }

    /** Stamp this server in [autoAt] with the current time. */
    fun markAuto(s: Server) { autoAt[s.id] = controller.p.now() }

    /** Switch the boot unlock mode of this server between automatic and checked. */
    fun setAutomatic(s: Server, on: Boolean) {
        controller.setUnlockMode(s, if (on) StepMode.AUTO else StepMode.CHECK)
    }

    /**
     * Check the disk password and, when it is right, save it and set the unlock mode.
     * Returns an error line, or null when saved.
     */
    suspend fun checkAndSave(s: Server, pw: String, auto: Boolean): String? {
        if (!controller.secretsAvailable) return LibreVaultNeeded.line(controller.secrets.status)
        // A password is saved only once the server has confirmed it. Any other verdict returns its
        // message and saves nothing.
        check(s, pw)?.let { return it }
        if (!controller.secrets.save(SecretKind.DISK_PASSWORD, s.id, pw))
            return LibreVaultNeeded.line(controller.secrets.status)
        controller.secretsRev++
        controller.setUnlockMode(s, if (auto) StepMode.AUTO else StepMode.CHECK)
        // The unlock mode is set only after the password was stored.
        return null
    }

    companion object {
        /**
         * 24 hours in milliseconds.
         */
        const val LATER_MS = 86_400_000L
    }
}
