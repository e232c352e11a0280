package org.zalvotix.admin.app

/** The transcription of `librebackup tidy --json`.
 *
 *  Everything below writes a command line or reads an answer; none of it
 *  opens a connection. */
object TidyCli {

    /** How much history to keep: the values `--keep` accepts. */
    val KEEPS = listOf("newest", "7d", "30d")

    // Checked before they go into a shell line; SOURCE allows no quote.
    private val SOURCE = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")
    /**
     * Not read by epochOk, which checks the number range instead.
     */
    private val EPOCH = Regex("[0-9]{1,12}")

    /**
     * Only the exact strings in KEEPS pass; case and spaces must match.
     */
    fun keepOk(k: String) = k in KEEPS
    /**
     * Starts with a letter or digit, so a source never begins with a dash, and it is at most 64
     * characters long.
     */
    fun sourceOk(s: String) = SOURCE.matches(s)
    /**
     * Allows 1 to 12 digits, so zero, negatives and anything longer are refused before they reach
     * a shell line.
     */
    fun epochOk(t: Long) = t in 1L..999_999_999_999L

    /**
     * Anything outside KEEPS shows as "Your own rule", including the "custom" that core() puts in
     * for a blank rule.
     */
    fun keepWords(k: String): String = when (k) {
        "newest" -> "Newest only"
        "7d" -> "Last 7 days"
        "30d" -> "Last 30 days"
        else -> "Your own rule"
    }

    /**
     * A rule outside KEEPS gets an empty hint, not a fallback sentence.
     */
    fun keepHint(k: String): String = when (k) {
        "newest" -> "Only the latest backup stays"
        "7d" -> "A week of backups stays"
        "30d" -> "A month of backups stays"
        else -> ""
    }

    // ---- the core's argv -------------------------------------------------

    fun coreCheckArgs() = listOf("backup", "tidy", "check", "--json")

    /** Both refuse a keep rule outside KEEPS. */
    fun corePlanArgs(keep: String): List<String> {
        // A bad rule throws IllegalArgumentException instead of building argv.
        require(keepOk(keep))
        return listOf("backup", "tidy", "plan", "--keep", keep, "--json")
    }

    fun coreApplyArgs(keep: String): List<String> {
        require(keepOk(keep))
        return listOf("backup", "tidy", "apply", "--keep", keep, "--json")
    }

    /** Shell line that runs `librebackup tidy` under a timeout, as root or
     *  through `sudo -n`. */
    private fun bs(timeoutSec: Int, words: String): String =
        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "timeout $timeoutSec \$S librebackup tidy $words --json </dev/null 2>&1\n"

    /** `check` hands the newer-than on as `--newer-than`. */
    fun bsCheck(source: String, newerThan: Long): String {
        // The source sits inside single quotes, which it can't close because SOURCE allows no
        // quote; newerThan goes in as bare digits.
        require(sourceOk(source) && epochOk(newerThan))
        return bs(120, "check '$source' --newer-than $newerThan")
    }

    /**
     * Refuses the same bad sources and rules as bsCheck.
     */
    fun bsPlan(source: String, keep: String): String {
        require(sourceOk(source) && keepOk(keep))
        return bs(120, "plan '$source' --keep $keep")
    }

    /** Apply gets the longest timeout, 30 minutes. */
    fun bsApply(source: String, keep: String, newerThan: Long): String {
        // All three values are checked, because each one goes into the shell line.
        require(sourceOk(source) && keepOk(keep) && epochOk(newerThan))
        return bs(1800, "apply '$source' --keep $keep --newer-than $newerThan")
    }

    /** A null keep is passed as `off`. */
    fun bsMatch(source: String, keep: String?): String {
        // A null keep skips the rule check and is sent as "off".
        require(sourceOk(source) && (keep == null || keepOk(keep)))
        return bs(60, "match '$source' --keep ${keep ?: "off"}")
    }

    // ---- the answers that come back --------------------------------------

    /** The error of an answer that is not ok; null when there is no answer
     *  or it is ok. */
    fun refused(out: String): String? {
        // Output that is not an answer returns null, just like an ok answer; answered() tells the
        // two apart. The fallback text is used when the answer has no error.
        val o = MoveCli.result(out) ?: return null
        return if (MoveCli.bool(o, "ok")) null else MoveCli.error(o, "It couldn't be checked.")
    }

    /** Whether any answer came back, refusals included. */
    fun answered(out: String): Boolean = MoveCli.result(out) != null

