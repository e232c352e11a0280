package org.zalvotix.admin.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.provider.Helper
import org.zalvotix.admin.provider.RescueLogin
import org.zalvotix.admin.server.Encrypt

class Wizard(
    private val c: Controller
) {
    internal var diskPw: CharArray? = null
    private var rescueAt: SshTo.Address? = null
    private var rescuePw: CompletableDeferred<CharArray>? = null
    private var rescueSupplied: RescueLogin? = null

    companion object

    /** Holds the terminal session, so the output callback can type into it once it is open. */
    class TerminalSessionRef {
        var session: TerminalSession? = null
    }

    /**
     * Encrypts the server's disks from its rescue system or from a helper server, then hands
     * over to unlocking unless the options say to stop after the script.
     */
    private suspend fun encryptFlow(sv: Server, ip: String, k: KeyChoice, opts: EncryptOpts?) {
        if (c.ssh.ready() != SignIn.OK) {
            failEnc("Open Bitwarden and turn on its SSH agent."); return
        }
        val prefix = Encrypt.hostnameFor(serverName)

        // Checked before anything on the server is touched, so failing here changes nothing.
        if (saveDiskPassword && !c.secretsAvailable) {
            failEnc(
                "LibreVault is not ready, so the disk password could not be kept. Install or " +
                    "unlock it and start again, or choose not to keep the password. Nothing " +
                    "was changed."
            )
            return
        }

        enc(0)
        val (script, fetchProblem) = fetchScript()
        if (script == null) { failEnc(fetchProblem ?: ""); return }
        // With one key per server, the picked key's public half is written out for this server.
        val pub = k.file ?: if (p.device.perServerKeys) {
            val path = p.local.home() + "/.ssh/libreadmin-" + prefix + ".pub"
            p.local.writeText(path, k.line + " libreadmin\n")
            path
        } else null
        var target = SshTo.Address(ip, 22, "root", knownRescue)
        val who = SshWho.Key(k.line, pub)
        val provider = host
        var done = false
        var helper: Helper? = null
        try {
        enc(1)
        // Unless the rescue system is already up, the old pinned host key is dropped, since a
        // fresh rescue boot may present a different one.
        if (opts == null || !opts.rescueReady) {
            p.local.delete(knownRescue)
        }

        if (provider.encryptsFromHelper) {
            helper = try {
                withContext(p.io) { startHelper(provider, c, k) }
            } catch (e: Exception) {
                // Keeps the text after the first ": ", so "HTTP 422: quota" becomes " (quota)";
                // with no separator or a blank rest there is no detail.
                val detail = e.message?.substringAfter(": ", "")
                    ?.takeIf { !it.isBlank() }
                    ?.let { " ($it)" }
                failEnc(
                    provider.name + " would not start the helper server" + (detail ?: "") +
                        ". Nothing was erased."
                )
                return
            }
            c.expectOffline(sv.id)
            val helperIp = helper.ip
            // The helper is reached with the same known-hosts file as the rescue system.
            target = SshTo.Address(helperIp, 22, "root", knownRescue)
            if (!waitPort(helperIp, 22, true)) {
                failEnc("The helper server did not come up in time. It is deleted again; start again.")
                return
            }
            encMessage = ""
        } else if (opts != null && opts.rescueReady) {
            rescueSupplied = null
            target = rescueAt ?: target
        } else {
            val (at, problem) = rescueOn(sv, ip, k)
            if (problem != null) { failEnc(problem); return }
            target = at ?: target
        }

        enc(2)
        val probe = withContext(p.io) { probeRescue(target, who) }
        // Failing here is only right when there is no password route: the provider does not email
        // one and no rescue login was supplied.
        if (!probe.out.contains("LIBREADMIN_OK") && !provider.emailsRescuePassword
            && rescueSupplied == null) {
            failEnc("The rescue system did not accept your SSH key. Start again, and check the " +
                "key you picked is the one in your agent."); return
        }

        // Without key access, log in with the supplied rescue login or the typed password.
        if (!probe.out.contains("LIBREADMIN_OK")) {
            val supplied = rescueSupplied?.password
            val password = if (supplied != null) {
                // A supplied rescue login is used once, then cleared.
                rescueSupplied = null
                supplied
            } else {
                val pinned = p.local.readText(knownRescue) ?: ""
                // A fingerprint is shown only when a host key is already pinned in knownRescue.
                val fp = if (pinned.isBlank()) null else withContext(p.io) { fingerprintOf(pinned) }
                if (fp != null) {
                    encMessage = "The rescue system's fingerprint is $fp. Type its emailed password only " +
                        "if you expect this server."
                }
                wantsRescuePassword = true
                encPhase = Phase.NEEDS_INPUT
                // rescuePw must already be set; the flow suspends here until it is completed with
                // the typed password.
                val typed = rescuePw!!.await()
                encPhase = Phase.RUNNING
                typed
            }
            val accepted = putKeyWithPassword(sv, target, k, password)
            if (accepted == null) {
                failEnc("The built-in terminal could not start."); return
            }
            if (!accepted) {
                failEnc(
                    if (supplied != null) {
                        "The rescue login ${provider.name} showed was not accepted. Start again."
                    } else {
                        "The rescue password was not accepted. Look in the email ${provider.name} " +
                            "sent for the newest one, then start again."
                    }
                )
                return
            }
        }

        provider.rescueProbe?.let { check ->
            val look = withContext(p.io) { runOn(target, who, check) }
            val problem = provider.rescueProblem(look.out) ?: return@let
            // A failure to close the rescue system must not replace the problem the probe found.
            runCatching { withContext(p.io) { closeRescue(provider) } }
            failEnc(problem)
            return
        }

        // Refuse to erase disks that already look encrypted, unless told to.
        if (helper == null && (opts == null || !opts.eraseAnyway)) {
            val look = withContext(p.io) { countEncrypted(target, who) }
            // The first line of output is read as a count, so "2\n" gives 2; empty or non-numeric
            // output counts as 0 and does not block erasing.
            val encrypted = look.out.trim().lineSequence().firstOrNull()?.trim()?.toIntOrNull() ?: 0
            if (encrypted > 0) {
                failEnc("The disks already look encrypted, so nothing was erased. If an earlier " +
                    "set-up was interrupted, open the server's page and unlock it.")
                return
            }
        }

        val copy = withContext(p.io) { copyScript(target, who, script, k) }
        if (copy.exit == 0) {
            withContext(p.io) { prepareScript(target, who) }
        } else {
            failEnc("Couldn't copy the script to the rescue system."); return
        }

        enc(3)
        val diskPassword = diskPw
        if (diskPassword == null) {
            failEnc("The disk password is gone. Start again."); return
        }
        val output = StringBuilder()
        var seen = 0
        var answered = 0
        // Running from a helper counts as a confirmed rescue system.
        val confirmed = helper != null || (opts != null && opts.rescueConfirmed)
        val args = Encrypt.scriptArgs(
            prefix,
            rescueConfirmed = confirmed,
            disk = opts?.disk,
            secondDisk = opts?.secondDisk,
            net = opts?.net,
            mirror = opts != null && opts.mirror
        ).joinToString(" ")
        var stuck = false
        val title = "Encrypting $serverName"
        val exit = runDriven(sv, title, SshCall(target, who, args, tty = true)) { out, ref ->
            // Answer each new passphrase prompt with the disk password, at most six times.
            output.append(out)
            // Only output after the last answered prompt is checked, so a prompt already answered
            // is not matched and answered again.
            if (Encrypt.asksPassphrase(output.substring(seen))) {
                if (answered >= 6) {
                    // A seventh prompt gets no answer; stuck is only acted on after runDriven
                    // returns.
                    stuck = true
                } else {
                    answered++
                    seen = output.length
                    ref.session?.typeLine(diskPassword)
                }
            }
        }

        if (exit == null) {
            failEnc("The built-in terminal could not start."); return
        }
        if (stuck) {
            failEnc("The script kept asking for the password, so it was stopped. The disk may be " +
                "half set up; start again."); return
        }
        if (exit != 0) {
            failEnc(Encrypt.exitWords(exit)); return
        }
        if (saveDiskPassword) {
            // Kept only if LibreVault saved it and reads the same value back.
            val kept = runCatching {
                val saved = c.secrets.save(SecretKind.DISK_PASSWORD, sv.id, String(diskPassword))
                // The revision is bumped after every save attempt, whether or not it succeeded.
                c.secretsRev = c.secretsRev + 1
                saved && c.secrets.get(SecretKind.DISK_PASSWORD, sv.id) == String(diskPassword)
            }.getOrDefault(false)
            if (!kept) {
                diskPasswordNotSaved = true
                c.say("The disk password could NOT be kept by LibreVault. Write it down now: " +
                    "without it the disk cannot be opened.", true)
            }
        }

        val fromFile = withContext(p.io) { readSummaryFile(target, who) }
        // The summary file is preferred; the terminal output is only a fallback.
        var parsed = Encrypt.parseSummary(fromFile.out)
            ?: Encrypt.parseSummary(output.toString())
        if (parsed == null) {
            failEnc("The script finished, but its summary could not be read. The server is " +
                "encrypted; look at the terminal.")
            return
        }
        if (helper != null) {
            // The script ran on the helper, so the server's own ip goes into the summary.
            parsed = parsed.copy(ip)
        }
        summary = parsed
        enc(4)
        writeShortcuts(sv, parsed, k, pub)
        if (opts == null || !opts.stopAfterScript) {
            if (!backToDiskAndUnlock(sv, parsed, diskPassword, helper, true) { done = true }) {
                return
            }
        } else {
            summary = parsed
            encPhase = Phase.DONE
            encMessage = "The disk is encrypted."
        }
        } finally {
            wipeSecrets()
            // A helper server not handed over to unlocking is removed, even on cancellation.
            val started = helper
            // done turns true only through the callback passed to backToDiskAndUnlock, so on every
            // earlier return or exception the helper still belongs here and is removed.
            if (started != null && !done) {
                withContext(NonCancellable) { cleanupHelper(c, provider, started) }
            }
        }
    }
}
