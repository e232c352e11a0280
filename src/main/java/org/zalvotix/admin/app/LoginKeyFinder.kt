package org.zalvotix.admin.app

import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

/**
 * Works out which key opens a server when the one we expect is not on the device.
 *
 * It tries, in order: keys the device already has on disk, then keys in the agent.
 * It tries them one at a time and stops at {@link MAX} attempts.
 */
class LoginKeyFinder(private val c: Controller) {

    private val lastLook = ConcurrentHashMap<String, Long>()

    /**
     * Only look when the server has no ssh alias and no key path, and the key we
     * expected is not on the device.
     */
    fun applies(s: Server): Boolean {
        if (!s.sshAlias.isNullOrBlank()) return false
        if (!s.keyPath.isNullOrBlank()) return false
        // With no expected fingerprint there is nothing to look for on the device, so always
        // search.
        if (s.keyFp == null && s.unlockKeyFp == null) return true
        return !managedLoaded(s)
    }

    /** True if the public half of the managed key for this server is still on the device. */
    private fun managedLoaded(s: Server): Boolean =
        runCatching { local.exists(c.keys.pubPath(s)) }.getOrDefault(false)

    private val local get() = c.p.local

    /**
     * The server with the key found for it pinned, or null when none was found or
     * it is no longer on the device.
     */
    fun pinned(s: Server): Server? {
        if (!applies(s)) return null
        // Read the live copy, not the snapshot the probe was started with.
        val pinned = c.servers.find { it.id == s.id }?.foundKey ?: s.foundKey
        // A pinned key whose file is gone is ignored.
        if (pinned.isNullOrBlank() || !local.exists(pinned)) return null
        return s.copy(keyPath = pinned)
    }

    /** Look again on the next call, rather than waiting out {@link EVERY_MS}. */
    fun again(s: Server) { lastLook.remove(s.id) }

    /**
     * Find a working key, or null. Looks at most once every {@link EVERY_MS} per
     * server. Returns the key file that worked, or for an agent key the public half
     * written beside our own keys.
     */
    fun find(
        s: Server,
        env: Map<String, String>,
        now: Long,
        attempt: (publicKeyFile: String) -> RunResult,
    ): String? {
        if (!applies(s)) return null
        // With no earlier look the default is -EVERY_MS, so the first call passes whenever now >=
        // 0. With EVERY_MS = 1,800,000, a look at 0 blocks every call until 1,800,000.
        val last = lastLook[s.id] ?: -EVERY_MS
        if (now - last < EVERY_MS) return null
        // Stamped before searching, so a search that finds nothing still waits the full interval
        // unless again() clears it.
        lastLook[s.id] = now

        val home = local.home()
        val config = local.run(Commands.sshConfigDump(s), env = env, timeoutMs = 5000)
        // A failed config dump reads as empty text, so no configured identity files or
        // IdentityAgent are used.
        val confText = if (config.exit == 0) config.out else ""

        // An IdentityAgent of "none" means no agent is asked; any other value is the agent's socket.
        val agentGiven = Ssh.identityAgent(confText, home)
        // Null keeps the caller's env. "none" gives null, which skips the agent step entirely.
        val withAgent = when (agentGiven) {
            null -> env
            "none" -> null
            else -> env + ("SSH_AUTH_SOCK" to agentGiven)
        }

        // De-duplicate across the two sources: a key found on disk is not tried
        // again from the agent.
        val seen = HashSet<String>()
        val stockpiledTry = ArrayList<String>()
        val agentLines = ArrayList<String>()

        for (key in Ssh.identityFiles(confText, home)) {
            if (!local.exists(key)) continue
            val sidecar = "$key.pub"
            val hasSidecar = local.exists(sidecar)
            if (!hasSidecar) {
                val d = local.run(listOf("ssh-keygen", "-y", "-P", "", "-f", key), timeoutMs = 4000)
                // With no .pub beside it, ssh-keygen with an empty passphrase shows the key can be
                // read without a prompt.
                if (d.exit != 0) continue   // a passphrase, or a key we cannot actually read
            }
            stockpiledTry.add(key)
            val pubText = if (hasSidecar) local.readText(sidecar) else null
            // Only keys with a .pub beside them are recorded in seen.
            pubText?.let { Encrypt.keyLine(it)?.let { blob -> seen.add(blob) } }
        }

        withAgent?.let {
            val a = runCatching { local.run(listOf("ssh-add", "-L"), env = it, timeoutMs = 4000) }.getOrNull()
            if (a != null && a.exit == 0) for (line in a.out.lines()) {
                val blob = Encrypt.keyLine(line) ?: continue
                // add() is false for a blob already seen, so each agent key is listed once.
                if (seen.add(blob)) agentLines.add(line.trim())
            }
        }

        // One counter for both steps, so MAX covers disk and agent keys together.
        val tried = intArrayOf(0)

        // STOP ends the search: the attempt limit, or any answer other than a refused key.
        fun tryOne(publicKeyFile: String): Try {
            // Checked before counting, so at most MAX (12) attempts are made per search.
            if (tried[0] >= MAX) return Try.STOP
            tried[0]++
            val r = attempt(publicKeyFile)
            // A timed-out run never counts as working, even with exit 0.
            if (r.exit == 0 && !r.timedOut) return Try.WORKS
            // Only an auth refusal lets the search go on. Any other failure ends it, so an
            // unreachable host is offered no more keys.
            return if (Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.AUTH) Try.REFUSED
                   else Try.STOP
        }

        // 1. Keys on disk, tried in place. No temporary, so nothing to clean up.
        for (key in stockpiledTry) {
            when (tryOne(key)) {
                Try.WORKS -> return key
                Try.STOP -> return null
                Try.REFUSED -> {}
            }
        }

        // 2. Keys out of the agent. These have no file to point ssh at, so write a
        //    temporary .pub for each, deleted after its try.
        local.makeDir(dir())
        var i = 0
        for (line in agentLines) {
            // Checked before writing, so no temporary file is made for a try that cannot happen.
            if (tried[0] >= MAX) return null
            // The server id and counter give each temporary file its own name, such as
            // found-7-try0.pub.
            val pub = "${dir()}/found-${s.id}-try${i++}.pub"
            local.writeText(pub, line + "\n")
            when (tryOne(pub)) {
                Try.WORKS -> {
                    // Keep this key as the one that works, and remove the temporary file.
                    val kept = finalPub(s)
                    local.writeText(kept, line + "\n")
                    local.delete(pub)
                    return kept
                }
                Try.STOP -> {
                    local.delete(pub)
                    return null
                }
                Try.REFUSED -> local.delete(pub)
            }
        }

        return null
    }

    private enum class Try { WORKS, REFUSED, STOP }

    /** Where the public half of a working agent key is kept. */
    private fun finalPub(s: Server) = "${dir()}/found-${s.id}.pub"

    private fun dir() = local.statusKeyPath().substringBeforeLast('/')

    companion object {
        /** How many keys we will offer a server in one search. */
        const val MAX = 12
        /** Between searches for one server. */
        const val EVERY_MS = 30L * 60 * 1000
    }
}
