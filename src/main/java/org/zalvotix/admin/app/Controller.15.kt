package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.ReadOnlyKey
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.status.SshOutcome
import org.zalvotix.admin.status.StatusParser

class Controller(private val platform: Platform) {

    private val servers = mutableStateListOf<Server>()
    private val reach = mutableStateMapOf<String, Reach>()
    private val ssh = SshAccess(platform)
    private val appsGaveUp = mutableStateMapOf<String, Boolean>()
    private val status = mutableStateMapOf<String, ServerStatus>()
    private val sshMode = mutableStateMapOf<String, SshMode>()
    private val sshNote = mutableStateMapOf<String, String>()
    private val keyWaitsVault = mutableStateMapOf<String, Boolean>()
    private val keyBusy = mutableStateMapOf<String, Boolean>()
    private val gates = HashMap<String, PollGate>()
    private val lastFull = HashMap<String, Long>()
    private val sshErrorLogged = HashMap<String, String>()
    internal val sshPausedUntil = HashMap<String, Long>()
    private val backIn = GetBackInHub()

    internal fun deviceIdentity(s: Server): SshWho? {
        if (!enroll.offersOwnKey(s)) return null
        val who = enroll.deviceWhoPublic()
        return if (who != null && who !== SshWho.Login) who else null
    }

    private fun logSshError(server: Server, outcome: SshOutcome, result: RunResult) {
        // Uses the last non-blank stderr line and falls back to "timed out" or "no words"; the
        // text is cut to 240 characters.
        val what = result.err.trim().lines().lastOrNull { it.isNotBlank() }
            ?: if (result.timedOut) "timed out" else "no words"
        val line = "$outcome exit=${result.exit} ${what.take(240)}"
        // Only logs when the line differs from the last one logged for this server, so a repeating
        // failure writes one line until it changes.
        if (sshErrorLogged[server.id] == line) return
        sshErrorLogged[server.id] = line
        platform.log("check ${server.name} ssh failed: $line")
    }

    fun dropZalvoTixMark(id: String) {
        val i = servers.indexOfFirst { it.id == id }
        if (i < 0 || servers[i].runsZalvoTix != true) return
        // Servers whose madeHere contains "install" keep the mark.
        if ("install" in servers[i].madeHere) return
        servers[i] = servers[i].copy(runsZalvoTix = false)
        save()
    }

    fun upsertApps(s: Server, apps0: List<String>) {
        var apps = apps0
        val i = servers.indexOfFirst { it.id == s.id }
        val backup = Product.BACKUP.id
        // Keep the backup app listed while the server may still act as a backup server.
        if (i >= 0 && backup in (servers[i].apps ?: emptyList()) && backup !in apps0) {
            val capabilities = caps.of(s)
            if (capabilities == null || capabilities.backupServer) apps = apps0 + backup
        }
        // Cleared on every upsert, even when the app list is unchanged.
        appsGaveUp.remove(s.id)
        if (i >= 0 && servers[i].apps != apps) {
            servers[i] = servers[i].copy(
                runsZalvoTix = if ("zalvotix" in apps) true else servers[i].runsZalvoTix,
                apps = apps,
            )
            save()
        }
    }

    fun attention(id: String): List<String> {
        // Only online servers report attention items.
        if (reach[id] != Reach.ONLINE) return emptyList()
        val items = mutableListOf<String>()
        val host = health.attention(id)
        val hasDisk = host.any { it.startsWith("Disk") }
        status[id]?.let { st ->
            st.attention().forEach { if (!(hasDisk && Regex("^Disk \\d+% full$").matches(it))) items += it }
        }
        // More than three host items collapse into one count line, e.g. five items become "5
        // things may need your attention".
        if (host.size > 3) items += "${host.size} things may need your attention"
        else items += host
        when (sshMode[id]) {
            SshMode.KEY_LOCKED -> {
                // No prompt while the key is waiting for the vault.
                if (keyWaitsVault[id] != true) items += "Unlock your SSH key"
            }
            SshMode.NEEDS_FIRST_KEY, SshMode.NEEDS_NEW_KEY -> {
                val server = servers.firstOrNull { it.id == id }
                if (server == null || !backIn.awaitingFirstKey(server)) {
                    items += sshNote[id] ?: "Status checks are paused"
                }
            }
            SshMode.UNREACHABLE -> if (sshNoteIsReach(id)) items += sshNote[id] ?: ""
            else -> Unit
        }
        return items
    }

    suspend fun <T> deliberately(servers: Array<Server>, block: suspend () -> T): T {
        servers.forEach { ssh.deliberateBegin(it) }
        // deliberateEnd runs for every server even when block throws.
        return try { block() } finally { servers.forEach { ssh.deliberateEnd(it) } }
    }

