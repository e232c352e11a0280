/*
 * Builds the shell scripts and reads the JSON answers used to show and change whether sudo asks
 * the server login for a password. PRE answers the root and password cases by itself and exits 0.
 * scriptWithPassword runs the CLI, as another user when the CLI names one. parse, errorOf and line
 * turn the output into a state and then into display text, with when_ formatting a timed end.
 */
package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

object SudoGrant {
    val LENGTHS = SudoLength.values().toList()

    private val DAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    private val MONTHS = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    const val SCHEMA = "zalvotix.sudo/1"

    /**
     * Answers at once when the login is root, or when sudo would ask for a password.
     */
    const val PRE =
        "if [ \"\$(id -u)\" = 0 ]; then echo '{\"schema\":\"$SCHEMA\",\"state\":\"root\"}'; " +
            "exit 0; fi\n" +
            "if ! sudo -n true 2>/dev/null; then " +
            "echo '{\"schema\":\"$SCHEMA\",\"state\":\"password\"}'; exit 0; fi\n"

    const val NEEDS_TEXT = "Needs a newer ZalvoTix on the server"

    /** Null when the output is not a sudo answer or its state is not known. */
    fun parse(out: String): SudoGrantState? {
        val obj = LpCli.json(out) ?: return null
        // This is an exact match, unlike the prefix check on status snapshots.
        if (LpCli.schemaOf(obj) != SCHEMA) return null
        // A timed answer without a numeric until becomes Unknown, and an unrecognised state gives
        // null.
        return when ((obj["state"] as? JsonPrimitive)?.contentOrNull) {
            "root" -> SudoGrantState.Root
            "password" -> SudoGrantState.Password
            "permanent" -> SudoGrantState.Permanent
            "timed" -> (obj["until"] as? JsonPrimitive)?.longOrNull?.let { SudoGrantState.Timed(it) }
                ?: SudoGrantState.Unknown("The server gave no end time")
            "error" -> SudoGrantState.Unknown(
                ((obj["error"] as? JsonPrimitive)?.contentOrNull ?: "The server said no").take(160),
            )
            else -> null
        }
    }

    /** A plain Unix login name. */
    fun okLogin(login: String) = Regex("[a-z_][a-z0-9_-]{0,31}").matches(login)

    /**
     * Runs `zalvotix` with [words]. When the CLI names another manager user, the
     * password goes to `sudo -S` on stdin, never into the arguments.
     */
    fun scriptWithPassword(password: String, words: Array<String>, timeoutSec: Int = 60): String {
        // The words are joined unquoted into the command line, so each must pass LpCli.plain;
        // otherwise this throws IllegalArgumentException.
        require(words.isNotEmpty() && words.all { LpCli.plain(it) }) { "not plain words" }
        // Wraps the password in single quotes and turns each inner quote into '\'', so it's
        // becomes 'it'\''s'.
        val quoted = "'" + password.replace("'", "'\\''") + "'"
        val joined = words.joinToString(" ")
        // mgr is the first CHECK_USER="..." value in the zalvotix file itself. When there is
        // none, or it is this login, the CLI runs directly with stdin from /dev/null.
        return "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "lp=\$(command -v zalvotix) || { echo lp-no-cli; exit 127; }\n" +
            "mgr=\$(sed -n 's/^CHECK_USER=\"\\([^\"]*\\)\".*/\\1/p' \"\$lp\" | head -1)\n" +
            "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then\n" +
            "  printf '%s\\n' $quoted | sudo -S -p '' runuser -u \"\$mgr\" -- timeout $timeoutSec zalvotix $joined\n" +
            "else timeout $timeoutSec zalvotix $joined </dev/null; fi\n"
    }

    /**
     * A short error text: the JSON "error" when there is one, else the last
     * non-blank output line without ANSI colours.
     */
    fun errorOf(out: String, err: String): String {
        val json = LpCli.json(out)
        (json?.get("error") as? JsonPrimitive)?.contentOrNull?.let { return it.take(160) }
        // The output comes before the error stream, so a non-blank last line of err wins. Colour
        // codes are stripped before the blank test.
        val line = (out + "\n" + err).lineSequence()
            .map { Regex("\u001B\\[[0-9;]*m").replace(it, "").trim() }
            .lastOrNull { !it.isBlank() } ?: ""
        // Order matters: password failures are checked before the older-CLI words.
        return when {
            "Sorry, try again" in line || "incorrect password" in line ->
                "That password was not accepted."
            // An older CLI that does not know the command.
            "Unknown" in line || "Usage" in line || "Invalid" in line ->
                NEEDS_TEXT
            line.isBlank() -> "The server did not answer."
            else -> line.take(160)
        }
    }

    /** Weekday and time, plus day and month when the end is a day or more away. */
    fun when_(untilSec: Long, nowMs: Long, offsetMs: Long): String {
        val utcMs = untilSec * 1000
        val localMs = utcMs + offsetMs
        // floorDiv and floorMod keep times before the epoch on the right day; for example, local
        // -1 ms is day -1 at 23:59.
        val day = Math.floorDiv(localMs, 86400000L)
        val msOfDay = Math.floorMod(localMs, 86400000L)
        // Day 0 (1970-01-01) was a Thursday.
        val weekday = DAYS[Math.floorMod(day + 3, 7L).toInt()]
        // For example, msOfDay 49,500,000 gives 13 hours and 45 minutes, shown as 13:45.
        val time = "${(msOfDay / 3600000).toString().padStart(2, '0')}:${(msOfDay / 60000 % 60).toString().padStart(2, '0')}"
        // Ends in the past also take this short form, since the difference is negative.
        if (utcMs - nowMs < 86400000L) return "$weekday $time"
        // Civil date from days since the epoch.
        val z = day + 719468
        val era = (if (z >= 0) z else z - 146096) / 146097
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        val m = if (mp < 10) mp + 3 else mp - 9
        // Traced for day 0: z 719468, era 4, doe 135080, yoe 369, doy 306, mp 10, d 1, m 1, giving
        // Thu 1 Jan.
        return "$weekday $d ${MONTHS[(m - 1).toInt()]} $time"
    }

    /**
     * Maps a state to its display line. The when covers null and every state, so a new state will
     * not compile until it has a line here.
     */
    fun line(st: SudoGrantState?, nowMs: Long, offsetMs: Long) = when (st) {
        null -> "Checking…"
        is SudoGrantState.Unknown -> st.why
        SudoGrantState.Permanent -> "No password needed (set up on the server)"
        is SudoGrantState.Timed -> "No password needed until ${when_(st.untilSec, nowMs, offsetMs)}"
        SudoGrantState.Password -> "Asks for a password"
        SudoGrantState.Root -> "Root login, no password needed"
    }

    /** Turn off: only while there is a timed allowance to cancel. */
    fun canTurnOff(st: SudoGrantState?) = st is SudoGrantState.Timed
}
