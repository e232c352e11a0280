package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.AuthorizedKeys
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.server.Inventory
import org.zalvotix.admin.server.KeyEntry
import org.zalvotix.admin.server.Minisign
import org.zalvotix.admin.status.ReadOnlyKey
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

/**
 * Takes over a server's setup: scans, proposed changes and the server's SSH keys.
 */
class AdoptHub(internal val c: Controller) {

    /** Last inventory per server id. */
    val inventory = mutableStateMapOf<String, Inventory>()
    internal val scan = mutableStateMapOf<String, ScanState>()

    var change by mutableStateOf<PendingChange?>(null)
    var auto by mutableStateOf<AutoSummary?>(null)
    /** Keys other than ours found on each server, by server id. */
    val otherKeys = mutableStateMapOf<String, List<KeyEntry>>()
    /** Script to use instead of downloading one; it bypasses the signature check. */
    var scriptOverride: String? = null
    private var scriptCache: String? = null
    var keyOnlyUndoSec: Int = 300

    /** The encrypt-server script, signature-verified. Returned as (script, error-reason). */
    fun script(): Pair<String?, String?> {
        scriptOverride?.let { return it to null }
        scriptCache?.let { return it to null }
        val body: String; val sig: String
        try {
            val r = c.p.http.getLarge("https://get.vendor.example/server/encrypt_server.sh")
            val s = c.p.http.getLarge("https://get.vendor.example/server/encrypt_server.sh.minisig")
            if (r.code != 200 || s.code != 200) return null to "Couldn't download ZalvoTix's server script from vendor.example."
            body = r.body; sig = s.body
        } catch (e: Exception) { return null to "Couldn't download ZalvoTix's server script from vendor.example." }
        return when (val v = Minisign.verify(c.p.crypto, body.encodeToByteArray(), sig)) {
            is Minisign.Result.Bad -> null to "Not running it: ${v.why}"
            is Minisign.Result.Good -> { scriptCache = body; body to null }
        }
    }

    private val ARG = Regex("[A-Za-z0-9:+/=_.,-]+")

    private fun agentOff(): Boolean = c.ssh.ready() != SignIn.OK

    /**
     * Stream the verified script to the server over ssh stdin and run it with [args] (our
     * allowlisted tokens only; a public key goes into a server-side temp file, removed after).
     * [rootFirst] first tries the root target and its login; if that login fails, one retry
     * as the server login. Returns the RunResult or an error.
     */
    fun runScript(s: Server, args: List<String>, pubKey: String? = null, timeoutMs: Int = 180000, rootFirst: Boolean = false): Pair<RunResult?, String?> {
        require(args.all { it.matches(ARG) }) { "bad argument" }
        val (script, scriptErr) = script()
        if (script == null) return null to scriptErr
        if (script.contains("LIBREADMIN_EOF")) return null to "The script has an unexpected line in it."
        if (agentOff()) return null to "Open Bitwarden and turn on its SSH agent."
        // The public key goes by value, checked first.
        val pubKeyInline = if (pubKey != null) Encrypt.keyLine(pubKey)
            ?: return null to "That is not a public key." else null
        val callOut = args.joinToString(" ") +
            (if (pubKeyInline != null) " --pubkey \"\$k\"" else "")
        // The script goes in over ssh stdin into a server-side temp file, and the key line - a
        // public key, never a secret - is written to another server-side temp; both are removed after.
        val b = StringBuilder()
        b.append("t=\$(mktemp) || exit 97\n")
        b.append("k=\n")                                       // always defined
        b.append("cat > \"\$t\" <<'LIBREADMIN_EOF'\n").append(script.trimEnd()).append("\nLIBREADMIN_EOF\n")
        if (pubKeyInline != null) b.append("k=\$(mktemp) && printf '%s\\n' '").append(pubKeyInline).append("' > \"\$k\"\n")
        // Runs the temp copy with its args, so the script is read whole before anything runs;
        // as root directly, otherwise through sudo without a password prompt.
        b.append("if [ \"\$(id -u)\" = 0 ]; then bash \"\$t\" $callOut </dev/null; else sudo -n bash \"\$t\" $callOut </dev/null; fi\n")
        b.append("rc=\$?\nrm -f \"\$t\" \"\$k\"\nexit \$rc\n")
        val cmd = b.toString(); val timeLimit = timeoutMs

        // Plain path: the server login, no retry.
        if (!rootFirst) {
            val r = c.ssh.run(
                SshCall(SshTo.OfServer(s), SshWho.Login, "sh -s", cmd, timeLimit))
            val dead = if (r.exit == 255 || r.timedOut)
                Ssh.classify(r.exit, r.err, r.timedOut) else null
            if (dead == SshOutcome.AUTH) return null to "The server didn't accept your SSH login."
            if (dead == SshOutcome.HOSTKEY) return null to "The server's identity isn't known or has changed."
            if (dead == SshOutcome.TRANSIENT) return null to "No answer over SSH."
            return r to null
        }

        // Root first: the root target and the login kept for it.
        val callSite = c.caps.rootTarget(s)
        val who = c.bank.who(callSite)
        var r = c.ssh.run(SshCall(SshTo.OfServer(callSite), who, "sh -s", cmd, timeLimit))

        // If that was not already the plain server login and it didn't get through,
        // retry once as the server login.
        val reached = callSite !== s || who !is SshWho.Login
        val rootDead = r.exit == 255 || r.timedOut || r.exit == 3
        val fellBack = reached && rootDead
        if (fellBack) {
            r = c.ssh.run(
                SshCall(SshTo.OfServer(s), SshWho.Login, "sh -s", cmd, timeLimit))
        }
        val scriptDead = if (r.exit == 255 || r.timedOut)
            Ssh.classify(r.exit, r.err, r.timedOut) else null
        when (scriptDead) {
            SshOutcome.AUTH -> return null to "The server didn't accept your SSH login."
            SshOutcome.HOSTKEY -> return null to "The server's identity isn't known or has changed."
            SshOutcome.TRANSIENT -> return null to "No answer over SSH."
            else -> return r to null
        }
    }

