package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.sshHost
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.Snap
import org.zalvotix.admin.status.SshMode

/**
 * The app's controller. Owns the server list and derives each server's reachability.
 *
 *   [lookAt] — the check for one server: the reachability probe (with a delayed re-probe of a unit
 *     that was up at its last status read), the status read, ssh healing, the reads, then settling.
 */
class Controller(
    private val p: Platform,
    private val scope: CoroutineScope,
) {
    /** The saved servers. */
    val servers = mutableStateListOf<Server>()

    /** Derived reachability per server id, in memory only. Absent means "not checked yet". */
    val reach = mutableStateMapOf<String, Reach>()

    // Since when each server has been unreachable.
    private val unreachableSince = HashMap<String, Long>()

    /** Pairing and ssh healing. */
    private val pair = PairHub(this)

    /** Told each server's reach once a look settles it. */
    private val ext = ExtHub(this)

    /** Servers whose apps could not be read. */
    val appsGaveUp = mutableStateMapOf<String, Boolean>()

    /** Where each server's ssh is at. */
    val sshMode = mutableStateMapOf<String, SshMode>()

    /** One line on why ssh is not [SshMode.OK]. */
    val sshNote = mutableStateMapOf<String, String>()

    /** Poll gates per server id; dropped to force a fresh status read after an ssh heal. */
    private val gates = HashMap<String, PollGate>()

    /** Last seen status per server id. */
    val snaps = HashMap<String, Snap>()

    /** When each server last got a full status read, per id. */
    private val lastFull = HashMap<String, Long>()

    /** Wait before re-probing a unit that was up at its last status read; 0 turns the re-probe off. */
    private var retryDelayMs = 0L

    /** Servers with a full status read already launched. */
    private val fullPending = HashSet<String>()

    /** Look count per server id, so only the newest look writes its reach. */
    private val lookSeq = ConcurrentHashMap<String, Int>()

    /** Until when each server is pausing ssh logins from here. */
    private val sshPausedUntil = HashMap<String, Long>()

    /** Servers with an ssh-heal retry scheduled, so the cycle cannot stack up redundant runs. */
    private val sshRetryPending = HashSet<String>()

    private suspend fun lookAt(s: Server, quiet: Boolean, needFull: Boolean) {
        // Only the newest look at a server may write its reach.
        val seq = lookSeq.merge(s.id, 1) { a, b -> a + b }!!
        // A reach that is already known stays visible during a re-check; only an unchecked server
        // shows CHECKING.
        if (reach[s.id] == null) reach[s.id] = Reach.CHECKING
        val started = p.now()
        var r = probeBounded(s)
        p.log("check ${s.name} probe=${p.now() - started}ms reach=$r")
        val last = snaps[s.id]?.reach
        // A unit that was up at its last status read can get up to three probes: the first, this
        // delayed one, and the one below.
        if (retryDelayMs > 0L && r == Reach.UNREACHABLE && (last == Reach.ONLINE || last == Reach.WAITING_UNLOCK)) {
            delay(retryDelayMs)
            r = probeBounded(s)
        }
        if (r == Reach.UNREACHABLE) {
            r = withContext(p.io) {
                // A unit that was up at its last status read gets one more probe before it counts as unreachable.
                if (last == Reach.ONLINE || last == Reach.WAITING_UNLOCK) probeBounded(s) else Reach.UNREACHABLE
            }
        }
        p.log("check ${s.name} reach=$r (after the second look)")
        if (lookSeq[s.id] == seq) {
            reach[s.id] = r
            ext.noteReach(s.id, r)
            if (r == Reach.UNREACHABLE) {
                // getOrPut keeps the time of the first failed look, so repeated unreachable looks
                // don't move it.
                unreachableSince.getOrPut(s.id) { p.now() }
            } else {
                unreachableSince.remove(s.id)
            }
        }
        // No full read yet and none asked for: read light now, the full read follows in the background.
        val lightOnly = lastFull[s.id] == null && !needFull
        var readsDone = false
        if (r == Reach.ONLINE && s.paired != null) pair.repairSshEntry(s)
        // Checks the list's current copy of the server, falling back to s if it is no longer
        // listed.
        if (r == Reach.ONLINE && (s.paired == null || hasSsh(servers.firstOrNull { it.id == s.id } ?: s))) {
            val statusStarted = p.now()
            val polled = pollStatus(s, !quiet, lightOnly)
            if (s.paired != null) {
                val mode = sshMode[s.id]
                if ((mode == SshMode.ERROR || mode == SshMode.AUTH_FAILED) && !firstRun.beforeConnection(s)) {
                    val heal = pair.healSsh(s, !polled)
                    // With no pause recorded this is zero or negative, so the paused branch is
                    // skipped.
                    val pausedFor = (sshPausedUntil[s.id] ?: 0L) - p.now()
                    if (heal.retry && pausedFor > 0L) {
                        sshMode[s.id] = SshMode.NOT_TRIED
                        sshNote[s.id] = "Checking"
                        p.log(
                            "check ${s.name} ssh heal: the server is pausing logins from here, trying again in " +
                                "${pausedFor / 1000 + 1L}s"
                        )
                        // add is false when a retry is already scheduled, so at most one waits per
                        // server.
                        if (sshRetryPending.add(s.id)) {
                            scope.launch {
                                delay(pausedFor)
                                // Cleared before the look so that, if logins are still paused, it
                                // can schedule the next retry.
                                sshRetryPending.remove(s.id)
                                lookAt(s, quiet = true, needFull = false)
                            }
                        }
                    } else if (heal.retry) {
                        // Dropping the gate makes the forced poll a fresh status read.
                        gates.remove(s.id)
                        pollStatus(servers.firstOrNull { it.id == s.id } ?: s, force = true)
                    } else {
                        heal.reason?.let { sshNote[s.id] = it }
                    }
                }
            }
            val note = sshNote[s.id]?.let { " ($it)" } ?: ""
            p.log("check ${s.name} status=${p.now() - statusStarted}ms ssh=${sshMode[s.id]}$note")
            // Remember which servers were last reached over a private address.
            if (sshMode[s.id] == SshMode.OK) {
                servers.firstOrNull { it.id == s.id }?.let { current ->
                    val isPrivate = pair.isPrivateAddress(current.sshHost)
                    // Settings are written only when the server's membership actually changes.
                    if (isPrivate != settings.sshPrivateLast.contains(current.id)) {
                        updateSettings(
                            settings.copy(
                                sshPrivateLast = if (isPrivate) settings.sshPrivateLast + current.id
                                else settings.sshPrivateLast - current.id
                            )
                        )
                    }
                }
            }
            noteFacts(s)
            val readsStarted = p.now()
            // coroutineScope waits for the refresh, so readsDone and the timing below cover it.
            coroutineScope {
                launch { apps.refresh(s, quiet) }
            }
            readsDone = true
            p.log("check ${s.name} reads=${p.now() - readsStarted}ms")
            // add is false while a full read is already launched, so only one runs per server; it
            // runs with needFull set, so it cannot launch another.
            if (lightOnly && sshMode[s.id] == SshMode.OK && fullPending.add(s.id)) {
                scope.launch {
                    try {
                        lookAt(s, quiet = true, needFull = true)
                    } finally {
                        // Cleared even if the full look fails or is cancelled.
                        fullPending.remove(s.id)
                    }
                }
            }
        }
        settle(s, r)
        detectZalvoTix(s)
        val current = servers.firstOrNull { it.id == s.id }
        if (current?.apps == null) {
            // A light read with working ssh has a full read coming, so missing apps don't count as
            // given up yet.
            if (!lightOnly || sshMode[s.id] != SshMode.OK) appsGaveUp[s.id] = true
        } else {
            appsGaveUp.remove(s.id)
        }
        // noteFacts runs once per look, here only when the reads were skipped.
        if (!readsDone) noteFacts(s)
        firstRun.tick(servers.firstOrNull { it.id == s.id } ?: s)
        p.log(
            "check ${s.name} total=${p.now() - started}ms apps=" +
                if (appsGaveUp[s.id] == true) "unknown" else "known"
        )
    }
}
