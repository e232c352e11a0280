/*
 * Builds command lines for the system's ssh, scp, ssh-add and ssh-keygen and runs them through the
 * platform's local runner. build turns each call's who and to into arguments plus an agent
 * environment, and run, runSecret and openDriven execute them, releasing a pasted key's file
 * through dropPem in each of their paths. Usual logins to a server's main door get extra handling:
 * a back-off after recorded refusals, and after an authentication refusal a probe for a local key
 * that works. Pasted private keys become files in the runtime dir, shared by concurrent calls
 * through a use count held under the pemUses lock. The rest answers readiness, key and host-key
 * questions with short ssh-keygen, ssh-add and keyscan runs.
 */
package org.zalvotix.admin.app

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlin.text.Regex
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Local
import org.zalvotix.admin.platform.OfferedKey
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshUpload
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

/**
 * [SshAccess] through the system's `ssh`, `scp`, `ssh-add` and `ssh-keygen`.
 */
internal class SystemSsh(private val c: Controller) : SshAccess {
    /**
     * These three are getters, so each use reads the controller's platform again rather than a
     * value captured at construction.
     */
    private val platform: Platform get() = c.p
    private val local: Local get() = platform.local
    private val rt: String get() = local.runtimeDir()

    /**
     * Returned, with exit 255, whenever a call needs the agent environment and agentEnvQuiet gives
     * none.
     */
    private val agentOff = RunResult(255, "", "Open Bitwarden and turn on its SSH agent.")
    private val finder = LoginKeyFinder(c)
    private val refusals = RefusedLogins()
    /**
     * Per server id, how many deliberate logins are open; while an id is present, run skips the
     * refusal back-off for that server.
     */
    private val deliberate = ConcurrentHashMap<String, Int>()

    /**
     * Path of the file written for each pasted key; changed together with pemUses under the
     * pemUses lock.
     */
    private val pemFiles = ConcurrentHashMap<SshWho.Pem, String>()
    /**
     * Number of calls currently using each pasted key's file; the file is deleted when this
     * reaches zero.
     */
    private val pemUses = ConcurrentHashMap<SshWho.Pem, Int>()

    /**
     * Evaluated only by the first pemFile call; the value is always true and is read only to
     * trigger the sweep, whose errors runCatching swallows.
     */
    private val clearedLeftovers: Boolean by lazy {
        // Pem files ("one-...") left in the runtime dir are deleted once,
        // before the first new one is written
        runCatching {
            // listFiles gives null when the dir cannot be read, and then nothing is deleted.
            File(rt).listFiles { f -> f.isFile && f.name.startsWith("one-") }?.forEach { it.delete() }
        }
        true
    }

    override val canDrive: Boolean
        get() = platform.terminals.available

    /**
     * Clears the server's recorded refusals, so the next usual run is not held back, and calls
     * finder.again for it.
     */
    override fun loginRetry(s: Server) {
        refusals.cleared(s.id)
        finder.again(s)
    }

    override fun deliberateBegin(s: Server) {
        // merge counts nested begins, so two begins need two deliberateEnd calls before the
        // back-off applies again.
        deliberate.merge(s.id, 1, Int::plus)
        refusals.cleared(s.id)
        finder.again(s)
    }

    override fun deliberateEnd(s: Server) {
        // Returning null from computeIfPresent removes the entry: a count of 2 becomes 1, a count
        // of 1 disappears, and an end for an absent id does nothing.
        deliberate.computeIfPresent(s.id) { _, n -> if (n <= 1) null else n - 1 }
    }

    /**
     * The server of a usual login to its main door, or null for any other call.
     */
    private fun usual(call: SshCall): Server? {
        // Only a Login to an OfServer target at MAIN qualifies; everything else skips the refusal
        // back-off and the key search.
        val to = call.to
        if (call.who != SshWho.Login || to !is SshTo.OfServer || to.at != SshAt.MAIN) return null
        return c.sshReady(to.server)
    }