    fun autoSetup(s: Server) { setItUp(s) }

    fun proposeKeyForShot(s: Server) { proposeKey(s) }

    /** Offer the other keys already read from the server, to choose which to remove. */
    fun oldKeysForShot(s: Server) {
        val keys = otherKeys[s.id] ?: emptyList()
        val pending = PendingChange(
            s.id,
            "ssh-old-keys",
            "Old keys that can log in to ${s.name}",
            listOf(
                "Tick the keys you no longer use. Each is shown by its fingerprint and its comment, never its body.",
                "A copy of the key file is kept next to it before anything is removed."
            ),
            "${Brand.name}'s own key and its read-only status key are not in this list and are never touched. After the removal ${Brand.name} logs in with its key alone to prove it still gets in.",
            "Remove the ticked keys",
            keys.map { Choice(it.fp, it.comment, it.fp) }
        ) { null }
        pending.choices.firstOrNull()?.on = false
        propose(pending)
    }

    fun proposeHostnameForShot(s: Server) {
        proposeHostname(s, "oldhost", "homebox")
    }

    // ── Inventory ──────────────────────────────────────────────────────────────────

    fun scan(s: Server) {
        val cur = scan[s.id]; if (cur?.phase == ScanPhase.RUNNING) return
        scan[s.id] = ScanState(ScanPhase.RUNNING, "Looking at ${s.name}")
        c.scope.launch { scanNow(s) }
    }

    suspend fun scanNow(s: Server) {
        val (r, err) = withContext(c.p.io) {
            runScript(s, listOf("--check", "--json"), rootFirst = true)
        }
        if (r == null) { scan[s.id] = ScanState(ScanPhase.FAILED, err ?: "No answer."); return }
        val inv = Inventory.parse(r.out)
        val done: ScanState = when {
            inv != null -> { inventory[s.id] = inv; ScanState(ScanPhase.OK) }
            r.exit == 2 || (r.out + r.err).lowercase().contains("unknown option") ||
                (r.out + r.err).lowercase().contains("unrecognized") ->
                ScanState(ScanPhase.UNSUPPORTED,
                    "ZalvoTix's published server script doesn't have the check yet. It arrives with the next release; nothing is wrong with this server.")
            r.exit == 3 -> ScanState(ScanPhase.FAILED,
                "It needs the server's root login. Make it from the server's Safety check, then open this page again.")
            Inventory.sudoRefused(r.out + "\n" + r.err) -> scopedScan(s)
            else -> ScanState(ScanPhase.FAILED, "The server's answer wasn't understood.")
        }
        scan[s.id] = done
    }

    /**
     * A server that refused sudo for the script: read the status through the scoped
     * helper over the server login.
     */
    private suspend fun scopedScan(s: Server): ScanState {
        val (r2, err2) = withContext(c.p.io) { login(s, SCOPED_READ, timeoutMs = 40000) }
        if (r2 == null) return ScanState(ScanPhase.FAILED, err2 ?: "No answer.")
        val scopedInv = Inventory.parseScoped(r2.out)
        return if (scopedInv != null) { inventory[s.id] = scopedInv; ScanState(ScanPhase.OK) }
        else ScanState(ScanPhase.FAILED,
            "The check needs the server's root login, and this device hasn't saved it. ${s.name} only lets the everyday login run a short list of ZalvoTix's own commands as an administrator, and the check isn't one of them. Save the root login in your vault (Setup, Root key), then check again.")
    }

