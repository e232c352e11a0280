package org.zalvotix.admin.app

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.server.EncryptSummary

class Wizard(internal val c: Controller) {

    /**
     * Scans the server's host keys at [port] and pins them when they match the lines the script
     * printed. Returns why nothing was trusted, or null once the keys are pinned.
     */
    internal suspend fun pin(ip: String, port: Int, printed: List<String>, at: SshAt): String? {
        val known = c.ssh.knownHostsPath(at)
        // The scan runs on the IO dispatcher to keep the caller's context free.
        val out = withContext(p.io) { scan(ip, port) }
        val scanned = keyLinesOf(out)
        // An empty scan gets its own message, so it is never reported as a key mismatch.
        if (scanned.isEmpty()) return "Couldn't read the server's identity at port $port."
        val matched = Encrypt.matchKeys(scanned, printed) { l -> Encrypt.parseFingerprint(c.ssh.fingerprints(l)) }
        return when (matched.check) {
            Encrypt.KeyCheck.NO_MATCH ->
                "The server's identity at port $port did not match anything the script printed, so it was not trusted."
            Encrypt.KeyCheck.MISMATCH ->
                "Stop: the server at port $port shows a different identity than the one the script printed. Someone else may be answering. Nothing was trusted, and no password was sent there."
            Encrypt.KeyCheck.PINNED -> {
                try {
                    p.local.appendPrivate(known, matched.lines.joinToString("\n") + "\n")
                } catch (_: Throwable) { /* best effort */ }
                null
            }
        }
    }