    /** Returns the command line and its environment, or null when unbuilt. */
    private fun build(call: SshCall, terminal: Boolean = false): Pair<List<String>, Map<String, String>>? {
        // A null result means no command could be built, and callers then ask noBuild for the
        // message. A null env blocks Login and Address calls, while ReadOnly, ManagedAlone and Pem
        // fall back to an empty environment.
        val who = call.who
        val to = call.to
        val env = c.agentEnvQuiet()
        return when (to) {
            is SshTo.OfServer -> {
                val s = c.sshReady(to.server)
                when (to.at) {
                    SshAt.MAIN -> when (who) {
                        is SshWho.Login -> {
                            if (env == null) null
                            else {
                                // A key pinned by the finder is used alone
                                val own = finder.pinned(s)
                                val target = own ?: s
                                val raw = if (terminal) Commands.sshRun(target, call.command)
                                    else Commands.statusSsh(target, rt, null, call.command)
                                // With a pinned key, the first element of the built command is
                                // replaced by "ssh -o IdentitiesOnly=yes", keeping connection
                                // sharing. Without one, keys.inject may rewrite the line; only
                                // when it returns a different list starting with "ssh" is
                                // IdentitiesOnly added, so the injected key alone is offered.
                                val cmd = if (own != null) alonePrefix(shared = true) + raw.drop(1)
                                    else c.keys.inject(s, raw)
                                    .let { cmd ->
                                        if (cmd !== raw && cmd.firstOrNull() == "ssh")
                                            listOf("ssh", "-o", "IdentitiesOnly=yes") + cmd.drop(1)
                                        else cmd
                                    }
                                cmd to env
                            }
                        }
                        // The read-only login uses the separate status key file at statusKeyPath,
                        // not the agent.
                        SshWho.ReadOnly -> Commands.statusSsh(s, rt, local.statusKeyPath(), call.command) to (env ?: emptyMap())
                        SshWho.ManagedAlone -> managedAlone(s, call.command)?.let { it to (env ?: emptyMap()) }
                        is SshWho.Pem -> run {
                            // Writing or reusing the file raises this key's use count, which the
                            // caller's dropPem lowers again.
                            val file = pemFile(who)
                            // IdentityAgent=none keeps the agent out so this key
                            // alone is offered
                            alone(s, call.command, listOf(
                                "-o", "IdentityAgent=none",
                                "-o", "IdentityFile=$file"))?.let { it to (env ?: emptyMap()) }
                        }
                        else -> null
                    }
                    SshAt.UNLOCK -> when (who) {
                        is SshWho.Login -> {
                            if (env == null) null
                            else {
                                // The server's key is injected only when keys.inAgent reports it
                                // loaded; otherwise the unlock command is used as built.
                                Commands.unlockLogin(s, platform.launcher.knownHostsUnlockPath(), call.command)
                                    ?.let { cmd ->
                                        (if (c.keys.inAgent(s)) c.keys.inject(s, cmd) else cmd) to env
                                    }
                            }
                        }
                        SshWho.ManagedAlone -> {
                            if (env == null) null
                            else {
                                // Without an agent socket this stays null, and noBuild reports
                                // that the login could not be set up.
                                c.keys.agent.sock?.let { agent ->
                                    Commands.unlockLoginNewKey(
                                        s, c.hosts, platform.launcher.knownHostsUnlockPath(),
                                        agent, c.keys.pubPath(s), call.command)
                                }?.let { it to env }
                            }
                        }
                        is SshWho.Pem -> {
                            val file = pemFile(who)
                            // The copy has no recorded unlock key, so the command is built without
                            // one and the pasted file becomes the only identity, with the agent
                            // turned off.
                            val cleared = s.copy(unlockKeyFp = null)
                            Commands.unlockLogin(cleared, platform.launcher.knownHostsUnlockPath(), call.command)
                                ?.let { cmd ->
                                    listOf(
                                        "ssh",
                                        "-o", "IdentitiesOnly=yes",
                                        "-o", "IdentityAgent=none",
                                        "-o", "IdentityFile=$file"
                                    ) + cmd.drop(1) to (env ?: emptyMap())
                                }
                        }
                        else -> null
                    }
                }
            }
            is SshTo.Address -> {
                // Both address logins need the agent environment, even the password one.
                if (env == null) null
                else when (who) {
                    is SshWho.Key -> who.pubFile?.let { publicKey ->
                        val target = "${to.user}@${to.host}"
                        (if (terminal) {
                            // -tt forces a terminal on the remote side for driven sessions.
                            listOf("ssh", "-tt")
                        } else {
                            listOf("ssh")
                        }) + addressOptions(publicKey, to) + listOf(target, call.command) to env
                    }
                    is SshWho.Password -> listOf(
                        "ssh",
                        "-o", "PubkeyAuthentication=no",
                        "-o", "PreferredAuthentications=password,keyboard-interactive",
                        "-o", "NumberOfPasswordPrompts=1",
                        "-o", "UserKnownHostsFile=${to.knownHostsFile}",
                        "-o", "StrictHostKeyChecking=yes",
                        "-o", "ConnectTimeout=10",
                        "${to.user}@${to.host}",
                        call.command
                    ) to env
                    else -> null
                }
            }
        }
    }