    fun core(out: String): TidyCore? {
        val o = MoveCli.result(out) ?: return null
        if (!MoveCli.bool(o, "ok")) return null
        val schema = MoveCli.str(o, "schema")
        // Accepted when the schema has the tidy prefix or, failing that, when a `pass` field is
        // present.
        if (!schema.startsWith("zalvotix.backup-tidy/") && o["pass"] == null) return null
        val newest = MoveCli.obj(o, "newest")
        val restore = MoveCli.obj(o, "restore")
        val keep = MoveCli.obj(o, "keep")
        // A time of 0 or less becomes null, a blank rule becomes "custom", and servers with a
        // blank id are dropped.
        return TidyCore(
            pass = MoveCli.bool(o, "pass"),
            why = MoveCli.str(o, "why").takeIf { it.isNotBlank() },
            newestTime = newest?.let { MoveCli.long(it, "time").takeIf { t -> t > 0 } },
            newestApps = MoveCli.long(newest, "apps").toInt(),
            newestRead = MoveCli.bool(newest, "read"),
            restorePass = restore?.let { MoveCli.bool(it, "pass") },
            restoreApps = MoveCli.long(restore, "apps").toInt(),
            restoreFailed = MoveCli.strings(restore, "failed"),
            copies = MoveCli.long(o, "copies").toInt(),
            bytes = MoveCli.long(o, "bytes"),
            keep = MoveCli.str(keep, "current").ifBlank { "custom" },
            keepText = MoveCli.str(keep, "text"),
            backupServers = MoveCli.list(o, "backupServers")
                .map { MoveCli.str(it, "id") to MoveCli.str(it, "name") }
                .filter { it.first.isNotBlank() },
        )
    }

    fun bsCheckOf(out: String): TidyBs? {
        val o = MoveCli.result(out) ?: return null
        // A refusal or an answer without `pass` gives null.
        if (!MoveCli.bool(o, "ok") || o["pass"] == null) return null
        val newest = MoveCli.obj(o, "newest")
        val keep = MoveCli.obj(o, "keep")
        return TidyBs(
            pass = MoveCli.bool(o, "pass"),
            why = MoveCli.str(o, "why").takeIf { it.isNotBlank() },
            newestTime = newest?.let { MoveCli.long(it, "time").takeIf { t -> t > 0 } },
            newestRead = MoveCli.bool(newest, "read"),
            copies = MoveCli.long(o, "copies").toInt(),
            bytes = MoveCli.long(o, "bytes"),
            keep = MoveCli.str(keep, "current"),
            matched = MoveCli.bool(keep, "matched"),
        )
    }

    fun plan(out: String): TidyPlan? {
        val o = MoveCli.result(out) ?: return null
        // Without `after` there is no plan, so null.
        if (!MoveCli.bool(o, "ok") || o["after"] == null) return null
        return TidyPlan(
            copies = MoveCli.long(o, "copies").toInt(),
            after = MoveCli.long(o, "after").toInt(),
            freesBytes = MoveCli.long(o, "freesBytes"),
            keptFrom = MoveCli.long(o, "keptFrom"),
            estimate = MoveCli.bool(o, "estimate"),
        )
    }

    /** Takes any answer that has `pass`, `removed` or `error`; it passed
     *  only when both `pass` and `ok` are true. */
    fun applied(out: String): TidyDone? {
        val o = MoveCli.result(out) ?: return null
        // Failures are kept here so their `why` or `error` can be shown.
        if (o["pass"] == null && o["removed"] == null && o["error"] == null) return null
        return TidyDone(
            pass = MoveCli.bool(o, "pass") && MoveCli.bool(o, "ok"),
            why = MoveCli.str(o, "why").takeIf { it.isNotBlank() }
                ?: MoveCli.str(o, "error").takeIf { it.isNotBlank() },
            removed = MoveCli.long(o, "removed").toInt(),
            after = MoveCli.long(o, "after").toInt(),
            freedBytes = MoveCli.long(o, "freedBytes"),
        )
    }

    fun matched(out: String): TidyMatch? {
        val o = MoveCli.result(out) ?: return null
        // Needs both ok and a `matched` field.
        if (!MoveCli.bool(o, "ok") || o["matched"] == null) return null
        return TidyMatch(
            matched = MoveCli.bool(o, "matched"),
            keep = MoveCli.str(o, "keep"),
        )
    }

    // ---- the words the verdict shows -------------------------------------

    /** Bytes as text: GB with one decimal from 10^9 up, below that
     *  bytesWords. */
    fun words(b: Long): String =
        if (b >= 1_000_000_000L) "%.1f GB".format(b / 1e9)
        else bytesWords(b.coerceAtLeast(0))

    /**
     * For example, 1 gives "1 copy", and 0 or 2 give "0 copies" or "2 copies".
     */
    fun copies(n: Int) = if (n == 1) "1 copy" else "$n copies"
}
