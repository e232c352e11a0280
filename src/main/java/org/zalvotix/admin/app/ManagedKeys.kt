package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Local
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

// The app's own ssh keys, one per server. The secret half is kept in the
// platform secret store (SecretKind.SSH_KEY, keyed by the server id); only the
// public half is written to a .pub file, which ssh and the agent are pointed at.
class ManagedKeys(private val c: Controller) {
    val agent = KeyAgent(c)
    var lastWhy = ""
        private set
    private val local: Local get() = c.p.local

    // The stored key for this server, from the platform secret store, or null.
    // Reads secretsRev so that a save or forget is seen by callers that track it.
    fun item(s: Server): ServerKey? {
        c.secretsRev
        return ServerKey.decode(c.quietly { c.secrets.get(SecretKind.SSH_KEY, s.id) })
    }

    // Save a key into the platform store and bump the revision. When the store
    // refuses, the reason is shown unless quiet, and false is returned.
    fun keep(s: Server, k: ServerKey, quiet: Boolean = false): Boolean {
        return if (c.secrets.save(SecretKind.SSH_KEY, s.id, k.encode())) {
            c.secretsRev++; true
        } else {
            if (!quiet) c.say(LibreVaultNeeded.line(c.secrets.status), true)
            false
        }
    }

    fun exists(s: Server) = item(s) != null
    fun publicLine(s: Server) = item(s)?.publicKey
    fun fingerprint(s: Server) = item(s)?.fingerprint
    // The .pub file the agent and IdentityFile read, in the runtime dir.
    fun pubPath(s: Server) = "${local.runtimeDir()}/key-${s.id}.pub"

    private fun comment(s: Server) = "libreadmin-key ${Encrypt.hostnameFor(s.name)}"

    // The fingerprint of a public line, asked of ssh.
    fun fingerprintOf(pub: String): String? =
        Encrypt.parseFingerprint(c.ssh.fingerprints(pub.trim()))?.second

    // Make a fresh key in the runtime dir, keep it in the platform store and
    // remove the working files. Returns null on success, else a message.
    fun generate(s: Server): String? {
        if (!c.secretsAvailable) return LibreVaultNeeded.line(c.secrets.status)
        val work = "${local.runtimeDir()}/new-${s.id}"
        // Leftovers from an earlier run go first, since ssh-keygen asks before overwriting an
        // existing file.
        local.delete(work)
        local.delete("$work.pub")
        // -N "" makes a key with no passphrase, so the agent can take it without a prompt.
        val made = local.run(listOf("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-C", comment(s), "-f", work), timeoutMs = 15000)
        // Both files are read before the exit code is checked, so the delete below runs whether or
        // not ssh-keygen succeeded.
        val secret = local.readText(work)
        val public = local.readText("$work.pub")
        // No working copy is left on disk.
        local.delete(work); local.delete("$work.pub")
        if (made.exit != 0 || secret == null || public == null) return "Couldn't make a key on this computer."
        val fp = fingerprintOf(public) ?: return "Couldn't read the new key."
        return if (keep(s, ServerKey(secret, public.trim(), fp))) null
        else LibreVaultNeeded.line(c.secrets.status)
    }

    // Bring in a key ssh already uses for this server, trying the identity
    // files from its config that open without a passphrase. Returns null on
    // success, else a message.
    fun importFound(s: Server): String? {
        if (!c.secretsAvailable) return LibreVaultNeeded.line(c.secrets.status)
        val env = c.agentEnvQuiet() ?: emptyMap()
        val cfg = local.run(Commands.sshConfigDump(s), env = env, timeoutMs = 5000)
        val candidates = if (cfg.exit == 0) Ssh.identityFiles(cfg.out, local.home()) else emptyList()
        for (path in candidates) {
            if (!local.exists(path)) continue
            // -y prints the public line derived from the secret file. With -P "" a
            // passphrase-protected key fails instead of prompting.
            val pub = local.run(listOf("ssh-keygen", "-y", "-P", "", "-f", path), timeoutMs = 4000)
            val secret = local.readText(path) ?: continue
            if (pub.exit != 0) continue    // a passphrase-protected key can't be read here
            val publicLine = pub.out.trim().lines().firstOrNull() ?: continue
            // The first candidate with a readable fingerprint is kept, and later candidates are
            // never tried.
            fingerprintOf(publicLine)?.let {
                return if (keep(s, ServerKey(secret, publicLine, it))) null
                else LibreVaultNeeded.line(c.secrets.status)
            }
        }
        return "The key that logs in is held by your SSH agent or protected by a passphrase, so it can't be copied here. Keep it as it is, or make a new key."
    }

