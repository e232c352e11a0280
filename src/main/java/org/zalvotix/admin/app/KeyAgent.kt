package org.zalvotix.admin.app

import org.zalvotix.admin.platform.Local

/**
 * An ssh-agent on a socket in the runtime directory: keys get loaded into it,
 * and stop() kills it and removes the socket.
 */
class KeyAgent(private val c: Controller) {
    private val local get() = c.p.local
    private fun path(): String = local.runtimeDir() + "/agent.sock"
    var sock: String? = null; private set
    private var pid: String? = null

    fun alive(): Boolean {
        val s = sock ?: return false
        val r = local.run(listOf("ssh-add", "-l"), env = mapOf("SSH_AUTH_SOCK" to s), timeoutMs = 4000)
        return r.exit == 0 || r.exit == 1   // 1 = up but empty
    }

    /** Start an agent if none is running; returns the socket or null. */
    fun ensure(): String? {
        if (alive()) return sock
        // ssh-agent -a refuses to bind over an existing path, so a leftover socket from a dead
        // agent is removed first.
        local.delete(path())
        val r = local.run(listOf("ssh-agent", "-a", path(), "-s"), timeoutMs = 8000)
        if (r.exit != 0) return null
        sock = path()
        // The PID comes from the -s shell output; if it isn't found, stop() only removes the
        // socket.
        pid = Regex("SSH_AGENT_PID=(\\d+)").find(r.out)?.groupValues?.get(1)
        return sock
    }

    /** Hand a private key (PEM text) to the agent, via stdin — never argv. */
    fun add(privateKey: String): Boolean {
        val s = ensure() ?: return false
        // Exactly one trailing newline; "-" makes ssh-add read the key from stdin.
        val r = local.run(listOf("ssh-add", "-"), stdin = privateKey.trimEnd() + "\n",
            env = mapOf("SSH_AUTH_SOCK" to s), timeoutMs = 8000)
        return r.exit == 0
    }

    fun fingerprints(): List<String> {
        val s = sock ?: return emptyList()
        val r = local.run(listOf("ssh-add", "-l"), env = mapOf("SSH_AUTH_SOCK" to s), timeoutMs = 4000)
        // Exit 1 (agent up but empty) also lands here as an empty list.
        if (r.exit != 0) return emptyList()
        return r.out.lineSequence().mapNotNull { l ->
            l.trim().split(Regex("\\s+")).firstOrNull { it.startsWith("SHA256:") }
        }.toList()
    }

    fun clear() {
        val s = sock ?: return
        local.run(listOf("ssh-add", "-D"), env = mapOf("SSH_AUTH_SOCK" to s), timeoutMs = 4000)
    }

    fun stop() {
        pid?.let { local.run(listOf("kill", it), timeoutMs = 3000) }
        sock?.let { local.delete(it) }
        sock = null; pid = null
    }
}