    /**
     * Options for a login to a plain address with one key file, offering
     * nothing else; [portFlag] is `-p` for ssh and `-P` for scp.
     */
    private fun addressOptions(keyFile: String, address: SshTo.Address, portFlag: String = "-p"): List<String> {
        // accept-new records a first-seen host key in the given file but refuses a changed one;
        // BatchMode and PasswordAuthentication=no keep ssh from prompting.
        val options = listOf(
            "-o", "UserKnownHostsFile=${address.knownHostsFile}",
            "-o", "StrictHostKeyChecking=accept-new",
            "-o", "ConnectTimeout=10",
            "-o", "ServerAliveInterval=15",
            "-o", "IdentitiesOnly=yes",
            "-i", keyFile,
            "-o", "BatchMode=yes",
            "-o", "PasswordAuthentication=no"
        )
        // The default port is left implicit; port 2222 adds "-p 2222" for ssh or "-P 2222" for
        // scp.
        return if (address.port != 22) {
            options + listOf(portFlag, address.port.toString())
        } else {
            options
        }
    }

    /**
     * A login with this server's managed key alone, through the key agent's
     * socket; null without that socket.
     */
    private fun managedAlone(s: Server, remote: String): List<String>? {
        // No socket, no command: the caller gets null and noBuild explains.
        val sock = c.keys.agent.sock ?: return null
        return alone(s, remote, listOf(
            "-o", "IdentityAgent=$sock",
            "-o", "IdentityFile=${c.keys.pubPath(s)}"))
    }

