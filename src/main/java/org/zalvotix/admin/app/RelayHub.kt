/*
 * Manages a remote relay over SSH by running the platform CLI's connect tool and keeping each
 * server's results as Compose state for the UI. Every command is wrapped by script(), which sets
 * PATH and locale, finds the CLI, reads the manager user from the CLI's CHECK_USER line and runs
 * the CLI as that user under a timeout. refresh() sends one combined read whose @@-marked sections
 * RelayRead turns into a RelayView. Each write validates its input, sets working while it runs,
 * returns a problem string or null, and calls refresh() on success.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.Server

/**
 * LibreConnect relay management, driven over SSH through `zalvotix app tool connect <fn>`.
 * Relay status, servers, codes and settings are read again on every refresh.
 */
class RelayHub(private val c: Controller) {
    /**
     * Keyed by Server.id; holds the last parsed read, or an SSH-failure view when the run ended
     * with exit 255.
     */
    val views = mutableStateMapOf<String, RelayView>()
    /**
     * Keyed by Server.id; true only while refresh() for that server is running, and reset in
     * finally even when the run throws.
     */
    val loading = mutableStateMapOf<String, Boolean>()
    /**
     * Cleared at the start of each makeCode attempt, so an earlier secret is never shown after a
     * later attempt fails.
     */
    var fresh by mutableStateOf<NewJoinCode?>(null)
    var message by mutableStateOf("")
    var messageBad by mutableStateOf(false)
    /**
     * Non-empty progress text while a write runs; every write clears it in finally.
     */
    var working by mutableStateOf("")

    /**
     * Ids are matched against these before they go into a shell command, so only lowercase hex or
     * lowercase base32-alphabet characters reach it.
     */
    private val ID16 = Regex("[0-9a-f]{16}")      // server id
    private val ID8 = Regex("[a-z2-7]{8}")        // code id
    /**
     * Leaves out quotes, pipes and equals signs, so a label can't break the single-quoted
     * key=value|key=value argument that tool() builds.
     */
    private val LABEL = Regex("[A-Za-z0-9 ._@-]{0,64}")
    /**
     * One to three digits and a unit, e.g. 30d or 12h; it is sent as valid_for unchanged.
     */
    private val VALID = Regex("[0-9]{1,3}(m|h|d)")

    /** Preamble shared by every call: runs zalvotix as its CHECK_USER manager, under a timeout. */
    private fun script(body: String, timeoutSec: Int = 120): String =
        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
        "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
        "lp=\$(command -v zalvotix) || { echo lp-no-cli; exit 127; }\n" +
        "mgr=\$(sed -n 's/^CHECK_USER=\"\\([^\"]*\\)\".*/\\1/p' \"\$lp\" | head -1)\n" +
        "run() { if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then " +
        "if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout $timeoutSec zalvotix \"\$@\" </dev/null; " +
        "else sudo -n runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout $timeoutSec zalvotix \"\$@\" </dev/null; fi; " +
        "else LP_NO_BANNER=1 timeout $timeoutSec zalvotix \"\$@\" </dev/null; fi; }\n" + body

    /**
     * A null app list counts as not installed.
     */
    fun installed(s: Server): Boolean = s.apps?.contains("connect") == true

    /**
     * Each section follows an @@ marker line and stderr is merged into stdout, so RelayRead can
     * split the one output by markers. The config grep uses $S, which is sudo -n when not root.
     */
    private val READ = script(
        "echo @@status; run app tool connect relay_status 2>&1\n" +
            "echo @@servers; run app tool connect list_servers 2>&1\n" +
            "echo @@codes; run app tool connect list_codes 2>&1\n" +
            "echo @@config; " +
            // CFG_CONNECT_* is read from <LP_CONTAINERS_DIR>/connect/connect.config; the directory
            // comes from the systemd unit, with /zalvotix-containers as the fallback.
            "d=\$(sed -n 's/^Environment=LP_CONTAINERS_DIR=//p' /etc/systemd/system/zalvotix.service 2>/dev/null | head -1); [ -n \"\$d\" ] || d=/zalvotix-containers\n" +
            "\$S grep -h '^CFG_CONNECT_' \"\$d/connect/connect.config\" 2>/dev/null\n" +
            "echo @@end\n",
        120
    )

    suspend fun refresh(s: Server) {
        loading[s.id] = true
        try {
            // The outer 300 s covers three tool calls, each capped at 120 s inside the script,
            // plus the config grep.
            val r = c.caps.run(s, READ, 300)
            // Only exit 255 is treated as an SSH failure; any other exit, even non-zero, is
            // parsed, so a partial read still gives a view.
            views[s.id] = if (r.exit == 255) RelayView(null, emptyList(), emptyList(), null, "Couldn't reach ${s.name} over SSH.")
            else RelayRead.view(r.out)
        } finally {
            loading[s.id] = false
        }
    }

    private fun say(text: String, bad: Boolean = false) { message = text; messageBad = bad }

    /** The last prose line of a tool call's output, cut to 160 characters. */
    private fun lastLine(out: String): String? =
        plainText(out).lineSequence().map { it.trim() }
            .filter { it.isNotBlank() && !it.startsWith("lp-") }
            .lastOrNull()?.take(160)

