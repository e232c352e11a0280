package org.zalvotix.admin.status

/**
 * Pure SSH helpers: turns a raw `(exitCode, stderr)` into what the user should
 * be told, and reads identity settings from `ssh -G` output.
 */
object Ssh {

    /**
     * HOSTKEY is classified FIRST and is STICKY: a changed host key is a
     * possible MITM and must never be shadowed by any other signal.
     *
     * A timeout is always TRANSIENT once host-key failures are ruled out.
     *
     * Otherwise treated as AUTH (a key/access problem), NOT a transient network
     * blip: `Permission denied (publickey...)`, `Too many authentication failures`,
     * and `No more authentication methods available`.
     */
    fun classify(exit: Int, stderr: String, timedOut: Boolean = false): SshOutcome {
        // A zero exit that timed out falls through, so it is reported as HOSTKEY or TRANSIENT and
        // never OK.
        if (exit == 0 && !timedOut) return SshOutcome.OK
        // Lowercased once so every match below is case-insensitive. The needles must stay in lower
        // case.
        val s = stderr.lowercase()
        // Sticky: checked before anything else.
        if ("host key verification failed" in s || "remote host identification has changed" in s) {
            return SshOutcome.HOSTKEY
        }
        // This sits between the host-key and auth checks, so a timed-out run whose stderr says
        // "permission denied" is TRANSIENT, not AUTH.
        if (timedOut) return SshOutcome.TRANSIENT
        // Hard auth failure (wrong/missing/locked key).
        if ("permission denied" in s ||
            "too many authentication failures" in s ||
            "no more authentication methods" in s) {
            return SshOutcome.AUTH
        }
        // Everything else is transient connectivity.
        return SshOutcome.TRANSIENT
    }

    /**
     * Extract every IdentityFile from `ssh -G <alias>` output, with a leading
     * `~/` expanded to [home]. Empty values and `none` are skipped, duplicates
     * dropped.
     */
    fun identityFiles(sshG: String, home: String): List<String> =
        sshG.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("identityfile ") }
            .map { it.removePrefix("identityfile ").trim() }
            .filter { it.isNotEmpty() && it != "none" }
            .map { if (it.startsWith("~/")) home + it.substring(1) else it }
            .distinct()
            .toList()

    /**
     * The first `IdentityAgent` from `ssh -G <alias>` output: the agent path
     * (`~/` expanded to [home]), or `"none"` when it is `none` or empty. Null
     * means no directive, or the `SSH_AUTH_SOCK` / `$SSH_AUTH_SOCK` value, so the
     * inherited agent is used.
     */
    fun identityAgent(sshG: String, home: String): String? {
        val raw = sshG.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("identityagent ") }
            ?.removePrefix("identityagent ")?.trim() ?: return null
        return when {
            raw == "none" || raw.isEmpty() -> "none"
            // Null tells the caller to keep the inherited agent socket.
            raw == "SSH_AUTH_SOCK" || raw == "\$SSH_AUTH_SOCK" -> null
            // Only "~/" is expanded. With home "/home/u", "~/agent.sock" becomes
            // "/home/u/agent.sock".
            raw.startsWith("~/") -> home + raw.substring(1)
            else -> raw
        }
    }
}
