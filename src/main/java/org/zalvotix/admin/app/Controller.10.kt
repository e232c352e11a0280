package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform

// Reachability probes for servers, the bounded check that runs them, and the guarded
// check-now routine that tracks running looks.
// Members used here but declared in other parts of the class:
//   val hosts: List<SshHost>
//   val serverMove: ServerMoveHub
//   suspend fun lookAt(s: Server, quiet: Boolean, needFull: Boolean)
//   fun vaultPaused(): Boolean
internal class Controller(
    private var demo: Boolean,
    private val platform: Platform,
    private val scope: CoroutineScope,
    private val servers: SnapshotStateList<Server>,
    private val reach: SnapshotStateMap<String, Reach>,
    private val pair: PairHub,
    private val looksRunning: AtomicInteger,
) {
    /**
     * True when at least one server is not a paired member device, or when there are no servers at all.
     */
    val managesAny: Boolean
        get() = servers.any { it.paired?.isMember != true } || servers.isEmpty()

    /**
     * Probes the management paths of a server. Paired servers are probed through the pair hub;
     * others over SSH. If only the unlock port answers (directly), the server waits to be unlocked.
     */
    private fun probe(s: Server): Reach {
        val unlock = Commands.unlockTarget(s, hosts)
        if (s.paired != null) {
            // An unreachable paired server may still answer directly on its unlock port.
            val paired = pair.probe(s)
            // Only an UNREACHABLE result from the pair hub triggers the direct unlock-port test;
            // any other result is returned unchanged.
            return if (paired == Reach.UNREACHABLE && unlock != null &&
                platform.net.tcpOpenDirect(unlock.first, unlock.second, 2500)
            ) Reach.WAITING_UNLOCK else paired
        }
        val target = Commands.sshTarget(s, hosts)
        return when {
            // An SSH answer is tested first, so a server answering on both ports counts as ONLINE
            // rather than WAITING_UNLOCK.
            target != null && platform.net.tcpOpen(target.first, target.second, 2500) -> Reach.ONLINE
            // Only the unlock port answers.
            unlock != null && platform.net.tcpOpenDirect(unlock.first, unlock.second, 2500) -> Reach.WAITING_UNLOCK
            // UNKNOWN only when neither an SSH nor an unlock target exists; a known target that
            // stays silent gives UNREACHABLE.
            target == null && unlock == null -> Reach.UNKNOWN
            else -> Reach.UNREACHABLE
        }
    }

    /**
     * Follow-up when a probe did not answer in time: reports WAITING_UNLOCK if the unlock port is open,
     * keeps a previously online server online if its non-VPN host still answers on port 443,
     * and otherwise reports it unreachable.
     */
    private fun stillThere(s: Server, before: Reach): Reach {
        val unlock = Commands.unlockTarget(s, hosts)
        // Both the server's own unlock setting and a resolved unlock target are required before
        // the port is tried.
        if (s.unlock != null && unlock != null &&
            platform.net.tcpOpenDirect(unlock.first, unlock.second, 2500)
        ) return Reach.WAITING_UNLOCK
        val addr = s.host?.takeIf { it.isNotBlank() && !PairHub.isVpnAddress(it) }
        // Only a server that was ONLINE before is kept online; any other earlier state falls
        // through to UNREACHABLE.
        if (before == Reach.ONLINE && addr != null && platform.net.tcpOpen(addr, 443, 2500)) {
            platform.log("check ${s.name}: slow to answer but the machine is up (port 443), kept online")
            return Reach.ONLINE
        }
        return Reach.UNREACHABLE
    }

    /**
     * Runs [probe] on the io context and waits at most 15 seconds for it.
     *
     * @return the probe's result, or UNREACHABLE on timeout
     */
    private suspend fun probeBounded(s: Server): Reach {
        val job = scope.async(platform.io) { probe(s) }
        // The probe runs in scope, so a timeout ends only this wait; a timed-out probe is reported
        // as UNREACHABLE.
        return withTimeoutOrNull(15000L) { job.await() } ?: Reach.UNREACHABLE
    }

    /** Is a deliberate check running right now? */
    internal val looking: Boolean get() = looksRunning.get() > 0

    /**
     * Checks a single server via [lookAt], counting the running look while it lasts.
     * Does nothing in demo mode or while the vault is paused; a moved server gets UNKNOWN reach.
     */
    suspend fun checkNow(s: Server, quiet: Boolean, needFull: Boolean = false) {
        if (demo) return
        // No checks while the vault is paused.
        if (vaultPaused()) return
        // A moved server's reach is no longer known; its old address is not checked.
        if (serverMove.movedTo(s) != null) {
            // This return happens before the increment, so looking is not raised for a moved
            // server.
            reach[s.id] = Reach.UNKNOWN
            return
        }
        looksRunning.incrementAndGet()
        // The decrement sits in finally so the count falls back even when lookAt throws or is
        // cancelled; otherwise looking would stay true.
        try { lookAt(s, quiet, needFull) } finally { looksRunning.decrementAndGet() }
    }
}
