package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.Busy
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.status.SshOutcome
import org.zalvotix.admin.status.StatusParser

class Controller(
    private val platform: Platform,
    private val backIn: GetBackInHub,
    private val status: SnapshotStateMap<String, ServerStatus>,
    private val sshMode: SnapshotStateMap<String, SshMode>,
    private val hostKeyChanged: SnapshotStateMap<String, Boolean>,
    private val cpuHistory: SnapshotStateMap<String, List<CpuSample>>,
    private val sshNote: SnapshotStateMap<String, String>,
    private val keyWaitsVault: SnapshotStateMap<String, Boolean>,
    private val gates: HashMap<String, PollGate>,
    private val lastFull: HashMap<String, Long>,
    private val keyLoadAt: HashMap<String, Long>,
    private val sshPausedUntil: HashMap<String, Long>,
) {
    private var busy = false
    private val deviceTried = HashSet<String>()

    /**
     * Checks one server's status over SSH. Returns false when no SSH call was made.
     */
    private suspend fun pollStatus(server: Server, force: Boolean, lightOnly: Boolean): Boolean {
        if (!settings.statusChecks) return false
        val gate = gates.getOrPut(server.id) { PollGate() }
        val t0 = platform.now()
        val device = if (server.readOnlyKey) null else deviceIdentity(server)
        // The moment a device key arrives or is learned broken, any earlier
        // decision on the entry login is void.
        val enrollmentRefused = device == null && !server.readOnlyKey && enroll.enrolledOn(server) && enroll.ownKeyRefused(server)
        // deviceTried.add is true only the first time for a server id, so a stopped gate gets one
        // reset per id while this Controller lives, not one on every poll.
        if ((gate.stopped && (device != null || enrollmentRefused)) && deviceTried.add(server.id)) gate.reset()
        if (!force && (t0 < (sshPausedUntil[server.id] ?: 0L))) {
            platform.log("check ${server.name} ssh not tried: the server is pausing logins from here")
            return false
        }
        if (gate.stopped || !(force || gate.canPoll(t0))) {
            val why = if (gate.stopped) "stopped after a refusal" else "waiting after a failed try"
            platform.log("check ${server.name} ssh not tried: $why (${sshNote[server.id] ?: "no note"})")
            return false
        }
        val ro = server.readOnlyKey
        var state = withContext(platform.io) { trySignIn(server, ro) }
        // Loading the saved key is tried at most every 20 seconds.
        if (state == SignIn.KEY_LOCKED && !ro && server.keyFp != null &&
            (platform.now() - (keyLoadAt[server.id] ?: -120_000L)) >= 20_000
        ) {
            // The time is stored before loading, so a failed load also waits the full 20 seconds.
            keyLoadAt[server.id] = platform.now()
            val loaded = withContext(platform.io) { loadKey(server) }
            platform.log("check ${server.name} the saved key was ${if (loaded) "read from LibreVault and put in the agent" else "not readable from LibreVault yet"}")
            if (loaded) state = withContext(platform.io) { trySignInAfterLoad(server, ro) }
        }
        if (state != SignIn.OK) {
            platform.log("check ${server.name} ssh not tried: sign-in says $state")
            // Short-circuit order means waitForVault runs only when secrets are available and no
            // vault approval is pending.
            val vaultKeeps = !ro && server.keyFp != null && platform.serverSecrets is LibreVaultSecrets && (secrets.status != SecretsStatus.AVAILABLE || vaultApprovalWaiting ||
                    withContext(platform.io) { waitForVault(server) } == EnrollHub.KeptKey.UNREADABLE)
            if (vaultKeeps) keyWaitsVault[server.id] = true else keyWaitsVault.remove(server.id)
            sshMode[server.id] = SshMode.KEY_LOCKED
            sshNote[server.id] = if (vaultKeeps) "Waiting for LibreVault to give ${Brand.name} the key for ${server.name}." else
                if (platform.device.canTerminal) "Unlock your SSH key" else "This phone can't read its SSH key"
            return false
        }
        keyWaitsVault.remove(server.id)
        // Full checks run every 30 minutes (1,800,000 ms) unless forced or lightOnly. lastFull is
        // set only after a full answer parses, so a failed full check is retried on the next call.
        val full = !lightOnly && (force || (t0 - (lastFull[server.id] ?: 0L)) >= 1_800_000L)
        val mode = if (ro) "libreadmin-status" else "sh -s"
        val argExtra = if (full) " full" else ""
        val ts = platform.now()
        var res = withContext(platform.io) {
            if (device != null) runSsh(server, mode + argExtra, stdin = true, target = server.sshTarget, auth = device)
            else if (ro) platform.ssh.run(server, mode + argExtra, stdin = false, auth = LaunchedKey)
            else platform.ssh.run(server, mode + argExtra, stdin = true, target = server.sshTarget)
        }
        // A refused device key falls back once to the usual login and is noted as refused, so
        // later checks skip it.
        if (device != null && Ssh.classify(res.exit, res.err, res.timedOut) == SshOutcome.AUTH) {
            platform.log("check ${server.name} ssh: this device's own key was refused, trying the usual login")
            enroll.noteOwnKeyRefused(server)
            res = withContext(platform.io) {
                if (ro) platform.ssh.run(server, mode + argExtra, stdin = false, auth = LaunchedKey)
                else platform.ssh.run(server, mode + argExtra, stdin = true, target = server.sshTarget)
            }
        }
        if (device == null && Ssh.classify(res.exit, res.err, res.timedOut) == SshOutcome.AUTH &&
            enroll.enrolledOn(server) && enroll.ownKeyRefused(server)
        ) {
            // A fresh who read decides whether the retry uses the own key;
            // on success, the refusal is forgotten.
            val fresh = enroll.deviceWhoPublic()?.takeIf { it != SshWho.Login }
            // No retry when there is no who or it is plain Login; the refusal then stays recorded.
            if (fresh != null) {
                val retry = withContext(platform.io) {
                    if (ro) platform.ssh.run(server, mode + argExtra, stdin = false, auth = LaunchedKey)
                    else platform.ssh.run(server, mode + argExtra, stdin = true, target = server.sshTarget, auth = fresh)
                }
                if (Ssh.classify(retry.exit, retry.err, retry.timedOut) == SshOutcome.OK) {
                    platform.log("check ${server.name} ssh: this device's own key works again")
                    // The own key works; re-arm own key calls.
                    enroll.forgetRefusal(server.id)
                    res = retry
                }
            }
        }
        val ms = platform.now() - ts
        val timeout = if (res.timedOut) " timeout" else ""
        // Only the last stderr line is logged, cut to 120 characters.
        val err = if (res.exit != 0) " err=" + res.err.trim().lines().lastOrNull().orEmpty().take(120) else ""
        platform.log("check ${server.name} ssh-call=${ms}ms exit=${res.exit}$timeout full=$full$err")
        // The setting is clamped to 10..3600 seconds, e.g. 5 becomes 10 seconds, or 10,000 ms.
        val intervalMs = settings.statusInterval.coerceIn(10, 3600) * 1000L
        val outcome = Ssh.classify(res.exit, res.err, res.timedOut)
        if (outcome != SshOutcome.OK) logSshError(server, outcome, res)
        // A refused login or a dropped connection pauses further logins for a while.
        val transientClose = outcome == SshOutcome.TRANSIENT && res.err.lowercase().let { "closed by remote host" in it || "connection closed by" in it }
        // This is read with t0 before the new pause is written below, so it reflects the pause in
        // force when this check began.
        val wasPaused = t0 < (sshPausedUntil[server.id] ?: 0L)
        if (outcome == SshOutcome.AUTH || transientClose) sshPausedUntil[server.id] = platform.now() + 25_000L
        // While joinSettling holds, refusals and drops are shown as setup in progress, and the
        // gate only backs off instead of stopping.
        if ((outcome == SshOutcome.AUTH || outcome == SshOutcome.TRANSIENT) && joinSettling(server)) {
            gate.transient_(t0, intervalMs)
            sshMode[server.id] = SshMode.NOT_TRIED
            sshNote[server.id] = "Setting up\u2026"
            return true
        }
        // Only a forced check gets here while paused, since unforced ones return early; a second
        // dropped connection then reads as "Checking" rather than an error.
        if (transientClose && wasPaused) {
            gate.transient_(t0, intervalMs)
            sshMode[server.id] = SshMode.NOT_TRIED
            sshNote[server.id] = "Checking"
            return true
        }
        when (outcome) {
            SshOutcome.OK -> {
                // An answer that doesn't parse keeps the old status and backs off like a dropped
                // connection instead of stopping polling.
                val parsed = StatusParser.parse(res.out, status[server.id]?.lp, platform.now(), status[server.id]?.updates)
                if (parsed == null) {
                    gate.transient_(t0, intervalMs)
                    sshMode[server.id] = SshMode.ERROR
                    sshNote[server.id] = "The server's answer wasn't understood"
                } else {
                    status[server.id] = parsed
                    parsed.apps?.let { upsertApps(server, it) }
                    cpuHistory[server.id] = Busy.keep(cpuHistory[server.id].orEmpty(), Busy.sample(parsed, platform.now()))
                    if (full) lastFull[server.id] = t0
                    gate.success()
                    sshMode[server.id] = SshMode.OK
                    sshNote.remove(server.id)
                }
            }
            // A refused login stops the gate, so later polls are skipped until the gate is reset.
            SshOutcome.AUTH -> {
                gate.stop()
                sshMode[server.id] = SshMode.AUTH_FAILED
                sshNote[server.id] = if (ro) "The server refused the read-only key" else
                    if (backIn.awaitingFirstKey(server)) "Connect LibreVault to finish setting up" else
                        "The server didn't accept your SSH login"
            }
            SshOutcome.HOSTKEY -> {
                gate.stop()
                sshMode[server.id] = SshMode.HOSTKEY
                // Changed is told apart from unknown only by this text in stderr.
                val changed = res.err.lowercase().contains("identification has changed")
                hostKeyChanged[server.id] = changed
                sshNote[server.id] = if (platform.device.canTerminal) "The server's identity isn't known or has changed"
                else if (changed) "The server's identity has CHANGED. Don't trust it until you know why." else
                    "This phone hasn't checked the server's identity yet"
            }
            SshOutcome.TRANSIENT -> {
                gate.transient_(t0, intervalMs)
                sshMode[server.id] = SshMode.ERROR
                sshNote[server.id] = "No answer over SSH"
            }
        }
        // True whenever an SSH call was made, whatever its outcome.
        return true
    }
}