    /**
     * The pasted private key's file in the runtime dir, written once per
     * key and reused until [dropPem] removes it.
     */
    private fun pemFile(who: SshWho.Pem): String {
        // Touching the lazy value runs the leftover sweep before any new file is written.
        clearedLeftovers
        // The count goes up before the lookup and under the same lock as dropPem, so a file found
        // here cannot be deleted by another call finishing meanwhile.
        synchronized(pemUses) {
            pemUses.merge(who, 1, Int::plus)
            pemFiles[who]?.let { return it }
        }
        val dir = rt
        // Twelve random characters from 36 give the file name; the "one-" prefix is what the
        // leftover sweep matches.
        val name = "one-" + (1..12).map { "abcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(36)] }
            .joinToString("")
        val file = "$dir/$name"
        // Trailing whitespace is trimmed and exactly one newline added.
        local.writePrivate(file, who.pem.trimEnd() + "\n")
        // If another call stored a file for the same key first, that file is returned and used
        // instead of this one, and this one is deleted.
        return pemFiles.putIfAbsent(who, file)?.also { local.delete(file) } ?: file
    }

    override fun run(call: SshCall): RunResult {
        try {
        // A usual login with a pending back-off returns the refusal words with exit 255 and does
        // not start ssh at all.
        val usual = usual(call)
        if (usual != null && !deliberate.containsKey(usual.id) &&
            refusals.waitMs(usual.id, platform.now()) > 0L) {
            return RunResult(255, "", RefusedLogins.WORDS)
        }
        // A null build ends the call here; dropPem still runs in the finally block.
        val built = build(call) ?: return noBuild(call)
        val (command, env) = built
        val result = local.run(command, call.stdin, env, call.timeoutMs)
        // Only usual logins go through afterUsual; every other result is returned as is.
        return if (usual != null) afterUsual(usual, call, result, env) else result
        } finally { dropPem(call.who) }
    }

    /**
     * Follows up a usual login: a clean exit clears earlier refusals; an
     * auth refusal is offered to the finder, and when it finds one of this
     * computer's keys that logs in, the key is remembered and the call is
     * built and run again. A refusal that remains is recorded.
     */
    private fun afterUsual(s: Server, call: SshCall, first: RunResult, env: Map<String, String>): RunResult {
        var result = first
        // Success skips the search; a timeout counts as failure even with exit 0.
        if (result.exit != 0 || result.timedOut) {
            // The search starts only when the failure classifies as AUTH and finder.applies
            // accepts the server.
            if (afterUsualRefused(result) && finder.applies(s)) {
                // Each candidate key is probed by running "true" with that key alone, connection
                // sharing off and a 15 s limit.
                val found = finder.find(s, env, platform.now()) { key ->
                    local.run(alonePrefix(shared = false) +
                        Commands.statusSsh(s.copy(keyPath = key), rt, null, "true").drop(1),
                        env = env, timeoutMs = 15000)
                }
                if (found != null) {
                    platform.log("check ${s.name} ssh: found which of this computer's keys " +
                        "logs in; using it alone from now on")
                    c.rememberLoginKey(s.id, found)
                    // The call is built again after rememberLoginKey; if build gives null, the
                    // first result stands.
                    build(call)?.let { (command, env) ->
                        result = local.run(command, call.stdin, env, call.timeoutMs)
                    }
                }
            }
        }
        // Success clears the record; only AUTH refusals are recorded, so timeouts and other
        // failures leave the back-off unchanged.
        if (result.exit == 0 && !result.timedOut) refusals.cleared(s.id)
        else if (afterUsualRefused(result)) refusals.refused(s.id, platform.now())
        return result
    }

    private fun afterUsualRefused(result: RunResult): Boolean =
        Ssh.classify(result.exit, result.err, result.timedOut) == SshOutcome.AUTH

    /** Why [build] gave no command line, per who. */
    private fun noBuild(call: SshCall): RunResult {
        val who = call.who
        // Order matters: a missing agent is reported first for Login and ReadOnly, then Pem and
        // ManagedAlone get the setup message, and all others the generic one.
        return when {
            (who == SshWho.Login || who == SshWho.ReadOnly) && c.agentEnvQuiet() == null ->
                agentOff
            who is SshWho.Pem || who == SshWho.ManagedAlone -> RunResult(
                255, "",
                "${Brand.name} could not set up a safe SSH login to that server from this device " +
                    "(its key is missing, or the server's identity is not trusted yet)."
            )
            else -> RunResult(255, "", "This kind of SSH login is not available here.")
        }
    }

    override fun runSecret(call: SshCall, secret: CharArray, onOutput: (String) -> Unit): RunResult =
        try {
            val built = build(call)
            if (built == null) {
                // The secret is zeroed when no command was built, since it will not reach the
                // runner.
                secret.fill('\u0000')
                noBuild(call)
            } else {
                val (command, env) = built
                local.runSecret(command, secret, env, call.timeoutMs, onOutput)
            }
        } finally { dropPem(call.who) }

    // Removes a pasted key's file once the last call that used it is done
    private fun dropPem(who: SshWho) {
        // Example: two runs share one pasted key, so the count is 2; the first to finish leaves 1
        // and the file stays, and the second removes the entry and deletes the file.
        if (who is SshWho.Pem) synchronized(pemUses) {
            if (pemUses.computeIfPresent(who) { _, n -> if (n <= 1) null else n - 1 } == null)
                pemFiles.remove(who)?.let { local.delete(it) }
        }
    }

    /** `ssh` offering only the given identity; unshared also turns connection sharing off. */
    private fun alonePrefix(shared: Boolean): List<String> =
        listOf("ssh", "-o", "IdentitiesOnly=yes") +
            (if (shared) emptyList() else listOf("-o", "ControlMaster=no", "-o", "ControlPath=none"))

    private fun alone(s: Server, remote: String, identity: List<String>): List<String>? {
        // The dumped config supplies host, port, user and known-hosts file; if the dump fails, its
        // text is treated as empty and the fallbacks apply.
        val dump = local.run(Commands.sshConfigDump(s), timeoutMs = 6_000)
        val raw = if (dump.exit == 0) dump.out else ""
        val target = Commands.sshTarget(s, c.hosts)
        // Without a hostname in the dump or a target from sshTarget, no command is built.
        val host = aloneGv(raw, "hostname") ?: target?.first ?: return null
        val port = aloneGv(raw, "port") ?: target?.second?.toString() ?: "22"
        val user = aloneGv(raw, "user") ?: s.sshUser
        // This computer's known_hosts unless the config names another file
        val known = aloneGv(raw, "userknownhostsfile")?.takeIf { it != "none" }
            ?: local.home() + "/.ssh/known_hosts"
        // -F /dev/null ignores the user's ssh config, which is why the resolved host, port, user
        // and known-hosts file are passed explicitly.
        return listOf("ssh", "-F", "/dev/null", "-T",
            "-o", "BatchMode=yes",
            "-o", "PasswordAuthentication=no",
            "-o", "KbdInteractiveAuthentication=no",
            "-o", "NumberOfPasswordPrompts=0",
            "-o", "ConnectTimeout=10",
            "-o", "LogLevel=ERROR",
        ) + identity + listOf(
            "-o", "IdentitiesOnly=yes",
            "-o", "ControlMaster=no",
            "-o", "ControlPath=none",
            "-o", "StrictHostKeyChecking=yes",
            "-o", "UserKnownHostsFile=$known",
            "-p", port,
            "$user@$host",
            remote,
        )
    }

    /**
     * Value of the first `key value` line with this key in a config dump,
     * or null. The key is the word before the first space
     */
    private fun aloneGv(raw: String, key: String): String? =
        raw.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("$key ") }
            ?.substringAfter(' ')?.trim()

