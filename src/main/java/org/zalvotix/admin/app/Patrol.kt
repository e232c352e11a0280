package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.HardenStep
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.RootLogin
import org.zalvotix.admin.install.ServerChecks
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.status.SshMode

/**
 * The background self-heal patrol.
 *
 * Every [EVERY_MS] it re-reads shared state and walks every reachable server's
 * checklist, quietly repairing what drifted and recording anything that won't
 * fix itself.
 */
internal class Patrol(private val c: Controller) {

    /**
     * Starting at 0 lets the first tick run once now() reaches the interval.
     */
    var lastRun = 0L
        private set

    var running by mutableStateOf(false)
        private set

    /** Lines of what the patrol last fixed itself. */
    var fixed by mutableStateOf<List<String>>(emptyList())
        private set

    /** Patrol failures per server+step, kept until the step verifies again. */
    var failures by mutableStateOf<Map<String, String>>(emptyMap())
        internal set

    /** The catalogue the patrol walks. */
    internal var checks: () -> List<InstallStep> = { ServerChecks.all }

    /**
     * True when some reachable server has no saved root password yet.
     * The patrol then runs on a shorter interval.
     */
    private fun rootPasswordWaiting(): Boolean {
        // Without secrets no password can be looked up, so the normal interval applies.
        if (!c.secretsAvailable) return false
        return c.servers.any { server ->
            c.hasSsh(server) && c.sshMode[server.id] == SshMode.OK &&
                c.quietly { c.secrets.get(SecretKind.ROOT_PASSWORD, server.id) } == null
        }
    }

    /**
     * Runs a patrol pass once the interval has elapsed: normally every
     * [EVERY_MS], every two minutes while a root password is still waiting.
     */
    fun tick() {
        // 2 * 60_000 ms is two minutes, against 30 * 60_000 = 1,800,000 ms normally.
        val every = if (rootPasswordWaiting()) 2 * 60_000L else EVERY_MS
        if (c.p.now() - lastRun < every) return
        runNow()
    }