    // Write the .pub file and make sure the key is in the agent.
    fun load(s: Server): Boolean {
        val item = item(s) ?: return false
        local.writeText(pubPath(s), item.publicKey + "\n")
        val fp = item.fingerprint
        // The .pub file is rewritten on every call, but the secret goes to the agent only when its
        // fingerprint is missing there.
        if (fp in agent.fingerprints()) return true
        return agent.add(item.secret)
    }

    fun inAgent(s: Server): Boolean {
        // keyFp wins over unlockKeyFp. This reads the fingerprint recorded on the server, not the
        // stored item.
        val fp = s.keyFp ?: s.unlockKeyFp ?: return false
        return fp in agent.fingerprints()
    }

    // Load the key of every server that records one.
    fun loadAll() {
        for (s in c.servers) if (s.keyFp != null || s.unlockKeyFp != null) load(s)
    }

    // Point an ssh command at our agent and at this server's .pub file, with
    // IdentitiesOnly. The key itself never appears on the command line. Any
    // other command is left exactly as it was.
    fun inject(s: Server, argv: List<String>): List<String> {
        if (s.keyFp == null && s.unlockKeyFp == null) return argv
        val sock = agent.sock ?: return argv
        // Only argv whose first word is exactly "ssh" is rewritten, and only once load has written
        // the .pub file. The options go right after "ssh" so they stay ahead of the host and
        // remote command.
        if (argv.firstOrNull() != "ssh" || !local.exists(pubPath(s))) return argv
        return listOf(
            "ssh", "-o", "IdentityAgent=$sock",
            "-o", "IdentityFile=${pubPath(s)}", "-o", "IdentitiesOnly=yes",
        ) + argv.drop(1)
    }

    // Does the managed key log in on its own? Keeps the last line ssh printed
    // on stderr, cut to 200 characters, in lastWhy.
    fun worksAlone(s: Server): Boolean {
        if (agent.sock == null) return false
        val r = c.ssh.run(SshCall(
            SshTo.OfServer(s), SshWho.ManagedAlone,
            "echo libreadmin-key-ok", null, 20000))
        // lastWhy is set before the exit checks, so a failed attempt still leaves its reason.
        val why = r.err.lineSequence().map { it.trim() }.lastOrNull { it.isNotEmpty() } ?: ""
        lastWhy = why.take(200)
        if (r.exit != 0) return false
        if (!r.out.contains("libreadmin-key-ok")) return false
        return Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.OK
    }

    fun addScript(pubLine: String): String? {
        val line = Encrypt.keyLine(pubLine) ?: return null
        val first = pubLine.trim().lines().first()
        // Allowing only these characters keeps single quotes out, so the line can sit inside '...'
        // in the script. Anything else gives null.
        for (c in first) if (!c.isLetterOrDigit() && c !in " +/=@._:-") return null
        // umask 077 keeps new files private. grep -qF appends the line only when it is absent, so
        // running the script twice adds it once. set -e stops before the marker if mkdir, touch or
        // the append fails.
        return "set -e; umask 077; mkdir -p ~/.ssh; touch ~/.ssh/authorized_keys; " +
            "grep -qF '$line' ~/.ssh/authorized_keys || printf '%s\\n' '$first' >> ~/.ssh/authorized_keys; " +
            "echo LIBREADMIN_OK"
    }

    // Remove the stored key and its .pub file.
    fun forget(s: Server) {
        // Bumping secretsRev makes callers that track it see the key gone.
        c.secrets.remove(SecretKind.SSH_KEY, s.id)
        c.secretsRev++
        local.delete(pubPath(s))
    }
}