    override fun openDriven(
        title: String,
        call: SshCall,
        onOutput: (String) -> Unit,
        onExit: (Int) -> Unit,
    ): TerminalSession? {
        // Terminal mode builds with sshRun or -tt; every path that ends without a session calls
        // dropPem.
        val built = build(call, terminal = true)
        if (built == null) {
            dropPem(call.who)
            return null
        }
        val (command, env) = built
        val who = call.who
        // The pasted key's file is released when the session exits, before the caller's onExit.
        val exited: (Int) -> Unit = { code -> dropPem(who); onExit(code) }
        // A password login types the password once ssh asks for it
        if (who !is SshWho.Password) {
            return platform.terminals.openDriven(title, command, env, onOutput, exited)
                .also { if (it == null) dropPem(who) }
        }
        // All output is kept so a password prompt split across chunks is still recognized.
        val screen = StringBuilder()
        val answered = booleanArrayOf(false)
        // Output can arrive before openDriven returns, so answer waits until the session is stored
        // here; the answer() after set covers a prompt that came earlier.
        val box = AtomicReference<TerminalSession?>(null)
        fun answer() {
            val session = box.get() ?: return
            synchronized(screen) {
                // answered makes sure the password is typed at most once, however many later
                // chunks still match.
                if (!answered[0] && Encrypt.asksPassword(screen.toString())) {
                    answered[0] = true
                    session.typeLine(who.secret)
                }
            }
        }
        val session = platform.terminals.openDriven(title, command, env, { out ->
            synchronized(screen) { screen.append(out) }
            onOutput(out)
            answer()
        }, exited) ?: return null
        box.set(session)
        answer()
        return session
    }

    override fun upload(call: SshCall, files: List<SshUpload>): RunResult {
        // Uploads work only to a plain address with a key file; other calls get "Not supported
        // here."
        val to = call.to as? SshTo.Address ?: return RunResult(255, "", "Not supported here.")
        val publicKey = (call.who as? SshWho.Key)?.pubFile ?: return RunResult(255, "", "Not supported here.")
        val env = c.agentEnvQuiet() ?: return agentOff
        val paths = files.map { "$rt/${it.name}" }
        try {
            // Each file is written privately to the runtime dir and all are sent in one scp to
            // /root/; the finally block deletes the local copies even when writing or copying
            // fails.
            files.forEachIndexed { i, file -> local.writePrivate(paths[i], file.text) }
            return local.run(
                listOf("scp", "-q") + addressOptions(publicKey, to, "-P") + paths + "${to.user}@${to.host}:/root/",
                env = env, timeoutMs = call.timeoutMs)
        } finally {
            paths.forEach { local.delete(it) }
        }
    }

    override fun ready(): SignIn = if (c.agentEnvQuiet() == null) SignIn.AGENT_OFF else SignIn.OK