    // Keep only the non-empty, non-comment lines of the scan output.
    private fun keyLinesOf(out: String): List<String> =
        out.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }

    /** Write the per-server SSH shortcut + record it on the server, so `ssh <alias>` works. */
    private fun writeShortcuts(s: Server, sum: EncryptSummary, via: KeyChoice, idFile: String?) {
        val base = p.local.home()
        if (p.device.hasSshConfig && idFile != null) {
            p.local.writeText(
                SshFile.path(base, s.id),
                SshFile.render(s.name, s.id, SshFile.blocks(Encrypt.configEntry(sum, idFile))),
            )
            includeMissing = !Encrypt.hasInclude(p.sshConfig.main())
        } else {
            includeMissing = false
        }
        val i = c.servers.indexOfFirst { it.id == s.id }
        // If the server was removed in the meantime, the shortcut file stays written but nothing
        // is recorded or saved.
        if (i < 0) return
        // The alias resolves only when the device has an SSH config and its main file already
        // includes config.d.
        val needsInclude = p.device.hasSshConfig && !includeMissing
        // With a written shortcut, the server gets its alias and, if unlock is on, the "-unlock" companion.
        val labels0 = if (p.device.hasSshConfig && idFile != null) {
            listOfNotNull(
                SshName(sum.alias),
                if (sum.unlockEnabled) SshName("${sum.alias}-unlock", role = "unlock") else null,
            )
        } else c.servers[i].sshNames
        val updated = c.servers[i].copy(
            ip = sum.ip,
            sshUser = sum.sshUser,
            sshPort = sum.sshPort,
            identityRef = null,
            sshHost = if (needsInclude) sum.alias else null,
            sshNames = labels0,
            unlock = when {
                !sum.unlockEnabled -> null
                // With the Include in place, unlock goes through the "-unlock" alias. Otherwise it
                // keeps the raw IP, port and user.
                needsInclude -> Unlock(unlockHost = "${sum.alias}-unlock")
                else -> Unlock(unlockIp = sum.ip, unlockPort = sum.unlockPort, unlockUser = sum.unlockUser)
            },
        )
        c.servers[i] = updated
        c.save()
        c.loadHosts()
    }

    fun addInclude() {
        try {
            // The Include goes at the very top because in ssh_config an Include placed after a
            // Host block would only apply inside that block.
            p.local.prependLine("${p.local.home()}/.ssh/config", "Include config.d/*")
            includeMissing = false
            // Give the server its shortname now, so `ssh <alias>` works.
            val s = server
            val sum = this.summary
            if (s != null && sum != null) {
                val i = c.servers.indexOfFirst { it.id == s.id }
                if (i >= 0) c.servers[i] = c.servers[i].copy(
                    sshHost = sum.alias,
                    // The unlock companion's alias, when unlock is on.
                    unlock = if (sum.unlockEnabled) Unlock(unlockHost = "${sum.alias}-unlock") else null,
                )
                c.save()
            }
            c.loadHosts()
            c.say("Added to your SSH config.")
        } catch (_: Exception) { c.say("Couldn't change your SSH config.", true) }
    }

    /**
     * This resets the phase and progress, so a previous run's state does not carry into a fresh
     * install.
     */
    fun continueToInstall() { step = WStep.INSTALL; installPhase = Phase.IDLE; installAt = 0 }

    /**
     * Skipping clears the checkpoint, so the wizard will not resume at the install step.
     */
    fun skipInstall() { clearCheckpoint(); step = WStep.DONE }

    fun installZalvoTix() {
        val s = server ?: return
        // A second tap while an install runs must not start a parallel job on the same server.
        if (installPhase == Phase.RUNNING) return
        // These checks run before the phase becomes RUNNING, so a refusal leaves the phase and
        // progress as they were.
        if (c.ssh.ready() != SignIn.OK) { installMessage = "Open Bitwarden and turn on its SSH agent."; return }
        if (!c.ssh.canDrive) { installMessage = "This needs the built-in terminal."; return }
        installPhase = Phase.RUNNING; installAt = 0; installMessage = ""
        val s2 = summary
        val cmd = s2?.installCommand
            ?: "curl -fsSL https://get.installer.example/install.sh | sudo bash"
        // As root, ensure curl and drop sudo; otherwise run the command as it is.
        val fetch = cmd.replace("| sudo bash", "| bash")
        val build = "command -v curl >/dev/null 2>&1 || { apt-get update && apt-get install -y curl; }; $fetch"
        // Only the root branch may run apt-get to install curl. Non-root sessions run the original
        // command, sudo included.
        val shell = "if [ \"\$(id -u)\" = 0 ]; then $build; else $cmd; fi"
        val out = StringBuilder()
        // The checkpoint is set before the job starts, so an interrupted install can be resumed at
        // this step.
        checkpoint(WStep.INSTALL)
        c.scope.launch {
            // On success, the last non-empty output line becomes the message. onFinish then moves
            // the wizard to DONE.
            runJob(s, shell, out,
                onStage = { t -> installAt = ordinalOf(t) },
                onDone = { ok, err ->
                    if (ok) { if (out.isNotEmpty()) installMessage = out.toString().trim().lines().last { it.isNotEmpty() } } else { installPhase = Phase.FAILED; installMessage = err ?: "The install didn't finish." }
                },
                onFinish = { installPhase = Phase.DONE; clearCheckpoint(); step = WStep.DONE; c.loadHosts() })
        }
    }

    /** Installs the backup server on this machine. */
    fun installBackupServer() {
        val s = server ?: return
        if (installPhase == Phase.RUNNING) return
        if (c.ssh.ready() != SignIn.OK) { installMessage = "Open Bitwarden and turn on its SSH agent."; return }
        if (!c.ssh.canDrive) { installMessage = "This needs the built-in terminal."; return }
        installPhase = Phase.RUNNING; installAt = 0; installMessage = ""
        val out = StringBuilder()
        // As root, make sure curl is there first.
        val shell = "if [ \"\$(id -u)\" = 0 ]; then command -v curl >/dev/null 2>&1 || { apt-get update && apt-get install -y curl; }; curl -fsSL https://get.installer.example/backup-server | bash; else curl -fsSL https://get.installer.example/backup-server | bash; fi"
        c.scope.launch {
            // Progress only reaches 1, on WORKING or success. onFinish keeps a FAILED phase
            // instead of marking it DONE.
            runJob(s, shell, out,
                onStage = { t -> installAt = if (t == LogPayload.WORKING) 1 else installAt },
                onDone = { ok, err ->
                    if (ok) { installAt = 1 }
                    else { installPhase = Phase.FAILED; installMessage = err ?: "The backup install didn't finish." }
                },
                onFinish = { if (installPhase != Phase.FAILED) installPhase = Phase.DONE })
        }
    }

    fun finish() {
        val s = server
        // Drop typed secrets before leaving the wizard.
        wipeSecrets()
        // Keep the resume checkpoint if a phase failed.
        if (encPhase != Phase.FAILED && installPhase != Phase.FAILED) clearCheckpoint()
        c.screen = Screen.Home
        s?.let { c.select(it.id) }
    }

    companion object

    class TerminalSessionRef {
        var session: TerminalSession? = null
    }
}
