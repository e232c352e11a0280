package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.LaunchResult
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.ReadOnlyKey
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

/**
 * Holds the app's servers and terminal tabs and the actions on them.
 */
class Controller(
    private val platform: Platform,
    private val scope: CoroutineScope,
    private val servers: SnapshotStateList<Server>,
    private val ssh: SshAccess,
    private val keys: ManagedKeys,
    private val terminalTabs: SnapshotStateList<TermTab>,
) {

    companion object {
        /** Whether a JSON body carries one of the fields a ZalvoTix panel answers with. */
        fun looksLikeZalvoTix(body: String): Boolean =
            try {
                // jsonObject throws for valid JSON that is not an object, such as an array, and
                // that also ends up as false.
                val obj = Json.parseToJsonElement(body).jsonObject
                "etag" in obj || "hostedWith" in obj || "accent" in obj
            } catch (e: Exception) {
                false
            }
    }

    suspend fun addDeviceKeyWithPassword(s: Server, password: CharArray): String? {
        suspend fun deviceKeyMessage(): String? {
            val line = withContext(platform.io) { deviceKeyLine(this@Controller) }
                ?: return "This device has no key of its own."
            val pub = line.trim()
            // The key goes into a single-quoted shell word, so a quote in it can end that word and put words of its own on the command line.
            if ('\'' in pub || '\n' in pub) return "This device's key could not be used."
            // umask 077 keeps a newly made ~/.ssh and authorized_keys private. grep -qxF matches
            // the whole line literally, so a repeat call does not append the key twice.
            val shell = "umask 077; mkdir -p ~/.ssh && touch ~/.ssh/authorized_keys && " +
                "(grep -qxF '$pub' ~/.ssh/authorized_keys || " +
                "printf '%s\\n' '$pub' >> ~/.ssh/authorized_keys) && echo LP_KEY_OK"
            val r = withContext(platform.io) {
                Shout.reading(PilotHeard.LOCK_KEY_INSTALL) {
                    platform.ssh.runWithPassword(s.host, s.sshPort, s.sshUser, password, shell)
                }
            }
            // Success is judged by the marker, not the exit code. The chain uses &&, so the marker
            // is printed only after every step has worked.
            return if (r.out.contains("LP_KEY_OK")) null else when (Ssh.classify(r.exit, r.err, r.timedOut)) {
                SshOutcome.AUTH -> "The password was not accepted."
                SshOutcome.HOSTKEY -> "Confirm the server's identity first."
                else -> "Couldn't log in with the password. Check that the server allows password logins."
            }
        }
        val e = try {
            deviceKeyMessage()
        } finally {
            // The caller's array is zeroed whether the attempt succeeds, fails or throws, so it
            // cannot be reused for a second try.
            password.fill('\u0000')
        }
        if (e == null) tryAgain(s)
        return e
    }

    /** Removes the read-only status key; on failure returns the error with the steps to do it by hand. */
    fun removeReadOnly(s: Server): String? {
        runOverLogin(s, ReadOnlyKey.removeScript(s.sshUser))?.let { return it + " Remove the line ending in libreadmin-status from ~/.ssh/authorized_keys on ${s.name} by hand." }
        return null
    }

    /**
     * Probes the server's web addresses for a ZalvoTix panel and records the result on the server.
     */
    suspend fun detectZalvoTix(s: Server) {
        // Paired servers are never probed.
        if (s.paired != null) return
        // The web address comes first, then the links. Both http and https pass the prefix check,
        // and repeated addresses are probed once.
        val candidates = listOfNotNull(s.webUrl).plus(s.links.map { it.url }).filter { it.startsWith("http") }.distinct()
        if (candidates.isEmpty()) return
        val isLp = withContext(platform.io) { probeZalvoTix(candidates, this@Controller) }
        val i = servers.indexOfFirst { it.id == s.id }
        // A server known as a backup server without ZalvoTix is not marked as a panel.
        val backupKnown = isLp && caps.of(s)?.let { it.backupServer && !it.lp } == true
        if (isLp && !backupKnown) {
            // The list is saved only when the flag actually changes.
            if (i >= 0 && servers[i].runsZalvoTix != true) { servers[i] = servers[i].copy(runsZalvoTix = true); save() }
        } else if (!isLp && i >= 0 && servers[i].runsZalvoTix == null) {
            servers[i] = servers[i].copy(runsZalvoTix = false); save()
        }
    }

    /**
     * The environment ssh needs to reach the Bitwarden agent, or null if it cannot.
     * Empty when no agent is chosen in the settings.
     */
    private fun agentEnv(): Map<String, String>? {
        // An empty map means go ahead with no extra environment. Only null tells callers to stop.
        if (settings.sshAgent != "bitwarden") return emptyMap()
        val sock = platform.launcher.bitwardenSocket()
        if (sock == null) { say("Open Bitwarden and turn on its SSH agent.", true); return null }
        return mapOf("SSH_AUTH_SOCK" to sock)
    }

    private fun report(r: LaunchResult) { if (!r.ok) say(r.message, true) }

    fun setLogin(s: Server, user: String) {
        val i = servers.indexOfFirst { it.id == s.id }
        if (i < 0) return
        servers[i] = servers[i].copy(sshUser = user)
        save()
    }

    /**
     * Connect the way the user chose: in an app terminal tab on a wide screen, else in an external terminal.
     */
    fun ssh(s: Server) {
        if (wide && platform.terminals.available && settings.terminalIn != "window") {
            openTerminal(s)
        } else {
            sshExternal(s)
        }
    }

    fun sshExternal(s: Server) {
        keys.item(s)
        // While approval is pending this returns early. The lambda passed in is this same call.
        if (waitForVaultApproval { sshExternal(s) }) return
        val env = agentEnv() ?: return
        report(
            platform.launcher.terminal(
                s.name,
                keys.inject(s, Commands.ssh(sshReady(s))),
                settings.terminal,
                env,
            )
        )
    }

    internal fun rememberLoginKey(id: String, path: String?) {
        val i = servers.indexOfFirst { it.id == id }
        // An unchanged key path returns early to avoid a needless save.
        if (i < 0 || servers[i].foundKey == path) return
        servers[i] = servers[i].copy(foundKey = path); save()
    }

    /**
     * Connect inside the app, in a new terminal tab.
     * Falls back to an external terminal when no session can be opened.
     */
    fun openTerminal(s: Server) {
        keys.item(s)
        if (waitForVaultApproval { openTerminal(s) }) return
        val env = agentEnv() ?: return
        // Only open tabs are counted. With two tabs already open for "web", the new one is titled
        // "web 3", and a title can repeat after tabs are closed.
        val nth = terminalTabs.count { it.serverId == s.id } + 1
        val tab = TermTab(
            id = newId(), serverId = s.id,
            title = if (nth == 1) s.name else "${s.name} $nth",
        )
        val session = platform.terminals.open(
            tab.title, terminalSsh(s), env,
            onExit = { code ->
                tab.ended = true
                // Only a clean exit hands the tab on; a failed one stays as it is.
                if (code == 0) scope.launch { terminalSessionEnded(tab) }
            },
        )
        // The tab is added only after a session exists, so a failed open leaves no dead tab
        // behind.
        if (session == null) { sshExternal(s); return }

        tab.session = session
        terminalTabs.add(tab)
        setScreen(Screen.Home)
        select(s.id)
        activeTab = tab.id
    }

    /**
     * ssh command for the in-app terminal.
     * When a key is given, ssh is told to offer only that key.
     */
    internal fun terminalSsh(s: Server): List<String> {
        val server = LoginKeyFinder(this).pinned(s) ?: sshReady(s)
        val cmd = keys.inject(s, Commands.ssh(server))
        return when {
            // IdentitiesOnly is added only when a key is in use. It goes straight after "ssh" so
            // it comes before the other arguments. A command not starting with ssh is left as it
            // is.
            cmd.none { it.startsWith("IdentityFile=") } &&
                server.keyPath.isNullOrBlank() -> cmd
            else -> {
                if (cmd.firstOrNull() == "ssh") listOf("ssh", "-o", "IdentitiesOnly=yes") + cmd.drop(1)
                else cmd
            }
        }
    }

    /**
     * Close a terminal tab, and the session inside it.
     *
     * If it was the active tab, the previous tab of the same server becomes active, else its first tab, else none.
     */
    fun closeTab(id: String) {
        val i = terminalTabs.indexOfFirst { it.id == id }
        if (i < 0) return
        val tab = terminalTabs.removeAt(i)
        // A failure while closing is ignored, so the tab stays removed.
        runCatching { tab.session?.close() }
        if (activeTab != id) return
        val siblings = tabsFor(tab.serverId.ifEmpty { null })
        // Tabs are ordered by seq, so the active tab moves to the nearest earlier tab.
        val sibling = siblings.lastOrNull { it.seq < tab.seq }
            ?: siblings.firstOrNull()
        activeTab = sibling?.id
    }

    /**
     * One ssh run as the server's login, with a plain failure message in place of the result when signing in fails.
     */
    internal fun loginRun(s: Server, remote: String, stdin: String?, timeoutMs: Int): Pair<RunResult?, String?> {
        signInProblem(s)?.let { return null to it }
        val r = ssh.run(SshCall(SshTo.OfServer(s), SshWho.Login, remote, stdin, timeoutMs))
        // Only login and identity failures become messages. Any other outcome, including a
        // timeout, is handed back as the result.
        return when (Ssh.classify(r.exit, r.err, r.timedOut)) {
            SshOutcome.AUTH -> null to "The server didn't accept your SSH login."
            SshOutcome.HOSTKEY -> null to "The server's identity isn't known or has changed. Connect once with SSH to look at it."
            else -> r to null
        }
    }

    /** Ask before restarting. */
    fun askRestart(s: Server) { setQuickDialog(QuickDialog(QuickKind.RESTART, s.id)) }

    /** Ask before shutting down. */
    fun askShutdown(s: Server) { setQuickDialog(QuickDialog(QuickKind.SHUTDOWN, s.id)) }

    /** Dismiss the confirmation without doing anything. */
    fun cancelQuick() { setQuickDialog(null) }
}