    // ── Changes ───────────────────────────────────────────────────────────────────

    fun propose(change: PendingChange) { this.change = change }
    fun cancel() { change = null }

    /** Apply the pending change with its ticked choices, on the server it belongs to. */
    fun confirm() {
        val pending = change ?: return; if (!pending.canConfirm) return
        val s = c.servers.firstOrNull { it.id == pending.serverId } ?: return
        pending.phase = ChangePhase.RUNNING
        val chosen = pending.choices.filter { it.on }.map { it.id }
        c.scope.launch { confirm(s, pending, chosen) }
    }

    internal fun setServer(id: String, f: (Server) -> Server) { val i = c.servers.indexOfFirst { it.id == id }; if (i >= 0) { c.servers[i] = f(c.servers[i]); c.save() } }
    internal fun fresh(s: Server): Server = c.servers.firstOrNull { it.id == s.id } ?: s

    /**
     * Run [script] over ssh as the server's everyday login. Refuses before opening
     * ssh if Bitwarden's agent is down.
     */
    internal fun login(s: Server, script: String, timeoutMs: Int = 40000): Pair<RunResult?, String?> {
        if (agentOff()) return null to "Open Bitwarden and turn on its SSH agent."
        val r = c.ssh.run(SshCall(SshTo.OfServer(s), SshWho.Login, "sh -s", script, timeoutMs))
        when (Ssh.classify(r.exit, r.err, r.timedOut)) {
            SshOutcome.AUTH -> return null to "The server didn't accept the login."
            SshOutcome.HOSTKEY -> return null to "The server's identity isn't known or has changed."
            else -> return r to null
        }
    }

    /**
     * Give the server its own key: make one if needed, load it into the agent, add its
     * public half to the server and check that it gets in; if not, take it off again.
     */
    suspend fun adoptKey(s0: Server): String? {
        val s = fresh(s0)
        if (!c.keys.exists(s)) c.keys.generate(s)?.let { return it }
        if (!c.keys.load(s)) return "Couldn't put the key into ${Brand.name}'s key holder (ssh-agent)."
        val pubRaw = c.keys.publicLine(s) ?: return "The key could not be read from LibreVault."
        val pub = c.keys.addScript(pubRaw) ?: return "The key looks wrong, so it was not sent anywhere."
        val (r, err) = withContext(c.p.io) { login(s, pub) }
        if (r == null) return err
        if (!r.out.contains("LIBREADMIN_OK"))
            return "That didn't work. It needs a login that can write ~/.ssh/authorized_keys."
        val works = withContext(c.p.io) { c.keys.worksAlone(s) }
        if (works) {
            val fp = c.keys.fingerprint(s); setServer(s.id) { it.copy(keyFp = fp) }
            c.say("${s.name} now has its own key, kept in LibreVault. Your old keys are still there until you choose to remove them.")
            return null
        }
        // It did not work: take our own key off again, by its key body.
        val body = Encrypt.keyLine(pubRaw)!!.substringAfter(' ')
        withContext(c.p.io) { login(s, removeLines(listOf(body))) }
        val why = c.keys.lastWhy.ifBlank { null }
        return "The server didn't accept the new key, so it was taken off again. Your own login is untouched and still the one in use." + (why?.let { " (ssh said: $it)" } ?: "")
    }

    /**
     * Shell that removes the `authorized_keys` lines holding any of [bodies] (validated
     * base64, passed by value), after a timestamped backup of the file.
     */
    fun removeLines(bodies: List<String>): String {
        require(bodies.all { Regex("[A-Za-z0-9+/=]+").matches(it) }) { "not a key body" }
        return "set -e; ak=\"\$HOME/.ssh/authorized_keys\"; [ -f \"\$ak\" ] || exit 1; cp -p \"\$ak\" \"\$ak.libreadmin-bak.\$(date +%Y%m%d%H%M%S)\"; grep -vF " +
            bodies.joinToString(" ") { "-e '$it'" } +
            " \"\$ak\" > \"\$ak.libreadmin\" || true; cat \"\$ak.libreadmin\" > \"\$ak\"; rm -f \"\$ak.libreadmin\"; echo LIBREADMIN_OK"
    }

    private suspend fun fingerprintOfLine(line: String): String? =
        withContext(c.p.io) { Encrypt.parseFingerprint(c.ssh.fingerprints(line))?.second }

