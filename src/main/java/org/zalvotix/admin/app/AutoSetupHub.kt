package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.status.SshMode

/**
 * Sets servers up by itself: works out which [AutoStep]s a server still needs and runs them
 * one after another through [actions], inside [Controller.deliberately].
 */
class AutoSetupHub(private val c: Controller) {
    /** Carries out the single [AutoStep]s. */
    internal var actions: AutoActions = AutoActions(c)

    // One first attempt per server per app session; a failure stays yours to redo.
    private val tried = mutableStateMapOf<String, Boolean>()
    private val joinTried = HashSet<String>()
    private val running = mutableStateMapOf<String, Boolean>()
    val problems = mutableStateMapOf<String, String>()   // serverId:STEP -> why it won't
    val history = ArrayList<Pair<String, AutoStep>>()    // audit trail of what auto did, serverId to step

    // Polling interval and upper limit for [settle].
    internal var settleStepMs = 1_000L
    internal var settleMaxMs = 240_000L

    /** Servers worth the work: identified, ssh-able, and the vault can be opened down here. */
    fun eligible(s: Server): Boolean =
        !c.demo && c.serverMove.movedTo(s) == null && (
            (s.paired?.isMember == false) || (s.paired == null && c.backupServers.isBackupServer(s) && c.hasSsh(s))
        ) && c.p.device.canRunSsh && c.secretsAvailable

    /** True while auto setup has this server in hand. */
    fun busy(s: Server): Boolean = running[s.id] == true || settling(s)

    /**
     * Waits until auto setup stops having work in hand for every server in [servers], or gives
     * up after [settleMaxMs]. [waiting] is told when the wait starts and when it ends.
     *
     * The server list is re-read fresh each poll; a server that no longer exists counts as
     * already settled.
     */
    suspend fun settle(servers: List<Server>, waiting: (Boolean) -> Unit = {}): Boolean {
        fun busyNow(): Boolean = servers.any { server ->
            val current = c.servers.firstOrNull { it.id == server.id } ?: return@any false
            busy(current)
        }
        // No wait, so [waiting] is not called at all.
        if (!busyNow()) return true
        waiting(true)
        var waitedMs = 0L
        try {
            // waitedMs counts only the sleeps, so the real wait can run a little past
            // [settleMaxMs].
            while (busyNow() && waitedMs < settleMaxMs) {
                delay(settleStepMs)
                waitedMs += settleStepMs
            }
        } finally {
            // Runs on cancellation too, so [waiting] always hears the end of a wait it was told
            // began.
            waiting(false)
        }
        // Checked again after the loop: after 240 polls of 1 s it still reports false if work
        // remains.
        return !busyNow()
    }

    /** Auto setup is working on this server, or will give it a first try once it is reachable. */
    fun settling(s: Server): Boolean =
        eligible(s) && (running[s.id] == true || c.pair.finishing[s.id] == "Finishing setup" || (
            s.id !in tried && c.reach[s.id] !in listOf(Reach.UNREACHABLE, Reach.WAITING_UNLOCK)))

    private fun isOwner(s: Server): Boolean =
        c.pair.roleOf(s, s.paired?.person ?: "", s.paired?.role ?: "") == "owner"

    /**
     * Needs an unlock address: a set [Server.unlock], or disk unlock with at least one unlock
     * port.
     */
    private fun unlockAddress(s: Server) =
        ((s.paired?.diskUnlock == true) || s.unlock != null) &&
            (s.unlock != null || (s.paired?.unlockPorts ?: emptyList()).isNotEmpty())

    /** Whether this server still needs the given step. */
    fun needs(s: Server, step: AutoStep): Boolean {
        if (s.paired == null && !c.backupServers.isBackupServer(s)) return false
        return when (step) {
            // Needed until ssh works and the server key is known; either one missing keeps it
            // needed.
            AutoStep.LOGIN -> c.sshMode[s.id] != SshMode.OK || c.enroll.serverKey(s) == null
            AutoStep.LIBREVAULT -> {
                !c.backupServers.isBackupServer(s) && (s.runsZalvoTix != false) &&
                    s.apps?.contains("librevault") == false
            }
            AutoStep.STANDBY -> {
                !c.backupServers.isBackupServer(s) && (s.runsZalvoTix != false) &&
                    c.backupServers.sourceFor(s) != null && c.vaultCopy.lacks(s)
            }
            AutoStep.ROOT -> s.paired?.let { "root" !in it.logins && (it.rootAvailable || isOwner(s)) } == true
            // An unpaired backup server needs this step only when its unlock key is missing.
            AutoStep.UNLOCK -> if (s.paired == null) {
                c.backupServers.unlockKey(s) == BackupServerHub.UnlockKey.MISSING
            } else unlockAddress(s) && !c.unlockKeyHeld(s)
            AutoStep.JOIN_BACKUP -> actions.backupToJoin(s) != null
        }
    }

