package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform

class Controller(private val p: Platform, private val scope: CoroutineScope) {
    private var demo: Boolean = false

    @Volatile
    private var gating = false

    private var lastReconnectTick = 0L

    private var pollJob: Job? = null

    private var reconnectJob: Job? = null

    private val servers: SnapshotStateList<Server> = mutableStateListOf()

    // Last known reachability per server id.
    private val reach: SnapshotStateMap<String, Reach> = mutableStateMapOf()

    /** Servers taken offline on purpose; reconnect attempts leave them alone. */
    internal val expectedOffline = HashSet<String>()

    /** Reconnect state per unreachable server id. */
    private val redo = HashMap<String, Redo>()

    var reconnectBaseMs: Long = 0L

    companion object {
        /** True when [body] is a JSON object carrying one of the keys a ZalvoTix manifest has. */
        fun looksLikeZalvoTix(body: String): Boolean = try {
            // jsonObject throws for valid JSON that is not an object, such as "[]", and the catch
            // below turns that into false.
            val obj = Json.parseToJsonElement(body).jsonObject
            "etag" in obj || "hostedWith" in obj || "accent" in obj
        } catch (e: Exception) {
            false
        }
    }

    /** Touch every part once so each is created up front; one that fails does not stop the rest. */
    private fun makeParts() {
        runCatching { privateNet }
        runCatching { dnsZone }
        runCatching { vaultCopy }
        runCatching { removal }
        runCatching { enroll }
        runCatching { bank }
        runCatching { keyRec }
        runCatching { inviteWizard }
        runCatching { patrol }
        runCatching { dnsWanted }
        runCatching { notices }
        runCatching { activity }
        runCatching { serverMove }
        runCatching { serverRestore }
        runCatching { disk }
        runCatching { tidy }
        runCatching { diskGrow }
        runCatching { hostCheck }
        runCatching { companies }
        runCatching { netOwners }
        runCatching { networks }
        runCatching { partners }
        runCatching { pcImport }
        runCatching { sshNames }
        runCatching { users }
        runCatching { sudo }
        runCatching { caps }
        runCatching { health }
        runCatching { peopleHub }
        runCatching { sshRefresh }
        runCatching { keyRefresh }
        runCatching { blocks }
        runCatching { updateAll }
        runCatching { weekly }
        runCatching { apps }
        runCatching { security }
        runCatching { revoke }
        runCatching { backupServers }
        runCatching { backupPanel }
        runCatching { storageBoxes }
        runCatching { backupLink }
        runCatching { offsite }
        runCatching { connect }
        runCatching { backupNet }
        runCatching { sshVpn }
        runCatching { rangeClash }
    }

    fun startPolling() {
        // Demo mode never starts any loop.
        if (demo) { chipsLimitReached = true; return }
        // Clearing pollJob in stopPolling is what lets a later call start polling again.
        if (pollJob != null) return       // already polling
        gating = true
        makeParts()
        // A failing first network tick does not stop the loops from starting.
        runCatching { networks.tick() }
        scope.launch { connectLoop() }
        reconnectJob = scope.launch { reconnectLoop() }
        pollJob = scope.launch { pollLoop() }
    }

    fun stopPolling() {
        pollJob?.cancel(); pollJob = null
        reconnectJob?.cancel(); reconnectJob = null
    }

    /**
     * Retries unreachable servers once they are due. A gap of over 15 s since the last tick (the device slept)
     * or the server's network coming up resets the backoff so the retry happens at once.
     */
    internal fun reconnectTick() {
        if (demo) return
        val now = p.now()
        // The first tick only records the time and never counts as a wake. For example, ticks at
        // 10_000 and then 26_000 are 16_000 ms apart, which is over 15_000, so the backoff resets.
        val woke = lastReconnectTick != 0L && now - lastReconnectTick > 15_000L
        lastReconnectTick = now
        // Iterates over a snapshot, so changes to the server list during the loop do not disturb
        // it.
        for (server in servers.toList()) {
            if (reach[server.id] == Reach.UNREACHABLE && server.id !in expectedOffline) {
                // A server seen unreachable for the first time gets its first retry
                // reconnectBaseMs from now. With the default of 0 that is this tick.
                val r = redo.getOrPut(server.id) { Redo(at = now + reconnectBaseMs) }
                val row = networks.forServer(server.id)
                val netUp = (if (row != null) networks.state(row) else null) is NetState.Done
                // This reads as woke || (netUp && !r.netUp). The network check resets only when
                // the network goes from not done to done, not on every tick while it stays up.
                if (woke || netUp && !r.netUp) {
                    r.tries = 0
                    r.at = now
                }
                r.netUp = netUp
                // The running flag allows at most one reconnect per server at a time, even when
                // ticks fire while it is still running.
                if (!r.running && now >= r.at) {
                    r.running = true
                    scope.launch { reconnect(server, r) }
                }
                continue
            }
            // Servers that are reachable or expected offline lose their reconnect state, so their
            // next outage starts with fresh backoff.
            redo.remove(server.id)
        }
    }

    /** The device's network changed: retry every unreachable server in two seconds. */
    fun networkChanged() {
        val at = p.now() + 2_000L
        for (server in servers.toList()) {
            if (reach[server.id] == Reach.UNREACHABLE && server.id !in expectedOffline) {
                val r = redo.getOrPut(server.id) { Redo(at = at) }
                // An attempt already running keeps its tries and time. Only idle entries are
                // rescheduled.
                if (!r.running) {
                    r.tries = 0
                    r.at = at
                }
            }
        }
    }

    fun checkOne(s: Server) {
        scope.launch { checkAsked(s) }
    }

    internal suspend fun checkAwait(s: Server) {
        checkNow(s, quiet = false, needFull = true)
    }

    internal suspend fun checkAsked(s: Server) {
        checkNow(s, quiet = false)
    }

    internal suspend fun checkQuiet(s: Server) {
        checkNow(s, quiet = true)
    }

    /** Checks one server now, in the background. */
    fun check(s: Server) { checkOne(s) }

    /** Marks a server as taken offline on purpose, so reconnect attempts leave it alone. */
    fun expectOffline(id: String) { expectedOffline.add(id) }

    fun forgetExpectedOffline(id: String) {
        expectedOffline -= id
    }

    fun isExpectedOffline(id: String): Boolean = expectedOffline.contains(id)

    /** Starts an unlock with a copy of [secret], if the open unlock panel is for [s] and can submit. */
    fun submitUnlockChars(s: Server, secret: CharArray) {
        val panel = unlockPanel?.takeIf { it.serverId == s.id } ?: return
        if (!panel.canSubmit) return
        // startUnlock gets its own copy, so clearing or reusing [secret] afterwards does not
        // change it.
        startUnlock(s, panel, secret.copyOf())
    }

    /** True when this device can run SSH and the server has a host or an SSH alias. */
    fun hasSsh(s: Server): Boolean =
        p.device.canRunSsh && (s.host.isNotBlank() || !s.sshAlias.isNullOrBlank())
}