    fun tryAgain(server: Server) {
        // Pause, mode and note are cleared before checkOne so the check is not skipped as paused.
        gates[server.id]?.reset()
        sshPausedUntil.remove(server.id)
        ssh.loginRetry(server)
        sshMode.remove(server.id)
        sshNote.remove(server.id)
        checkOne(server)
    }

    fun useReadOnlyKey(server: Server) = keyJob(server) {
        val problem = useReadOnlyKeyNow(server)
        if (problem != null) platform.log(problem)
    }

    suspend fun useReadOnlyKeyNow(server: Server): String? {
        val problem = withContext(platform.io) { installReadOnly(server) }
        if (problem != null) return problem
        setReadOnly(server, true)
        return null
    }

    fun stopReadOnlyKey(server: Server) = keyJob(server) {
        val problem = withContext(platform.io) { runOverLogin(server, ReadOnlyKey.removeScript(server.sshUser)) }
        if (problem != null) { platform.log(problem); return@keyJob }
        setReadOnly(server, false)
        sshMode.remove(server.id)
        sshNote.remove(server.id)
        // Prefers the stored server so the retry sees the readOnly flag just cleared.
        ssh.loginRetry(servers.firstOrNull { it.id == server.id } ?: server)
    }

    private fun keyJob(server: Server, block: suspend () -> Unit) {
        // Allows one key job per server at a time; a second request while busy is dropped, and the
        // flag is cleared in finally even on failure.
        if (keyBusy[server.id] == true) return
        keyBusy[server.id] = true
        scope.launch {
            try { block() } finally {
                keyBusy[server.id] = false
            }
        }
    }

    private suspend fun setReadOnly(server: Server, on: Boolean) {
        val i = servers.indexOfFirst { it.id == server.id }
        if (i < 0) return
        servers[i] = servers[i].copy(readOnly = on)
        save()
        gates[server.id]?.reset()
        sshMode.remove(server.id); sshNote.remove(server.id)
        lastFull.remove(server.id)
        // servers[i] is re-read after the copy so the retry and the check use readOnly = on.
        withContext(platform.io) { ssh.loginRetry(servers[i]) }
        checkNow(servers[i], false)
    }

    internal fun signInProblem(server: Server): String? =
        when (ssh.signIn(server, false)) {
            SignIn.OK -> null
            SignIn.AGENT_OFF -> "Open Bitwarden and turn on its SSH agent."
            SignIn.KEY_LOCKED -> when {
                server.keyFp != null ->
                    "LibreVault hasn't given ${Brand.name} this server's key yet. Allow it there first."
                platform.device.canTerminal -> "Unlock your SSH key first."
                else -> "This phone can't read its SSH key."
            }
        }

    private fun runOverLogin(server: Server, script: String): String? {
        signInProblem(server)?.let { return it }
        val target = caps.rootTarget(server)
        val who = bank.who(target)
        var result = ssh.run(SshCall(SshTo.OfServer(target), who, "sh -s", script, 40_000))
        // Fall back to the everyday login when the first route didn't finish the script.
        if ((target !== server || who !is SshWho.Login) && "LIBREADMIN_OK" !in result.out) {
            result = ssh.run(SshCall(SshTo.OfServer(server), SshWho.Login, "sh -s", script, 40_000))
        }
        // Success is judged only by the LIBREADMIN_OK marker in stdout, never by the exit code.
        if ("LIBREADMIN_OK" in result.out) return null
        return when (Ssh.classify(result.exit, result.err, result.timedOut)) {
            SshOutcome.AUTH -> "The server didn't accept your SSH login."
            else -> "That didn't work: neither this device's root login nor the everyday login could set it up on ${server.name}."
        }
    }

    private fun installReadOnly(server: Server): String? {
        val key = ssh.readOnlyKey(true)
            ?: return "Couldn't make the read-only key."
        val script = try {
            ReadOnlyKey.installScript(key, platform.local.statusScript(), server.sshUser)
        } catch (e: IllegalArgumentException) { return "Couldn't make the read-only key." }
        runOverLogin(server, script)?.let { return it }

        val check = ssh.run(SshCall(SshTo.OfServer(server), SshWho.ReadOnly, "libreadmin-status", null, 25_000))
        // A failed check or unparsable output triggers the removal script; its own result is
        // ignored and the caller always gets the failure message.
        if (Ssh.classify(check.exit, check.err, check.timedOut) != SshOutcome.OK ||
            StatusParser.parse(check.out) == null) {
            runOverLogin(server, ReadOnlyKey.removeScript(server.sshUser))
            return "The server didn't accept the read-only key, so nothing was changed."
        }
        return null
    }

    private val scope = object : CoroutineScope {
        // SupervisorJob keeps one failed job from cancelling the others; Main keeps the state map
        // writes on the main thread.
        override val coroutineContext = SupervisorJob() + Dispatchers.Main
    }

}