    /** What actually needs doing to this server right now, given what it looks like now. */
    fun plan(s: Server, only: Set<AutoStep>? = null): List<AutoStep> =
        if (!eligible(s) || !c.factsConfirmed(s)) emptyList()
        else AutoStep.values().filter { (only == null || it in only) && needs(s, it) }

    /**
     * Runs what its plan says to do, one step at a time, inside [Controller.deliberately] for
     * this server and the backup server it would join. Refuses servers that are not [eligible].
     */
    suspend fun run(s0: Server, only: Set<AutoStep>? = null): Boolean {
        if (!eligible(s0)) return false
        // Also claims the backup server this one would join, so another run cannot work on it
        // meanwhile.
        val others = listOfNotNull(s0, actions.backupToJoin(s0))
        return c.deliberately(*others.toTypedArray()) { runSteps(s0, only) }
    }

    private suspend fun runSteps(s0: Server, only: Set<AutoStep>?): Boolean {
        // Marked before planning, so a run that finds nothing to do still uses up the server's
        // first attempt.
        tried[s0.id] = true
        // Learn the apps first if still unknown, then plan on a fresh read of the server.
        if (s0.apps == null && (only == null || AutoStep.LIBREVAULT in only) && !c.backupServers.isBackupServer(s0)) actions.learnApps(s0)
        val s0f = c.servers.firstOrNull { it.id == s0.id } ?: s0
        if (plan(s0f, only).isEmpty()) return false
        // If a run for this server is already in progress, step aside; the plan check above has
        // already marked the server tried.
        if (running.put(s0.id, true) != null) return false
        // Only clear the "Finishing setup" phase at the end if this run set it, so a phase set by
        // pairing is left in place.
        val mineFinishRun = c.pair.finishing[s0.id] == null
        if (mineFinishRun) withContext(c.p.uiDispatcher) { c.phase(s0.id) { "Finishing setup" } }
        try {
            for (step in AutoStep.values()) {
                if (only != null && step !in only) continue
                // Read the server fresh before each step; earlier steps may have changed it.
                var s = c.servers.firstOrNull { it.id == s0.id } ?: break
                // Apps not known yet: learn them before deciding on LibreVault, then read the server again.
                if (step == AutoStep.LIBREVAULT && s.apps == null) {
                    actions.learnApps(s)
                    s = c.servers.firstOrNull { it.id == s0.id } ?: break
                }
                if (!needs(s, step)) continue
                history += s.id to step
                val id = "${s.id}:${step.name}"
                // A thrown step becomes a problem reason like any other, and the loop goes on to
                // the later steps.
                val err = try { when (step) {
                    AutoStep.LOGIN -> actions.login(s)
                    AutoStep.LIBREVAULT -> actions.libreVault(s)
                    AutoStep.STANDBY -> actions.standby(s)
                    AutoStep.ROOT -> actions.root(s)
                    AutoStep.UNLOCK -> actions.unlock(s)
                    AutoStep.JOIN_BACKUP -> actions.joinBackup(s)
                } } catch (e: Exception) { "Something went wrong (${e::class.simpleName})." }
                // The problems map is snapshot state; change it on the UI dispatcher.
                withContext(c.p.uiDispatcher) { if (err == null) problems.remove(id) else problems[id] = err }
                c.p.log("auto setup ${s.name} ${step.name.lowercase()}: ${err ?: "done"}")
                if (step == AutoStep.LIBREVAULT && err == null &&
                    problems["${s.id}:${AutoStep.LOGIN.name}"] == LibreVaultNeeded.line(SecretsStatus.AVAILABLE)) {
                    // LibreVault runs now, so try the spare key once more without prompting.
                    val second = try { actions.spareKey(s) } catch (e: Exception) { LibreVaultNeeded.line(SecretsStatus.AVAILABLE) }
                    withContext(c.p.uiDispatcher) { if (second == null) problems.remove("${s.id}:${AutoStep.LOGIN.name}") else problems["${s.id}:${AutoStep.LOGIN.name}"] = second }
                    c.p.log("auto setup ${s.name} spare key, second try: ${second ?: "done"}")
                }
            }
        } finally {
            withContext(NonCancellable + c.p.uiDispatcher) { if (mineFinishRun) c.phase(s0.id) { null } }
            running.remove(s0.id)
            // Runs after the running mark is gone, so the check sees the server as no longer busy.
            c.checkOne(s0)
        }
        // True means a run took place, not that every step succeeded; the reasons are in
        // [problems].
        return true
    }

