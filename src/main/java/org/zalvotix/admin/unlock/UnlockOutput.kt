package org.zalvotix.admin.unlock

/**
 * Reads the transcript of an unlock ssh session and decides what happened.
 */
object UnlockOutput {

    /** Classify a finished ssh session from its exit code and combined output. */
    fun classify(exit: Int, out: String, err: String, timedOut: Boolean = false): UnlockResult {
        // A timeout wins over any text, so partial output from a killed session is never
        // classified.
        if (timedOut) return UnlockResult(UnlockOutcome.TIMED_OUT)
        // Both streams are searched, so a phrase counts whichever stream it came on.
        val text = "$out\n$err"
        // Matching ignores case; the original text is kept so diagnostics keep their casing.
        val t = text.lowercase()
        // The first matching branch wins, so order matters: success beats later errors, and a
        // changed key beats the "verification failed" line it also prints.
        return when {
            "set up successfully" in t ->
                UnlockResult(UnlockOutcome.UNLOCKED)

            "while waiting for pid" in t ->
                UnlockResult(UnlockOutcome.SENT, lastLine(text))

            "remote host identification has changed" in t ||
            "has changed and you have requested strict checking" in t ||
            "offending " in t ->
                UnlockResult(UnlockOutcome.HOST_KEY_CHANGED)

            "host key is known" in t ||
            "host key verification failed" in t ->
                UnlockResult(UnlockOutcome.HOST_KEY_UNKNOWN)

            "permission denied" in t ||
            "no more authentication methods" in t ||
            "too many authentication failures" in t ->
                UnlockResult(UnlockOutcome.KEY_REFUSED)

            "bad password or options" in t ||
            "no key available with this passphrase" in t ->
                UnlockResult(UnlockOutcome.WRONG_PASSWORD)

            "maximum number of tries exceeded" in t ->
                UnlockResult(UnlockOutcome.TOO_MANY_TRIES)

            "try again later" in t || "waiting for askpass" in t ->
                UnlockResult(UnlockOutcome.NOT_READY)

            // Matching on fragments, since the network error wording varies.
            "could not resolve" in t || "connection refused" in t ||
            "connection timed out" in t || "timed out" in t ||
            "no route to host" in t || "network is unreachable" in t ||
            "connection reset" in t || "connection closed by" in t ||
            "kex_exchange_identification" in t ->
                UnlockResult(UnlockOutcome.NO_ANSWER, lastLine(text))

            // The remote side closing the session is taken as the unlock having gone through.
            Regex("connection to .* closed by remote host").containsMatchIn(t) ||
            (exit == 255 && ("closed by remote host" in t || "broken pipe" in t)) ->
                UnlockResult(UnlockOutcome.UNLOCKED, "closed")

            // A clean exit with no recognised phrase still counts as unlocked.
            exit == 0 -> UnlockResult(UnlockOutcome.UNLOCKED)

            else -> UnlockResult(UnlockOutcome.OTHER, lastLine(text))
        }
    }

    /** Last non-blank line, capped — for surfacing a diagnostic without dumping everything. */
    fun lastLine(text: String): String =
        text.lines().map { it.trim() }.lastOrNull { it.isNotEmpty() }?.take(160) ?: ""

    /**
     * Parse `ssh-keygen -l` output into display lines: `SHA256:… (ED25519)`.
     *
     * Lines that do not match are dropped rather than shown raw.
     */
    fun fingerprints(keygenOut: String): List<String> {
        // For example, "256 SHA256:abc user@host (ED25519)" becomes "SHA256:abc (ED25519)".
        val line = Regex("""^\d+\s+(SHA256:\S+)\s+.*\((\w+)\)\s*$""")
        // Empty input yields one blank line, which never matches, so the result is empty.
        return keygenOut.lines().mapNotNull { l ->
            line.find(l.trim())?.let { m -> "${m.groupValues[1]} (${m.groupValues[2]})" }
        }
    }

    /**
     * The key lines out of `ssh-keyscan` output. Blank and comment lines dropped, and nothing
     * else touched.
     */
    fun keyLines(scanOut: String): String =
        scanOut.lines().filter { it.isNotBlank() && !it.startsWith("#") }.joinToString("\n")
}
