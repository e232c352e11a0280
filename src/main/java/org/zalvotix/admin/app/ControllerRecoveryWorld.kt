package org.zalvotix.admin.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshUpload
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.provider.RescueLogin
import org.zalvotix.admin.unlock.UnlockPhase

/**
 * Recovery wired to [Controller]: secrets come from the vault ([Controller.secrets]), the rescue system is
 * driven through [Controller.ssh], and rescue mode is switched through the server's hosting provider.
 */
class ControllerRecoveryWorld(
    private val c: Controller,
    private val s: Server,
    private val waitMs: Long = 12 * 60_000L,
    private val pollMs: Long = 4_000,
) : RecoveryWorld {

    /**
     * Rescue address, set by inRescue, startRescue or rescueUp. Every later rescue step returns
     * early without it.
     */
    private var at: SshTo.Address? = null
    /**
     * Set only by deviceKey. Until deviceKey has run, keyLogin, run and upload fail at once.
     */
    private var who: SshWho? = null

    override val serverName get() = s.name

    /** Display name of the hosting company that runs this server. */
    override val company: String
        get() = hub?.let { c.providers.displayName(it.id) } ?: "your hosting company"

    private val hub get() = c.hostOf(s)
    private val provider get() = hub?.provider
    private val remoteId get() = s.provider.serviceName
    private val known get() = c.p.local.runtimeDir() + "/recover_rescue_known_hosts"

    override val viaApi
        get() = provider?.let {
            // Needs rescue support, a provider that does not encrypt from its helper, a linked
            // remote id and a connected host.
            it.hasRescue && !it.encryptsFromHelper && remoteId != null && hub?.connected == true
        } ?: false

    /**
     * Without a provider, a mailed password is assumed.
     */
    override val emailsPassword get() = provider?.emailsRescuePassword ?: true

    override val panelWords
        get() = "Start rescue mode for ${s.name} in $company's panel (Rescue or Recovery, " +
            "then restart the server). Choose the option that logs in with a password, " +
            "then press Continue."

    override val knownEncrypted get() = s.unlock != null
    override val sshUser get() = s.sshUser
    override val script get() = c.p.local.resource("libreadmin-recover.sh")
    override val rescueProbe get() = provider?.rescueProbe
    override fun rescueProblem(out: String) = provider?.rescueProblem(out)

    private fun ip() = s.host

    override fun deviceKey(): DeviceKey = when {
        // A per-server key is used only when the device keeps such keys and this server has a key
        // record.
        c.p.device.perServerKeys && (s.keyFp != null || s.unlockKeyFp != null || c.keys.exists(s)) -> when {
            !c.secretsAvailable -> DeviceKey.Unreadable(LibreVaultNeeded.line(c.secrets.status))
            else -> {
                val key = c.keys.item(s)
                if (key == null) DeviceKey.Unreadable(
                    "LibreVault answered, but this server's key could not be read from it.")
                else {
                    // Later logins to the rescue system use this same key
                    who = SshWho.Pem(key.secret)
                    DeviceKey.Ok(key.publicKey.trim().lines().first())
                }
            }
        }
        else -> {
            // Otherwise use the first key the device's SSH offers
            val okey = c.ssh.offeredKeys().firstOrNull()
            if (okey == null) DeviceKey.None
            else {
                who = SshWho.Key(okey.line, okey.file)
                DeviceKey.Ok(okey.line.trim().lines().first())
            }
        }
    }

    override fun diskPassword(): DiskPw = when {
        !c.secretsAvailable ->
            DiskPw.Locked(LibreVaultNeeded.line(c.secrets.status))
        else ->
            (runCatching { c.secrets.get(SecretKind.DISK_PASSWORD, s.id) }.getOrNull()?.let { DiskPw.Found(it) }
                ?: if (c.secrets.isAbsent(SecretKind.DISK_PASSWORD, s.id)) DiskPw.Absent
                else DiskPw.Locked(LibreVaultNeeded.line(c.secrets.status)))
    }

    override fun rootPassword() = runCatching { c.secrets.get(SecretKind.ROOT_PASSWORD, s.id) }.getOrNull()

    override fun keepRootPassword(pw: String) =
        c.secretsAvailable && runCatching {
            val saved = c.secrets.save(SecretKind.ROOT_PASSWORD, s.id, pw)
            // Read it back to confirm the vault really kept the password
            saved && c.secrets.get(SecretKind.ROOT_PASSWORD, s.id) == pw
        }.getOrDefault(false).also { if (it) c.secretsRev++ }

    override fun restoreRootPassword(old: String?) {
        // Failures are ignored, yet secretsRev moves in every case.
        runCatching {
            if (old != null) c.secrets.save(SecretKind.ROOT_PASSWORD, s.id, old)
            else c.secrets.remove(SecretKind.ROOT_PASSWORD, s.id)
        }
        c.secretsRev++
    }

    override fun newPassword() = c.keyHealth.newPassword()

    /** One TCP probe with a 2.5 s timeout. */
    private suspend fun portOpen(host: String, port: Int) =
        withContext(c.p.io) { c.p.net.tcpOpen(host, port, 2_500) }

    /**
     * Probes up to maxMs / pollMs + 1 times, and each probe can add up to 2.5 s of its own. With
     * the defaults (12 min, 4 s) that is up to 181 probes. If pollMs is 0, waited still grows by
     * 1, so the loop ends.
     */
    private suspend fun waitPort(host: String, port: Int, open: Boolean, maxMs: Long): Boolean {
        var waited = 0L
        while (waited <= maxMs) {
            if (portOpen(host, port) == open) return true
            delay(pollMs)
            waited += pollMs.coerceAtLeast(1)
        }
        return false
    }

    override suspend fun inRescue(): Boolean {
        val id = remoteId ?: return false
        val p = provider ?: return false
        // If the provider cannot be asked, the server is not taken to be in rescue
        val mine = try { withContext(c.p.io) { p.servers() } }
                   catch (_: Exception) { return false }
            .firstOrNull { it.id == id }
            // Not ours or not in rescue
            ?: return false
        if (!mine.inRescue) return false
        at = SshTo.Address(ip(), 22, "root", known)
        // keyLogin needs a login from deviceKey, so this is false if deviceKey has not run.
        return portOpen(ip(), 22) && keyLogin()
    }

    override suspend fun startRescue(): String? {
        val id = remoteId ?: return "This server is not linked to a hosting company."
        val p = provider ?: return "This server is not linked to a hosting company."
        val pub = (who as? SshWho.Key)?.pub ?: c.keys.publicLine(s)
        // This known_hosts file holds only rescue-system host keys. Clearing it before each start
        // keeps a new rescue system's key from being checked against an old one.
        c.p.local.delete(known)
        try {
            withContext(c.p.io) {
                p.rescue(id, true, pub)
                p.restart(id)
            }
        } catch (e: Exception) {
            // The provider's own message is shown only when it is non-blank and the provider pays
            // on its own site.
            val why = e.message?.takeIf { it.isNotBlank() && p.paysOnTheirSite }
                ?.let { ": $it" }.orEmpty()
            return "$company would not switch the server to its rescue system$why. " +
                "If rescue mode was armed, use Switch rescue mode off."
        }
        // A handed password that was never collected is wiped here, otherwise it would stay behind in memory
        handed?.password?.fill('\u0000')
        handed = p.rescueLogin(id)
        at = handed?.let { SshTo.Address(it.ip, it.port, it.user, known) }
            ?: SshTo.Address(ip(), 22, "root", known)
        // The restart into rescue will take the server off the network.
        c.expectOffline(s.id)
        return null
    }

    override suspend fun rescueUp(): Boolean {
        val a = at ?: SshTo.Address(ip(), 22, "root", known).also { at = it }
        // Wait for the ssh we connected to to go away before we start watching for the one that answers,
        // otherwise `waitPort` can succeed against the normal system and call it the rescue shell
        if (a.host == ip() && a.port == 22) {
            if (portOpen(a.host, a.port)) {
                // The wait for the old ssh to stop is capped at 2 minutes with the default waitMs,
                // and its result is ignored.
                waitPort(a.host, a.port, false, minOf(2 * 60_000L, waitMs))
            }
        }
        return waitPort(a.host, a.port, true, waitMs)
    }

    override suspend fun keyLogin(): Boolean {
        val a = at ?: return false
        val w = who ?: return false
        return withContext(c.p.io) {
            c.ssh.run(SshCall(a, w, "echo LIBREADMIN_OK", timeoutMs = 25_000))
        }.out.contains("LIBREADMIN_OK")
    }

    /** Login the provider handed out for its rescue system, if any. */
    private var handed: RescueLogin? = null

    /** Hand over and clear, so the password is given out only once. */
    override fun handedPassword(): CharArray? {
        val pw = handed?.password ?: return null
        // Clearing the field means a later startRescue cannot wipe an array that has already been
        // given out; the caller owns it from here on and should wipe it.
        handed = null
        return pw
    }

    override suspend fun passwordLogin(pw: CharArray): Boolean? {
        val a = at ?: return null
        // Without any public key there is nothing to install, so the password is wiped and null
        // returned.
        val pub = (who as? SshWho.Key)?.pub ?: c.keys.publicLine(s)
                  ?: run { pw?.fill('\u0000'); return null }
        val install = "mkdir -p ~/.ssh && chmod 700 ~/.ssh && " +
            "printf '%s\\n' '${pub}' >> ~/.ssh/authorized_keys && echo LIBREADMIN_KEY_OK"

        // The session's output is collected here and its exit code completes `finished`
        val out = StringBuilder()
        val finished = CompletableDeferred<Int>()
        val session = withContext(c.p.io) {
            c.ssh.openDriven("Rescue login", SshCall(a, SshWho.Password(pw), install, pty = true),
                { out.append(it) }, { finished.complete(it) })
        }
        // A null session means nothing ran. Null here, unlike false, tells the caller no login was
        // tried.
        if (session == null) { pw?.fill('\u0000'); return null }
        finished.await()
        // Wipe it as soon as the install has finished
        pw?.fill('\u0000')
        return out.contains("LIBREADMIN_KEY_OK")
    }

    override suspend fun run(command: String, stdin: String?, timeoutMs: Int): RunResult {
        val t = at ?: return RunResult(255, "", "no rescue address")
        // With no login this gives exit 255 "no key", and the line is still logged.
        val r = withContext(c.p.io) {
            c.ssh.run(SshCall(t, who ?: return@withContext RunResult(255, "", "no key"),
                command, stdin, timeoutMs = timeoutMs))
        }
        c.p.log("recover ${s.name}: ran a rescue command (exit ${r.exit})")
        return r
    }

    override suspend fun upload(text: String): Boolean {
        val a = at ?: return false
        val body = text ?: return false
        return withContext(c.p.io) {
            // A missing login counts as a failed upload through the non-zero exit.
            val w = who ?: return@withContext RunResult(255, "", "")
            c.ssh.upload(SshCall(a, w, "", timeoutMs = 60_000),
                listOf(SshUpload("libreadmin-recover.sh", body)))
        }.exit == 0
    }

    override suspend fun rescueOff(): String? {
        val p = provider
        val id = remoteId
        // The restart will take the server down. It is marked as expected offline before the
        // provider is asked.
        c.expectOffline(s.id)
        if (viaApi && p != null && id != null) {
            try {
                withContext(c.p.io) {
                    p.rescue(id, false)
                    p.restart(id)
                }
            } catch (_: Exception) {
                // The offline expectation set above must not outlive the refusal
                c.forgetExpectedOffline(s.id)
                return "$company would not switch rescue mode off. Do it in " +
                    "$company's panel, then restart the server."
            }
            // The next rescue system will present a new host key.
            c.p.local.delete(known)
            return null
        }
        // Without the provider's API, reboot from inside the rescue system
        withContext(c.p.io) {
            // The reboot is delayed 2 s and detached so the command can return before the rescue
            // system goes down. Its result is not checked.
            run("nohup sh -c 'sleep 2; reboot' >/dev/null 2>&1 &", null, 20_000)
        }
        return null
    }

    override suspend fun unlockDisk(pw: String): UnlockResult {
        var srv = c.servers.firstOrNull { it.id == s.id } ?: return UnlockResult.FAILED
        // A server may have no unlock entry yet. A default one, port 2222 as root, is stored
        // before the unlock target is worked out.
        if (srv.unlock == null) {
            srv = srv.copy(unlock = Unlock(host = srv.host, port = 2222, user = "root"))
            val i = c.servers.indexOfFirst { it.id == srv.id }
            if (i >= 0) { c.servers[i] = srv; c.save() }
        }
        // Wait for the unlock port to answer before opening the unlock panel
        val target = Commands.unlockTarget(srv, c.hosts) ?: return UnlockResult.FAILED
        if (!waitPort(target.first, target.second, true, waitMs)) return UnlockResult.FAILED
        c.openUnlock(srv)

        // Without a password there is nothing to submit
        val phrase = pw?.toCharArray() ?: return UnlockResult.FAILED
        c.submitUnlockChars(srv, phrase)

        var waited = 0L
        // Checks the panel every 500 ms for about 4 minutes (up to 481 checks), then gives up as
        // FAILED.
        while (waited <= 240_000) {
            val panel = c.unlockPanel?.takeIf { it.serverId == s.id }
            when {
                // With no panel for this server, its reachability is the answer
                panel == null ->
                    return if (c.reach[s.id] == Reach.ONLINE) UnlockResult.OK else UnlockResult.FAILED
                panel.phase == UnlockPhase.ONLINE -> return UnlockResult.OK
                panel.phase == UnlockPhase.WRONG -> return UnlockResult.WRONG
                panel.phase == UnlockPhase.FAILED ||
                panel.phase == UnlockPhase.CHANGED_KEY ||
                panel.phase == UnlockPhase.NEW_KEY -> return UnlockResult.FAILED
            }
            delay(500)
            waited += 500
        }
        return UnlockResult.FAILED
    }

    override suspend fun sshBack(): Boolean {
        val srv = c.servers.firstOrNull { it.id == s.id } ?: s
        val target = Commands.sshTarget(srv, c.hosts) ?: return false
        return waitPort(target.first, target.second, true, waitMs)
    }

    override suspend fun sshLogin(): Boolean {
        val srv = c.servers.firstOrNull { it.id == s.id } ?: s
        c.tryAgain(srv)
        val ok = withContext(c.p.io) {
            c.ssh.run(SshCall(SshTo.OfServer(srv), SshWho.Login, "echo LIBREADMIN_OK", null,
                timeoutMs = 25_000)).out.contains("LIBREADMIN_OK")
        }
        // Close the offline expectation that the rescue steps opened
        c.forgetExpectedOffline(s.id)
        return ok
    }

    override suspend fun webAnswers(): Boolean {
        val start = (c.servers.firstOrNull { it.id == s.id } ?: s).webUrl ?: return false
        // Any answer below 500, redirects and sign-in pages included, counts as the WebUI answering
        return withContext(c.p.io) {
            runCatching { c.p.http.get(start, true, 8_000).code in 200..499 }.getOrDefault(false)
        }
    }

    override suspend fun resetWebui(): String? {
        val srv = c.servers.firstOrNull { it.id == s.id } ?: s
        c.tools.resetLogin(srv)
        val logins = c.tools.logins[srv.id]
        // Null means the sign-in was made. Otherwise the tools' message, or a fixed line when it
        // is blank.
        return if (logins?.phase == LoginPhase.MADE) null
            else logins?.message?.takeIf { it.isNotBlank() }
                ?: "The WebUI sign-in could not be made. " +
                   "Try Reset from the server's Control panel page."
    }

    override fun log(text: String) = c.p.log(text)
}