    /** Online, and logged in over ssh if it has ssh; only such a server is retried without the user. */
    internal fun healthy(s: Server) = c.reach[s.id] == Reach.ONLINE && (!c.hasSsh(s) || c.sshMode[s.id] == SshMode.OK)

    private class Retry(var tries: Int = 0, var nextAt: Long = 0L)
    private val retries = HashMap<String, Retry>()

    // spacing between attempts, by default: 30 seconds in, then doubling, at most [retryMax] tries
    internal var retryBaseMs = 30_000L
    internal var retryMax = 5

    /**
     * Retries a failed (server, step) from [problems] by itself once the server is healthy,
     * with a growing wait and at most [retryMax] tries. A reason whose step is no longer
     * needed is cleared. Starts at most one retry per call.
     */
    private fun retryFailed() {
        val now = c.p.now()
        // Dropping counts for cleared reasons means a step that fails again later gets the full
        // [retryMax] tries.
        retries.keys.retainAll(problems.keys)   // a reason that cleared is not carrying a spent count
        for (key in problems.keys.toList()) {
            // Keys look like "serverId:STEP"; a key naming a vanished server or an unknown step is
            // skipped.
            val server = c.servers.firstOrNull { it.id == key.substringBefore(':') } ?: continue
            val step = AutoStep.values().firstOrNull { it.name == key.substringAfter(':') } ?: continue
            if (!eligible(server) || server.id in c.pair.finishing) continue
            // The map change goes to the UI dispatcher; iterating a copy of the keys keeps this
            // loop unaffected.
            if (!needs(server, step)) { c.scope.launch { withContext(c.p.uiDispatcher) { problems.remove(key) } }; retries.remove(key); continue }
            if (!healthy(server)) continue   // only retry on a server that is reachable and logged in
            // The first retry comes no sooner than [retryBaseMs] after the failure is first seen
            // here.
            val r = retries.getOrPut(key) { Retry(0, now + retryBaseMs) }
            if (r.tries >= retryMax || now < r.nextAt) continue
            r.tries++
            r.nextAt = now + retryBaseMs * (1L shl r.tries)   // exponential: 30s, 1m, 2m, 4m, 8m
            c.p.log("auto setup ${server.name} ${step.name.lowercase()}: trying again by itself (${r.tries} of $retryMax)")
            // [run] checks eligibility again and plans only this one step.
            c.scope.launch { run(server, setOf(step)) }
            return
        }
    }

    /**
     * The unattended pass. Does nothing in demo mode, while a run is in progress or while the
     * vault is shut. Otherwise starts at most one run: first a server's one first attempt, then
     * joining a backup server, then a standby copy, and else a retry of a failed step.
     */
    fun tick() {
        // One run at a time across all servers, not per server.
        if (c.demo || running.isNotEmpty() || !c.secretsAvailable) return
        val fresh = c.servers.firstOrNull { it.id !in tried && eligible(it)
            && c.reach[it.id] == Reach.ONLINE && it.id !in c.pair.finishing }
        if (fresh != null) {
            // Marked even when the plan is empty, so an online server with nothing to do is not
            // planned again on every tick.
            tried[fresh.id] = true
            if (plan(fresh).isEmpty()) return
            c.scope.launch { run(fresh) }
            return
        }
        // Join a backup server, once per (server, backup server) pair.
        for (srv in c.servers) {
            if (!eligible(srv) || c.reach[srv.id] != Reach.ONLINE || srv.id in c.pair.finishing) continue
            val target = actions.backupToJoin(srv) ?: continue
            // add returns false for a pair already attempted, so each join is tried automatically
            // only once this session.
            if (!joinTried.add("${srv.id}:${target.id}")) continue
            c.scope.launch { run(srv, setOf(AutoStep.JOIN_BACKUP)) }
            return
        }
        // Standby copy, once per server and set of backup servers and vault apps.
        for (srv in c.servers) {
            if (!eligible(srv) || c.reach[srv.id] != Reach.ONLINE || srv.id in c.pair.finishing) continue
            if (!needs(srv, AutoStep.STANDBY)) continue
            // A change in the backup servers or vault apps gives a new key and so another attempt,
            // e.g. "s1:b1,b2:" + the app list.
            val key = "${srv.id}:${c.vaultCopy.backupServers().joinToString(",") { it.id }}:${c.vaultCopy.vaultApps(srv).joinToString(",")}"
            if (!standbyTried.add(key)) continue
            c.scope.launch { run(srv, setOf(AutoStep.STANDBY)) }
            return
        }
        // Nothing new to take on, so look at what failed before.
        retryFailed()
    }

    /** Standby attempts already started, keyed by server, backup servers and vault apps. */
    private val standbyTried = HashSet<String>()

    /** Marks the server's one automatic first attempt as used. */
    internal fun firstChanceDone(id: String) { tried[id] = true }
}