    private fun keyUsable(s: Server, readOnly: Boolean, env: Map<String, String>): Boolean {
        // The read-only check only looks for the status key file.
        if (readOnly) return local.exists(local.statusKeyPath())
        // A recorded key is usable when the agent socket and its public file are there
        if (s.keyFp != null && c.keys.agent.sock != null && local.exists(c.keys.pubPath(s))) return true
        // A recorded key without its socket or public file counts only when the finder has pinned
        // a key.
        if (s.keyFp != null) return finder.pinned(s) != null
        // No recorded key: ask what ssh would use
        val dump = local.run(Commands.sshConfigDump(s), env = env, timeoutMs = 5_000)
        val raw = if (dump.exit == 0) dump.out else ""
        val home = local.home()
        val pinned = Ssh.identityAgent(raw, home)
        // identityAgent from the dump decides the agent: null keeps env, "none" skips the agent
        // check, and any other value replaces SSH_AUTH_SOCK.
        val agent = if (pinned == null) env else pinned.takeIf { it != "none" }?.let { env + ("SSH_AUTH_SOCK" to it) }
        if (agent != null &&
            local.run(listOf("ssh-add", "-l"), env = agent, timeoutMs = 4_000).exit == 0) return true
        // A key on disk counts when its public half derives with no
        // passphrase, which fails fast on a locked one
        return Ssh.identityFiles(raw, home).any { key ->
            local.exists(key) && local.run(
                listOf("ssh-keygen", "-y", "-P", "", "-f", key), timeoutMs = 4_000).exit == 0
        }
    }

    override fun signIn(s: Server, readOnly: Boolean): SignIn {
        val env = c.agentEnvQuiet() ?: return SignIn.AGENT_OFF
        return if (keyUsable(s, readOnly, env)) SignIn.OK else SignIn.KEY_LOCKED
    }

    override fun knownHostsPath(at: SshAt): String = when (at) {
        SshAt.UNLOCK -> platform.launcher.knownHostsUnlockPath()
        SshAt.MAIN -> local.home() + "/.ssh/known_hosts"
    }

    override fun forgetHost(host: String, port: Int): String? {
        // known_hosts names a non-default port in brackets: host h with port 2222 becomes
        // "[h]:2222".
        val name = if (port != 22) "[$host]:$port" else host
        val removed = local.run(listOf("ssh-keygen", "-R", name), timeoutMs = 8_000)
        return when {
            // null means removed; otherwise the first non-blank line of stderr, or a fixed message
            // when stderr is empty.
            removed.exit == 0 -> null
            else -> removed.err.lineSequence().firstOrNull { it.isNotBlank() }
                ?.takeIf { it.isNotBlank() } ?: "ssh-keygen did not finish."
        }
    }

    override fun readOnlyKey(create: Boolean): String? {
        val path = local.statusKeyPath()
        // A key pair is generated when either half is missing; the "y" on stdin answers
        // ssh-keygen's overwrite question if the private file already exists.
        if (create && (!local.exists("$path.pub") || !local.exists(path))) {
            local.makeDir(path.substringBeforeLast('/'))
            local.run(listOf("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-C", "libreadmin-status", "-f", path),
                stdin = "y\n", timeoutMs = 15_000)
        }
        // The public half is read whether or not it was just created.
        return local.readText("$path.pub")
    }

    override fun closeConnection(s: Server, readOnly: Boolean) {
        // Asks ssh to close the shared master connection for this server; the result is ignored.
        local.run(Commands.closeMaster(c.sshReady(s), rt, readOnly), timeoutMs = 5_000)
    }

    override fun scanHostKeys(host: String, port: Int, timeoutMs: Int): String =
        local.run(Commands.keyScan(host, port), timeoutMs = timeoutMs).out

    /**
     * "-f -" makes ssh-keygen read the key lines from stdin.
     */
    override fun fingerprints(keyLines: String): String =
        local.run(listOf("ssh-keygen", "-l", "-f", "-"),
            stdin = keyLines.trimEnd() + "\n", timeoutMs = 8_000).out

    // Public key files on this computer first, then keys in the agent not already listed
    override fun offeredKeys(): List<OfferedKey> {
        val out = mutableListOf<OfferedKey>()
        local.sshPublicKeys().forEach { file ->
            val line = Encrypt.keyLine(file.text) ?: return@forEach
            out.add(OfferedKey(file.path.substringAfterLast('/'), line, file.path, fromAgent = false))
        }
        c.agentEnvQuiet()?.let { env ->
            runCatching { local.run(listOf("ssh-add", "-L"), env = env, timeoutMs = 4_000) }
                .getOrNull()?.takeIf { it.exit == 0 }?.out?.lineSequence()?.forEach { raw ->
                val line = Encrypt.keyLine(raw) ?: return@forEach
                // An agent key whose line already came from a file is not listed twice.
                if (out.any { it.line == line }) return@forEach
                // The comment is whatever follows the key type and the key
                val label = raw.trim().split(Regex("\\s+")).drop(2).joinToString(" ")
                out.add(OfferedKey(label.ifBlank { "A key in your SSH agent" }, line, null, fromAgent = true))
            }
        }
        return out
    }

}
