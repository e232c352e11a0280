/*
 * Tracks, per server id, whether the app's login has sudo, and changes it by running shell scripts
 * over SSH. Each of load, turnOn and turnOff marks the server in busy, runs a script through run,
 * parses the output with SudoGrant.parse and writes the result into states or errors, which the
 * screens observe. turnOn and turnOff always call load at the end, whether or not they succeeded,
 * so states is refreshed from the server after each change.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.SudoGrant
import org.zalvotix.admin.health.SudoGrantState
import org.zalvotix.admin.health.SudoLength
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/**
 * Sudo state for non-root logins, in an observable store the screens watch.
 */
class SudoHub(private val controller: Controller) {
    /**
     * Keyed by server id. An absent key means the server hasn't been checked yet, which state()
     * returns as null.
     */
    val states = mutableStateMapOf<String, SudoGrantState>()
    /**
     * Holds true only while a call runs for that id. The key is removed rather than set to false.
     */
    val busy = mutableStateMapOf<String, Boolean>()
    /**
     * Holds the last error from turnOn or turnOff for each server id. Either method clears it when
     * it starts again.
     */
    val errors = mutableStateMapOf<String, String>()

    /**
     * Grant length kept for the screens. The methods here take their own len argument and don't
     * read this value.
     */
    var length by mutableStateOf(SudoLength.DAY)

    /** The login name to check and grant sudo under. */
    fun login(server: Server): String = controller.users.appLogin(server)

    /** The last known state for [server], or null while it hasn't been checked. */
    fun state(server: Server): SudoGrantState? = states[server.id]

    private suspend fun run(
        server: Server,
        script: String,
        timeoutSec: Int,
    ): RunResult =
        withContext(controller.p.io) {
            // The call timeout adds 20 seconds to timeoutSec and multiplies by 1000, so 30 gives
            // (30 + 20) * 1000 = 50000.
            controller.ssh.run(
                SshCall(
                    SshTo.OfServer(server),
                    controller.bank.who(server),
                    "sh -s",
                    script,
                    (timeoutSec + 20) * 1000,
                ),
            )
        }

    /** Ask the server whether sudo is on for the app login. No-op without SSH or while busy. */
    suspend fun load(server: Server) {
        if (!controller.hasSsh(server)) return
        // Only load checks busy. That is why turnOn and turnOff remove their own busy flag before
        // they call load.
        if (busy[server.id] == true) return
        val login = login(server)
        // A root login is recorded without any SSH call.
        if (login == "root") {
            states[server.id] = SudoGrantState.Root
            return
        }
        // Names that fail SudoGrant.okLogin never reach a script, because every method here checks
        // the name first.
        if (!SudoGrant.okLogin(login)) {
            states[server.id] = SudoGrantState.Unknown("This login name can't be checked")
            return
        }
        busy[server.id] = true
        try {
            // Answers directly when already root or when sudo asks for a password.
            val full =
                "if [ \"\$(id -u)\" = 0 ]; then echo '{\"schema\":\"zalvotix.sudo/1\",\"state\":\"root\"}'; exit 0; fi\n" +
                    "if ! sudo -n true 2>/dev/null; then echo '{\"schema\":\"zalvotix.sudo/1\",\"state\":\"password\"}'; exit 0; fi\n" +
                    LpCli.script(arrayOf("system", "sudo", "status", "--user", login, "--json"), timeoutSec = 30)
            val r = run(server, full, 30)
            val state = SudoGrant.parse(r.out)
            // When parse yields null, the fallback is chosen in order. Output containing
            // "lp-no-cli" wins even if exit is 255. Exit 255 alone reads as unreachable. Anything
            // else is taken as an old server tool.
            states[server.id] =
                state ?: when {
                    r.out.contains("lp-no-cli") -> SudoGrantState.Unknown("ZalvoTix is not on this server")
                    r.exit == 255 -> SudoGrantState.Unknown("Can't reach the server")
                    else -> SudoGrantState.Unknown("Needs a newer ZalvoTix on the server")
                }
        } finally {
            // Removing the flag in finally keeps a failed or cancelled call from leaving the
            // server marked busy.
            busy.remove(server.id)
        }
    }

    /** Turn sudo on for the app login. Returns an error to show, or null on success. */
    suspend fun turnOn(
        server: Server,
        len: SudoLength,
        password: String? = null,
    ): String? {
        val login = login(server)
        // Root is refused here, although load records a root login as Root.
        if (!SudoGrant.okLogin(login) || login == "root") return "This login does not need it."
        busy[server.id] = true
        errors.remove(server.id)
        try {
            val cli = arrayOf("system", "sudo", "grant", len.word, "--user", login, "--json")
            // The password route is taken only when the last load saw sudo asking for one. A null
            // password is passed on as an empty string.
            val full =
                if (states[server.id] == SudoGrantState.Password) {
                    SudoGrant.scriptWithPassword(password.orEmpty(), cli, timeoutSec = 60)
                } else {
                    LpCli.script(cli, timeoutSec = 60)
                }
            val r = run(server, full, 60)
            val state = SudoGrant.parse(r.out)
            // Only a Timed result counts as success. Every other parse result, including null, is
            // reported as an error.
            if (state is SudoGrantState.Timed) {
                states[server.id] = state
                return null
            }
            val failure =
                when (state) {
                    is SudoGrantState.Unknown -> state.why
                    else -> SudoGrant.errorOf(r.out, r.err)
                }
            errors[server.id] = failure
            return failure
        } finally {
            // busy must be cleared before load runs. Otherwise load would stop at its busy check
            // and states would not be refreshed.
            busy.remove(server.id)
            load(server)
        }
    }

    /** Turn sudo off for the app login. Returns an error to show, or null on success. */
    suspend fun turnOff(server: Server): String? {
        val login = login(server)
        if (!SudoGrant.okLogin(login)) return "This login name can't be used."
        busy[server.id] = true
        errors.remove(server.id)
        try {
            val script = LpCli.script(arrayOf("system", "sudo", "revoke", "--user", login, "--json"), timeoutSec = 60)
            val r = run(server, script, 60)
            val state = SudoGrant.parse(r.out)
            // For a revoke, Password is the one parse result treated as success: states takes it
            // and null is returned.
            if (state == SudoGrantState.Password) {
                states[server.id] = state
                return null
            }
            val failure =
                when (state) {
                    is SudoGrantState.Unknown -> state.why
                    else -> SudoGrant.errorOf(r.out, r.err)
                }
            errors[server.id] = failure
            return failure
        } finally {
            busy.remove(server.id)
            load(server)
        }
    }
}