    /** Read the server's other keys (not ours, not the status key) into [otherKeys]. Returns an error or null. */
    suspend fun loadOtherKeys(s0: Server): String? {
        val s = fresh(s0)
        val (r, err) = withContext(c.p.io) { login(s, "cat \"\$HOME/.ssh/authorized_keys\" 2>/dev/null; true") }
        if (r == null) return err
        val list = AuthorizedKeys.lines(r.out)
            .filter { !AuthorizedKeys.isStatusKey(it) && !ReadOnlyKey.isOurs(it) }
            .mapNotNull { ln ->
                val fp = fingerprintOfLine(ln)
                if (fp == null || fp == s.keyFp) null
                else KeyEntry(fp, AuthorizedKeys.type(ln) ?: "", AuthorizedKeys.comment(ln), AuthorizedKeys.options(ln))
            }
        otherKeys[s.id] = list
        return null
    }

    suspend fun removeOldKeys(s0: Server, fps: List<String>): String? {
        val s = fresh(s0)
        if (fps.isEmpty()) return "No key was ticked, so nothing was removed."
        // Removing a key is only ever safe once the one we use is shown to still work.
        if (s.keyFp == null) return "${Brand.name}'s own key must be working before an old one can go."
        if (!withContext(c.p.io) { c.keys.worksAlone(s) })
            return "${Brand.name}'s key doesn't get in right now, so nothing was removed."
        val (r, err) = withContext(c.p.io) { login(s, "cat \"\$HOME/.ssh/authorized_keys\" 2>/dev/null; true") }
        if (r == null) return err
        // Resolve each authorized_keys line's fingerprint to its body. Never our key, never
        // the status key. Matching is by the key's own fingerprint, not position.
        val out = r.out
        val bodies = mutableListOf<String>()
        for (ln in AuthorizedKeys.lines(out)) {
            if (AuthorizedKeys.isStatusKey(ln)) continue
            val fp = fingerprintOfLine(ln) ?: continue
            if (fp in fps && fp != s.keyFp) AuthorizedKeys.body(ln)?.let { bodies += it }
        }
        if (bodies.isEmpty()) return "Those keys were not found in the file any more. Nothing was removed."
        val removed = mutableListOf<String>()
        var gone = 0
        for (body in bodies) {
            val (rr, e) = withContext(c.p.io) { login(s, removeLines(listOf(body))) }
            if (rr == null) return e
            if (!rr.out.contains("LIBREADMIN_OK"))
                return "The server refused the change. " + (if (gone == 0) "Nothing was removed." else "Some keys were already removed; look at the list again.")
            // Lines the server reports as still there.
            val left = rr.out.lines().filter { it.startsWith("lp-left ") }.map { it.removePrefix("lp-left ") }
            removed += left
            gone++
        }
        // The change only counts as done once our key still gets in afterwards.
        val ok = withContext(c.p.io) { c.keys.worksAlone(s) }
        if (!ok) return "Removed, but ${Brand.name}'s key could not get in afterwards. Use Get me back in."
        if (removed.isNotEmpty()) return "The key could not be removed from ${removed.distinct().joinToString(", ")}'s file. It is still there."
        // Every key asked for must be gone on a fresh read of the server.
        val reread = loadOtherKeys(s)
        if (reread != null) return "The keys were asked to go, but the server could not be read again to check: $reread"
        val still = (otherKeys[s.id] ?: emptyList()).count { it.fp in fps }
        if (still > 0) return "$still of the ticked ${if (still == 1) "key is" else "keys are"} still on the server after a fresh look."
        otherKeys[s.id] = (otherKeys[s.id] ?: emptyList()).filter { it.fp !in fps }
        return null
    }

    /** The scoped read-only status, as one script. Input to parseScoped. */
    private val SCOPED_READ = """
P=/usr/local/lib/zalvotix/zalvotix-ssh-access
echo "pw=${'$'}(sudo -n "${'$'}P" pw-status 2>/dev/null | head -1)"
port=${'$'}(grep -hiE '^[[:space:]]*Port[[:space:]]+[0-9]+' /etc/ssh/sshd_config.d/*.conf /etc/ssh/sshd_config 2>/dev/null | awk 'NR==1{print ${'$'}2}'); echo "port=${'$'}{port:-22}"
for t in ed25519 rsa ecdsa; do f=/etc/ssh/ssh_host_${'$'}{t}_key.pub; [ -r "${'$'}f" ] && echo "hk=${'$'}t ${'$'}(ssh-keygen -lf "${'$'}f" 2>/dev/null | awk '{print ${'$'}2}')"; done
echo scoped-end
"""
}