    /**
     * Success means the lp-rc marker echoed after the tool call gives 0 through markedRc, e.g.
     * "lp-rc=0".
     */
    private suspend fun tool(s: Server, fn: String, args: String = ""): Pair<Boolean, String> {
        // args travel as one single-quoted word, so every caller validates them first; an empty
        // args string leaves the word out.
        val body = "run app tool connect $fn${if (args.isEmpty()) "" else " '$args'"} 2>&1; echo \"lp-rc=\$?\"\n"
        // The outer 140 s is longer than the remote 120 s timeout, so the remote timeout normally
        // ends the call first.
        val r = c.caps.run(s, script(body, 120), 140)
        val rc = markedRc(r.out, "lp-rc")
        return when {
            r.exit == 255 -> false to "Couldn't reach ${s.name} over SSH."
            // script() prints lp-no-cli when command -v can't find the CLI, and then no rc marker
            // follows.
            r.out.contains("lp-no-cli") -> false to "ZalvoTix isn't on ${s.name}."
            else -> (rc == 0) to r.out
        }
    }

    /** Returns a problem, or null once the new join code is in [fresh]. */
    suspend fun makeCode(s: Server, label: String, valid: String): String? {
        // Matched before trimming, so leading or trailing spaces pass and are trimmed only when
        // sent.
        if (!LABEL.matches(label)) return "Keep the note to letters, digits, spaces and . _ @ -"
        if (!VALID.matches(valid)) return "Pick how long it works."
        working = "Making a join code…"
        fresh = null
        try {
            // For example label=office|valid_for=7d.
            val (ok, out) = tool(s, "new_code", "label=${label.trim()}|valid_for=$valid")
            val secret = RelayRead.newCode(out)
            // A zero exit without a secret that RelayRead can read still counts as a failure.
            if (!ok || secret == null) {
                // A CLI that doesn't know `new_code` answers "Unknown"; name the fix instead.
                return lastLine(out)?.let { if (it.contains("Unknown", true)) "Needs ZalvoTix 0.10.58" else it }
                    ?: "The relay didn't make a code."
            }
            fresh = NewJoinCode(secret, valid)
            // Logged only after a secret is captured.
            c.users.log(s, "Made a LibreConnect join code")
            refresh(s)
            return null
        } finally {
            working = ""
        }
    }

    suspend fun cancelCode(s: Server, id: String): String? {
        if (!ID8.matches(id)) return "That isn't a code id."
        working = "Cancelling the code…"
        try {
            val (ok, out) = tool(s, "revoke_code", "code_id=$id")
            // Falls back to the fixed text when the output has no prose line apart from lp-
            // markers.
            if (!ok) return lastLine(out) ?: "The code wasn't cancelled."
            refresh(s)
            return null
        } finally {
            working = ""
        }
    }

    suspend fun serverAction(s: Server, id: String, verb: String): String? {
        if (!ID16.matches(id)) return "That isn't a server id."
        // Maps the verb to one of three fixed function names; any other verb returns before
        // working is set.
        val fn = when (verb) {
            "pause" -> "pause_server"
            "resume" -> "resume_server"
            "remove" -> "remove_server"
            else -> return "Unknown action."
        }
        working = when (verb) { "pause" -> "Pausing…"; "resume" -> "Resuming…"; else -> "Removing…" }
        try {
            val (ok, out) = tool(s, fn, "server_id=$id")
            if (!ok) return lastLine(out) ?: "The relay didn't do that."
            // Only removals are logged, not pause or resume.
            if (verb == "remove") c.users.log(s, "Removed a server from the LibreConnect relay")
            refresh(s)
            return null
        } finally {
            working = ""
        }
    }

    // ----- config -------------------------------------------------------------

    private val HOST = Regex("[A-Za-z0-9.-]{0,253}")

    /** Returns the first problem with the relay settings, or null when they are all valid. */
    fun check(publicHost: String, maxServers: String, maxDevices: String, rate: String): String? {
        // Checked after trimming; an empty value passes and means no public address, and a leading
        // dash is refused.
        if (!HOST.matches(publicHost.trim()) || publicHost.trim().startsWith("-"))
            return "The public address is a name like connect.example.org (letters, digits, dots and dashes), or empty."
        // toIntOrNull gives null for "abc" or " 5", and null != true, so either one returns this
        // message.
        if (maxServers.toIntOrNull()?.let { it in 1..10_000 } != true) return "Most servers is a number from 1 to 10000."
        if (maxDevices.toIntOrNull()?.let { it in 1..1000 } != true) return "Devices per server is a number from 1 to 1000."
        // 0 is allowed here and means no limit, unlike the two counts above.
        if (rate.toIntOrNull()?.let { it in 0..100_000 } != true) return "Speed limit is a number of Mbit/s, or 0 for no limit."
        return null
    }

    /** Writes the relay settings through `config update` once [check] passes; returns a problem or null. */
    suspend fun saveConfig(s: Server, publicHost: String, maxServers: String, maxDevices: String, rate: String): String? {
        // Validation runs before working is set, so bad fields return without contacting the
        // server.
        check(publicHost, maxServers, maxDevices, rate)?.let { return it }
        working = "Saving…"
        try {
            val values = "CFG_CONNECT_PUBLIC_HOST=${publicHost.trim()}|CFG_CONNECT_MAX_SERVERS=${maxServers.trim()}" +
                "|CFG_CONNECT_MAX_DEVICES=${maxDevices.trim()}|CFG_CONNECT_RATE_MBIT=${rate.trim()}"
            // Goes through config update rather than the connect tool, with 300 s remote and 330 s
            // outer timeouts.
            val r = c.caps.run(s, script("run config update '$values' 2>&1; echo \"lp-rc=\$?\"\n", 300), 330)
            if (r.exit == 255) return "Couldn't reach ${s.name} over SSH."
            if (markedRc(r.out, "lp-rc") != 0) return lastLine(r.out) ?: "${s.name} didn't save them."
            c.users.log(s, "Changed the LibreConnect relay's settings")
            // Re-reads the server so the view shows the settings as they are stored there.
            refresh(s)
            return null
        } finally {
            working = ""
        }
    }
}