    /**
     * Runs a patrol pass now, regardless of the timer, unless one is already
     * running, the app is in demo mode or the vault is paused.
     */
    fun runNow() {
        if (running || c.demo || c.vaultPaused()) return
        // Setting running before launching makes a second call that arrives during the pass return
        // early instead of starting a parallel pass.
        running = true
        // The interval counts from when a pass starts, not when it finishes.
        lastRun = c.p.now()
        c.scope.launch {
            val fixedNow = mutableListOf<String>()
            // Starting from the previous map means a failure stays listed until a later pass
            // clears it, including for servers that are unreachable this pass.
            val failuresNow = failures.toMutableMap()
            try {
                // Each call is wrapped on its own, so one failure does not stop the rest of the
                // pass.
                runCatching { c.domains.ensureRead() }
                runCatching { c.keyRec.scanComputer() }
                for (target in c.liveServers()) {
                    // Keep the host keys of a reachable server that has none on record yet.
                    if (target.hostKeys.isEmpty() && c.sshMode[target.id] == SshMode.OK) {
                        runCatching { c.enroll.keepHostKeys(target) }
                    }
                    runCatching { c.keyRec.onConnect(target) }
                    if (target.id in c.peopleHub.watching) {
                        runCatching { c.peopleHub.loadInvites(target) }
                    }
                    val ctx = StepCtx(c, target.id)
                    // A server the engine doesn't know has no checklist to walk.
                    if (!Engine.known(ctx)) {
                        continue
                    }
                    runCatching { SafetyChecks.runPending(c, target) }
                    // Keep the root-login note current. While the vault is
                    // waiting there is no failure to show, so the note is dropped.
                    if (ctx.mode(HardenStep.id) == StepMode.AUTO) {
                        // The key is read back in rootLoginFailure, so its format must match
                        // there.
                        val key = target.id + ":root-login"
                        val result = runCatching { RootLogin.work(ctx) }
                        when (val act = result.getOrNull()) {
                            is ActResult.Ok -> {
                                failuresNow.remove(key)
                                act.message.takeIf { it.isNotBlank() }
                                    ?.let { fixedNow += "${target.name}: $it" }
                            }
                            is ActResult.NeedsKeeper -> failuresNow.remove(key)
                            is ActResult.Failed ->
                                if (LibreVaultNeeded.isWaiting(c, act.message)) {
                                    failuresNow.remove(key)
                                } else {
                                    failuresNow[key] = "${target.name}: root login: ${act.message}"
                                }
                            else -> result.exceptionOrNull()?.let { e ->
                                failuresNow[key] = "${target.name}: root login: something went wrong (${e::class.simpleName})"
                            }
                        }
                    }
                    for (step in checks()) {
                        if (!step.applies(ctx)) continue
                        val key = target.id + ":" + step.id
                        // If detect throws or returns null, the step is skipped and any earlier
                        // failure for it stays as it was.
                        val status = runCatching { step.detect(ctx) }.getOrNull() ?: continue
                        // If it resolved since last time (even without the patrol fixing it),
                        // clear an earlier failure.
                        if (status is StepStatus.Done) failuresNow.remove(key)
                        // With no automatic choice the step is left for the admin, and its failure
                        // entry is kept.
                        val choice = Engine.autoFor(step, ctx, status) ?: continue
                        val result = runCatching { step.act(ctx, choice) }
                        when (val act = result.getOrNull()) {
                            is ActResult.Ok -> {
                                // Trust the step's own verify, not the action's claim of success.
                                val verdict = runCatching { step.verify(ctx) }.getOrNull()
                                // If verify throws, verdict is null and the step counts as failed,
                                // even though the action reported Ok.
                                if (verdict?.ok == true) {
                                    failuresNow.remove(key)
                                    act.message.takeIf { it.isNotBlank() }
                                        ?.let { fixedNow += "${target.name}: ${step.title} ($it)" }
                                        ?: run { fixedNow += "${target.name}: ${step.title}" }
                                } else {
                                    val note = verdict?.message?.takeIf { it.isNotBlank() } ?: "did not agree"
                                    failuresNow[key] = "${target.name}: ${step.title} was done, but the check afterwards $note."
                                }
                            }
                            is ActResult.NeedsKeeper -> failuresNow.remove(key)
                            // Waiting on the vault is not a patrol failure.
                            is ActResult.Failed ->
                                if (LibreVaultNeeded.isWaiting(c, act.message)) {
                                    failuresNow.remove(key)
                                } else {
                                    failuresNow[key] = "${target.name}: ${step.title}: ${act.message}"
                                }
                            else -> result.exceptionOrNull()?.let { e ->
                                failuresNow[key] = "${target.name}: ${step.title}: something went wrong (${e::class.simpleName})"
                            }
                        }
                    }
                }
            } finally {
                // Publishing in finally keeps whatever was gathered even if the pass throws, and
                // resetting running lets the next pass start.
                fixed = fixedNow
                failures = failuresNow
                running = false
            }
        }
    }

    /**
     * A standing failure for this server's root-login check, worth showing the
     * admin -- or null when there isn't one. Suppressed while LibreVault holds a
     * waiting state, and once the admin login works with the password kept.
     */
    fun rootLoginFailure(s: Server): String? {
        val failure = failures[s.id + ":root-login"] ?: return null
        if (LibreVaultNeeded.isWaiting(c, failure)) return null
        val ctx = StepCtx(c, s.id)
        // Both checks must be exactly true; a null from either leaves the failure showing.
        val closed = runCatching { RootLogin.adminOk(ctx) == true && RootLogin.passwordKept(ctx) == true }
            .getOrNull() == true
        return if (closed) null else failure
    }

    /** Patrol failure lines worth showing the admin: real failures only, never a
     *  vault waiting line (those aren't repairs failing). */
    fun shownFailures(): List<String> = failures.values.filter { line ->
        !LibreVaultNeeded.isWaiting(c, line.substringAfter(": ").substringAfter(": "))
    }

    companion object {
        const val EVERY_MS = 30 * 60_000L
    }
}
