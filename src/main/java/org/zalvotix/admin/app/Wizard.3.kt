package org.zalvotix.admin.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.WizardResume
import org.zalvotix.admin.platform.KeepAlive
import org.zalvotix.admin.provider.RescueLogin

class Wizard(
    internal val controller: Controller,
    private var pollMs: Long,
    private var waitMs: Long,
) {

    companion object

    private var pickedUnclear = false

    /**
     * True when there is something on this server the user could lose by
     * rebuilding it.
     */
    fun inUse(): Boolean {
        val s = server ?: return false
        // A server bought in this setup never counts as in use.
        if (wasBought) return false
        val pickedUnclear = pickedUnclear
        if (pickedUnclear) return true
        return s.runsZalvoTix == true ||
            (controller.reach[s.id] == Reach.ONLINE &&
                controller.status[s.id] != null)
    }

    /** Whether the typed name is the server's name (case and surrounding spaces ignored). */
    fun nameMatches(typed: String): Boolean =
        !serverName.isNullOrBlank() && typed.trim().equals(serverName, ignoreCase = true)

    /** Start the rebuild. */
    fun reinstall() {
        val serviceName = remoteId ?: return
        val key = key ?: return
        // A second call while a rebuild is running does nothing.
        if (reinstallPhase == Phase.RUNNING) return
        reinstallPhase = Phase.RUNNING; reinstallMessage = "Starting"
        // Take host and hub now, so the run uses the values from when it was started.
        val installer = host
        val hub = hub
        checkpoint(WStep.REINSTALL)
        controller.scope.launch { reinstallRun(installer, hub, serviceName, key) }
    }

    // --- disk encryption ------------------------------------------------

    /** Move on to the encryption step with a fresh state. */
    fun continueToEncrypt() {
        step = WStep.ENCRYPT
        encPhase = Phase.IDLE
        encAt = 0
        encMessage = ""
    }

    private var encJob: Job? = null

    internal var diskPw: CharArray? = null
    private var rescuePw: kotlinx.coroutines.CompletableDeferred<CharArray>? =
        null
    private var rescueSupplied: RescueLogin? = null
    internal var hold: KeepAlive.Hold? = null

    /** Zero every secret held for the encryption and drop it. */
    internal fun wipeSecrets() {
        rescueSupplied?.password?.fill('\u0000'); rescueSupplied = null
        diskPw?.fill('\u0000'); diskPw = null
        val pending = rescuePw
        // getCompleted is only valid once the deferred has completed. The runCatching covers one
        // that was cancelled or failed, which has no value to zero.
        if (pending != null && pending.isCompleted) {
            runCatching { pending.getCompleted().fill('\u0000') }
        }
        rescuePw = null
    }

    /** Hand the rescue system password to the encryption run waiting for it. */
    fun submitRescuePassword(pw: CharArray) {
        val gate = rescuePw ?: return
        wantsRescuePassword = false
        gate.complete(pw)
    }

    fun cancelEncrypt() {
        // Cancel the run before wiping, so it stops before it can go on to use the secrets being
        // zeroed.
        encJob?.cancel()
        wipeSecrets()
        encPhase = Phase.IDLE; wantsRescuePassword = false
        encMessage = "Stopped."
    }

    /** Mark the encryption as failed and drop the secrets together. */
    internal fun failEnc(text: String) {
        encPhase = Phase.FAILED
        encMessage = text
        wipeSecrets()
        wantsRescuePassword = false
    }

    /**
     * Check the passwords and the server, then start encrypting its disk in
     * the background.
     */
    fun startEncrypt(password: String, again: String, opts: EncryptOpts? = null) {
        val sv = server ?: return
        // The address the host gave, else the one stored on the server.
        val ip = remote?.ip ?: sv.host.takeIf { it.isNotBlank() }
        if (ip == null) {
            encMessage = "${host.name} has not given this server an address yet."
            return
        }
        val cred = key ?: run {
            encMessage = "Pick the SSH key that will log in to the new server."
            return
        }
        if (password != again) {
            encMessage = "The two passwords are not the same."
            return
        }
        if (PasswordStrength.of(password) == PasswordStrength.Strength.TOO_SHORT) {
            encMessage = PasswordStrength.Strength.TOO_SHORT.words
            return
        }
        if (!controller.ssh.canDrive) {
            encMessage =
                "This needs the built-in terminal, which isn't available on this computer."
            return
        }
        // Tested last, so the checks above still report their message while a run is going.
        if (encPhase == Phase.RUNNING || encPhase == Phase.NEEDS_INPUT) return

        diskPw = password.toCharArray()
        // Each run gets a new gate. submitRescuePassword does nothing when no gate is set.
        rescuePw = kotlinx.coroutines.CompletableDeferred()
        encPhase = Phase.RUNNING; encAt = 0; encMessage = ""
        scriptNote = null
        checkpoint(WStep.ENCRYPT)
        // A failure to record the start does not stop the encryption.
        runCatching { controller.installer.safety.started(sv.id) }
        encJob = controller.scope.launch { encryptRun(sv, ip, cred, opts) }
    }

    private val runtime: String get() = p.local.runtimeDir()

    private val knownRescue: String get() = "$runtime/rescue_known_hosts"

    /** Record the current encryption step and show its name on the keep-alive hold. */
    private fun enc(n: Int) {
        encAt = n
        // Step numbers past the end of encryptSteps show "Finishing".
        hold?.update(encryptSteps.getOrElse(n) { "Finishing" })
    }

    /** Remember where the setup is, so it can be resumed after an interruption. */
    internal fun checkpoint(at: WStep) {
        // Without a chosen server nothing is saved.
        val serverId = serverId ?: return
        controller.updateSettings(
            controller.settings.copy(
                wizardResume = WizardResume(serverId, remoteId, at.name, p.now()),
            ),
        )
    }

    internal fun clearCheckpoint() {
        // Settings are written only when there is a checkpoint to clear.
        if (controller.settings.wizardResume != null) {
            controller.updateSettings(controller.settings.copy(wizardResume = null))
        }
    }

    /**
     * The setup that was left unfinished, if its server still exists, is not
     * being moved to a rented server and nothing is running right now.
     */
    val interrupted: WizardResume?
        get() {
            val resume = controller.settings.wizardResume ?: return null
            if (controller.serverMove.moves.any { it.rented && it.bId == resume.serverId }) return null
            if (controller.servers.none { it.id == resume.serverId }) return null
            // Resume is not offered while any phase is running or waiting for input.
            if (reinstallPhase == Phase.RUNNING || encPhase == Phase.RUNNING ||
                encPhase == Phase.NEEDS_INPUT || installPhase == Phase.RUNNING
            ) return null
            return resume
        }

    fun interruptedName(): String =
        interrupted?.let { r -> controller.servers.firstOrNull { it.id == r.serverId }?.name } ?: ""

    fun interruptedStep(): String = when (interrupted?.step) {
        "REINSTALL" -> "the reinstall"
        "ENCRYPT" -> "the disk encryption"
        "INSTALL" -> "the ZalvoTix install"
        else -> "the setup"
    }

    fun resume() {
        val r = interrupted ?: return
        val sv = controller.servers.firstOrNull { it.id == r.serverId } ?: return
        val unlock = sv.unlock
        if (r.step == "ENCRYPT" && unlock != null) {
            controller.scope.launch { resumeEncrypt(sv, r, unlock) }
        } else {
            resumeAt(r, sv)
        }
    }

    internal fun resumeAt(r: WizardResume, sv: Server) {
        serverId = sv.id
        serverName = sv.name
        remoteId = r.remoteId ?: sv.provider.serviceName
        // Marking it bought makes inUse() false for the resumed server.
        wasBought = true
        buying = false
        encPhase = Phase.IDLE
        reinstallPhase = Phase.IDLE
        installPhase = Phase.IDLE
        encAt = 0
        installAt = 0
        encMessage = ""
        loadKeys()
        // An unknown step name starts again at the reinstall.
        step = runCatching { WStep.valueOf(r.step) }.getOrDefault(WStep.REINSTALL)
        controller.installer.resume(step.name)
        // Keep the current provider when the server's host is not known.
        controller.installer.provider = controller.hostOf(sv)?.id ?: controller.installer.provider
        // Fetch the remote list only if connected and it has not been loaded yet.
        if (hub.connected && hub.remoteList.isEmpty()) {
            hub.loadRemote()
        }
        controller.screen = Screen.Wizard
    }

    fun dismissInterrupted() {
        clearCheckpoint()
    }

    /**
     * Poll the port until it is open (or closed, as asked). False if that has
     * not happened within [maxMs].
     */
    internal suspend fun waitPort(ip: String, port: Int, open: Boolean, maxMs: Long = waitMs): Boolean {
        var waited = 0L
        // Uses <= so that a maxMs of 0 still checks the port once.
        while (waited <= maxMs) {
            val isOpen = withContext(p.io) { portOpen(ip, port) }
            if (isOpen == open) return true
            delay(pollMs)
            // Counting at least 1 ms per round lets the loop end even when pollMs is 0. With
            // pollMs 500 and maxMs 2000, the port is checked at 0, 500, 1000, 1500 and 2000 ms,
            // five times in all.
            waited += maxOf(pollMs, 1L)
        }
        return false
    }
}
