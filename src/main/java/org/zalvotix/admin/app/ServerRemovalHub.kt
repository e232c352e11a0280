package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.PendingCleanup
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.ui.ServerAppIcons

/**
 * Runs removal of one server as ordered steps (signout, revoke, network, forget) and ends in ASK,
 * DONE or DONE_LEFT. Whatever the server could not finish becomes a note in pendingCleanups, and
 * tick retries it later.
 */
class ServerRemovalHub(private val c: Controller) {

    private var server: Server? = null
    private var trying = false
    private var lastTry = 0L
    var serverId by mutableStateOf("")
    var serverName by mutableStateOf("")
    var outcome by mutableStateOf(RemoveOutcome.WORKING)
    var message by mutableStateOf("")
    var active by mutableStateOf(false)
    val steps = mutableStateListOf<RemoveStep>()

    fun start(s: Server) {
        // A second start while one is running is ignored, because it would clear the steps under
        // the running coroutine.
        if (active && outcome == RemoveOutcome.WORKING) return
        server = s; serverId = s.id; serverName = s.name; message = ""
        outcome = RemoveOutcome.WORKING; active = true
        steps.clear()
        // Notes for servers that have since moved are obsolete.
        for (n in c.settings.pendingCleanups.filter { movedAway(it.server, it.deviceId) }) dropNote(n.server)
        if (s.paired != null) steps.add(RemoveStep("signout", "Sign this device out of ${s.name}"))
        if (s.libreAccess) steps.add(RemoveStep("revoke", "Take this device's key off ${s.name}"))
        if (hasNetwork(s)) steps.add(RemoveStep("network", "Take ${s.name}'s private network off this device"))
        steps.add(RemoveStep("forget", "Forget ${s.name} on this computer"))
        c.screen = Screen.RemoveServer(s.id)
        // The hold is given back once the network step is passed, or in cancel.
        c.networks.holdForRemoval(s.id)
        run(s, fromStep = 0, anyway = false)
    }

    /** Steps out of the removal screen once it has an outcome. */
    fun leave() {
        if (outcome != RemoveOutcome.WORKING) { active = false; steps.clear() }
        // While WORKING: do nothing, so the running removal is not interrupted.
    }

    fun retry() {
        val s = server ?: return
        if (outcome != RemoveOutcome.ASK) return
        outcome = RemoveOutcome.WORKING
        run(s, fromStep = 0, anyway = false)
    }

    /** Goes on past the steps the server did not finish, leaving them for later. */
    fun removeAnyway() {
        val s = server ?: return
        if (outcome != RemoveOutcome.ASK) return
        outcome = RemoveOutcome.WORKING
        run(s, fromStep = 0, anyway = true)
    }

    /** Only while asking: gives back the network hold taken in [start] and leaves the screen. */
    fun cancel() {
        if (outcome != RemoveOutcome.ASK) return
        c.networks.releaseAfterRemoval(serverId)
        active = false; steps.clear()
        c.goBack()
    }

    /**
     * Any failure reading the network counts as having no network, so the network step is left
     * out.
     */
    private fun hasNetwork(s: Server): Boolean = runCatching {
        c.networks.me()?.peers?.any { it.serverId == s.id } == true
    }.getOrDefault(false)

    private fun run(s: Server, fromStep: Int, anyway: Boolean) { c.scope.launch {
        var keep = false
        var sent = false
        // 1) Sign this device out of the server itself. Needs the server to answer.
        val signout = steps.firstOrNull { it.id == "signout" }
        if (signout != null && signout.state != RemoveStep.State.DONE) {
            signout.state = RemoveStep.State.WORKING; signout.note = ""
            // The signout step is only added in start when s.paired is non-null.
            val p = s.paired!!
            val sameServer = peek(s)
            // If the address now reaches another server, nothing is sent. The note for this server
            // is dropped as well.
            if (movedAway(s, p.deviceId) || sameServer == Peek.OTHER) {
                // The address now reaches another server, so there is nothing here to sign out of.
                signout.state = RemoveStep.State.SKIPPED
                signout.note = MOVED_NOTE
                dropNote(s)
            } else { val r = withContext(c.p.io) { runCatching {
                c.pair.onServerPublic(s) { base, fp, d -> c.pair.api.revokeDevice(base, fp, p.deviceId, d) }
            }.getOrNull() }
            when {
                r is AppResult.Ok -> { signout.state = RemoveStep.State.DONE; signout.note = "Signed out" }
                // These codes count as already signed out only when the error is not an offline
                // one.
                r is AppResult.Err && !r.offline &&
                    (r.code == "device_revoked" || r.code == "no_key" || r.code == "not_found") -> {
                    // The server already treats this device as signed out. Same end state.
                    signout.state = RemoveStep.State.DONE; signout.note = "Already signed out"
                }
                // Refused, did not answer, or could not be confirmed as the same server.
                r != null && !(r is AppResult.Err && r.offline) ||
                    sameServer != Peek.SAME -> {
                    val unreachable = r == null ||
                        (r is AppResult.Err && r.offline)
                    if (anyway) {
                        // Left for later: a note carries the sign-out until the server answers.
                        signout.state = RemoveStep.State.SKIPPED; signout.note = "Left for later"
                        keep = true
                    } else {
                    signout.state = RemoveStep.State.FAILED
                    signout.note = if (unreachable) "${s.name} did not answer"
                        else (r as? AppResult.Err)?.message ?: "It did not sign this device out"
                    message = if (unreachable)
                        "${s.name} did not answer, so this device could not be signed out of it. " +
                            "Nothing has been changed yet."
                    else
                        "${s.name} would not sign this device out (${signout.note}). " +
                            "Nothing has been changed yet."
                    // Returning here leaves later steps untouched. Retry or removeAnyway runs
                    // again from the top, and DONE steps are passed over.
                    outcome = RemoveOutcome.ASK; return@launch
                }  // offered options, nothing forgotten
                    }
                // The same server went silent while signing this device out: it dropped the
                // private network before its reply could arrive.
                else -> { signout.state = RemoveStep.State.DONE; signout.note =
                    "Sent · ${s.name} dropped the private network before it answered"; sent = true }
            }}
        }
        // 2) Take this device's key off the server.
        val revoke = steps.firstOrNull { it.id == "revoke" }
        // SKIPPED is passed over too, so a KEPT answer is not asked again on retry.
        if (revoke != null && revoke.state != RemoveStep.State.DONE && revoke.state != RemoveStep.State.SKIPPED) {
            revoke.state = RemoveStep.State.WORKING; revoke.note = ""
            when (c.access.revoke(s)) {
                AccessRevoke.DONE -> { revoke.state = RemoveStep.State.DONE; revoke.note = "Key removed" }
                AccessRevoke.GONE -> { revoke.state = RemoveStep.State.DONE; revoke.note = "Already gone" }
                // It answered and refused: it is the last key that could still sign in.
                AccessRevoke.KEPT -> { revoke.state = RemoveStep.State.SKIPPED; revoke.note = "Kept: it is the only key that signs in" }
                else -> {
                    if (anyway) {
                        // Left for later: a note carries the key removal until the server answers.
                        revoke.state = RemoveStep.State.SKIPPED; revoke.note = "Left for later"; keep = true
                    } else {
                    revoke.state = RemoveStep.State.FAILED; revoke.note = "${s.name} did not answer"
                    message = "${s.name} did not answer, so this device's key could not be taken off " +
                        "it. Nothing has been changed yet."
                    outcome = RemoveOutcome.ASK; return@launch
                    }
                }
            }
        }
        // 3) Remove the private network from this device.
        val net = steps.firstOrNull { it.id == "network" }
        // removeNetwork reports no failure, so this step always ends DONE.
        if (net != null) { net.state = RemoveStep.State.WORKING; removeNetwork(s); net.state = RemoveStep.State.DONE; net.note = "Removed" }
        else c.networks.releaseAfterRemoval(s.id)
        val forget = steps.firstOrNull { it.id == "forget" }
        forget?.state = RemoveStep.State.WORKING
        // The note is written before c.remove, so the note still holds the full Server once it is
        // gone from the list.
        if (keep || sent) keepNote(s)
        val p = s.paired
        // The pairing key stays while anything is left for the server to finish.
        if (p != null && !keep && !sent) c.pair.forgetKeyFor(p.serverId, s)
        // Local data is kept only for a LibreVault key left for later. finishNote or the expiry in
        // tick runs forgetLocal for it afterwards.
        if (!s.libreAccess || !keep) forgetLocal(s)  // a LibreVault key left for later still needs its local data
        ServerAppIcons.forget(s.id)
        c.remove(s)
        forget?.state = RemoveStep.State.DONE
        if (keep && s.libreAccess) {
            message = "${s.name} was removed. When it answers, this device's key comes off."
            outcome = RemoveOutcome.DONE_LEFT
        } else if (keep) {
            message = "${s.name} was removed here, but it did not answer. Still on ${s.name}: " +
                "this device's sign-in, with the SSH key and private-network connection it gave " +
                "this device. Nothing else on it was touched. ${Brand.name} keeps a note and " +
                "finishes this the next time ${s.name} answers."
            outcome = RemoveOutcome.DONE_LEFT
        } else {
            message = "${s.name} was removed." +
                (if (p != null) " This device was signed out of it, so its SSH key and " +
                    "private-network connection for this device are gone from the server too." else "")
            outcome = RemoveOutcome.DONE
        }
    } }

    /** Delete everything this device keeps for a server. */
    internal fun forgetLocal(s: Server) {
        runCatching { c.keys.forget(s) }
        // Each kind is removed on its own, so one failure does not stop the rest.
        for (kind in listOf(SecretKind.DISK_PASSWORD, SecretKind.ROOT_PASSWORD, SecretKind.COMPANY_KEY))
            runCatching { c.secrets.remove(kind, s.id) }
        c.secretsRev++
        // If the vault could not forget the server now, queue it for [tellVault].
        (c.p.serverSecrets as? LibreVaultSecrets)?.let { vault ->
            val ok = runCatching { vault.forgetServer(s.id) }.getOrDefault(false)
            // distinct keeps repeated failures for the same id from queuing it twice.
            if (!ok) c.updateSettings(c.settings.copy(vaultForgetPending =
                (c.settings.vaultForgetPending + s.id).distinct()))
        }
    }

    /** Drop the server's peer from this device's private network. */
    private suspend fun removeNetwork(s: Server) {
        val d = c.networks.me()
        if (d == null) { c.networks.releaseAfterRemoval(s.id); return }
        c.updateSettings(
            c.settings.copy(vpnDevices = c.settings.vpnDevices.map {
                // Only this device's own entry loses the peer. Other devices' entries are left as
                // they are.
                if (it.id == d.id) it.copy(peers = it.peers.filter { p -> p.serverId != s.id }) else it
            })
        )
        // Give back the hold taken in start.
        c.networks.releaseAfterRemoval(s.id)
        c.networks.rev++
        // Push the change to the network.
        runCatching { c.networks.sync() }
    }

    /** Asks the server who it is now: OTHER when it answers as another server this device is
     *  paired with, SAME when it does not, NONE without an answer. */
    private suspend fun peek(s: Server): Peek {
        val live = withContext(c.p.io) { runCatching {
            c.pair.onServerPublic(s) { base, fp, d -> c.pair.api.capabilities(base, fp, d) }
        }.getOrNull() }
        val answered = (live as? AppResult.Ok)?.value ?: return Peek.NONE
        // Blank ids are dropped so they never count as a match.
        val answering = (listOf(answered.serverId) + answered.formerIds).filter { it.isNotBlank() }.toSet()
        // The server being removed is left out of the match.
        val known = c.servers.any { o ->
            o.id != s.id && o.paired.let { p -> p != null &&
                (p.serverId in answering || p.formerIds.any { f -> f in answering }) } }
        return if (known) Peek.OTHER else Peek.SAME
    }

    /** True when another paired server carries this server's ids, or a recorded server move
     *  involves its ids or the device id. */
    internal fun movedAway(server: Server, deviceId: String): Boolean {
        val p = server.paired ?: return false
        val ids = (listOf(p.serverId) + p.formerIds).filter(String::isNotBlank).toSet()
        if (c.servers.any { it.id != server.id && it.paired.let { q -> q != null &&
            (q.serverId in ids || q.formerIds.any { f -> f in ids }) } }) return true
        // Recorded server moves count too.
        val moves = c.settings.serverMoves
        return moves.any { m ->
            val moved = (listOf(m.carriedId, m.asideId) + m.carriedFormer).filter(String::isNotBlank).toSet()
            // The device id is checked against recorded moves too, not only the server ids.
            ids.any { it in moved } || deviceId in moved
        }
    }

    /** True when the server now answers as another paired server. */
    private suspend fun answeredByOther(s: Server): Boolean = peek(s) == Peek.OTHER

    /** Throw away a note that no longer means something. */
    private fun dropNote(s: Server) {
        if (c.settings.pendingCleanups.any { it.server.id == s.id }) {
            c.updateSettings(c.settings.copy(pendingCleanups = c.settings.pendingCleanups.filter { n -> n.server.id != s.id }))
            c.say("The sign-out left for ${s.name} was dropped, because that server moved " +
                "and its old address now reaches the new one.")
        }
    }

    /** Drops any note kept for this server, without telling the user. */
    fun dropPending(s: Server) {
        if (c.settings.pendingCleanups.any { it.server.id == s.id })
            c.updateSettings(c.settings.copy(pendingCleanups = c.settings.pendingCleanups.filter { n -> n.server.id != s.id }))
    }

    /** Writes down what is left to do, so [tick] can finish it when the server answers. */
    private fun keepNote(s: Server) {
        // For a LibreVault note the deviceId slot holds c.access.keyFp(s), not a device id.
        // Filtering first keeps at most one note per server.
        if (s.libreAccess) {
            c.updateSettings(c.settings.copy(pendingCleanups =
                c.settings.pendingCleanups.filter { n -> n.server.id != s.id } +
                    PendingCleanup(s, c.access.keyFp(s), c.p.now().toLong())))
            return
        }
        val p = s.paired ?: return
        c.updateSettings(c.settings.copy(pendingCleanups =
            c.settings.pendingCleanups.filter { n -> n.server.id != s.id } +
                PendingCleanup(s, p.deviceId, c.p.now().toLong())))
    }

    fun tick() {
        tellVault()
        // A note for a server that has since moved points at the wrong server: drop it.
        for (n in c.settings.pendingCleanups.filter { movedAway(it.server, it.deviceId) }) dropNote(n.server)
        // Notes older than NOTE_LIFE_MS are given up, and the user is told.
        val now = c.p.now().toLong()
        for (n in c.settings.pendingCleanups
            .filter { it.since > 0L && now - it.since > NOTE_LIFE_MS }) {
            n.server.paired?.let { c.pair.forgetKeyFor(it.serverId, n.server) }
            if (n.server.libreAccess) forgetLocal(n.server)
            c.updateSettings(c.settings.copy(pendingCleanups =
                c.settings.pendingCleanups.filter { q -> q.server.id != n.server.id }))
            c.say("${n.server.name} did not answer for two weeks, so the note about signing " +
                "this device out of it was dropped.")
        }
        val notes = c.settings.pendingCleanups
        // trying keeps a second batch from starting while one is still running.
        if (notes.isEmpty() || trying) return
        // Never alongside a running removal.
        if (active && outcome == RemoveOutcome.WORKING) return
        val now2 = c.p.now().toLong()
        // Every minute while any note is under a day old, otherwise hourly.
        val interval = if (notes.any {
                !(it.since > 0L && now2 - it.since > OVERDUE_AFTER)
            }) NOTE_RETRY_MILLIS else OVERDUE_RETRY_MILLIS
        if (now2 - lastTry < interval) return
        // lastTry is set before the batch runs, so a failing batch still waits a full interval.
        lastTry = now2
        trying = true
        c.scope.launch {
            // notes is the list read before launch. finishNote's result is not used, because each
            // call removes its own note when it finishes.
            try { for (n in notes) finishNote(n) }
            finally { trying = false }
        }
    }

    /** Retries the queued vault forgets; ids forgotten, or tried VAULT_TRIES times, leave the queue. */
    internal fun tellVault() {
        val pending = c.settings.vaultForgetPending
        val vault = c.p.serverSecrets as? LibreVaultSecrets ?: return
        if (pending.isEmpty() || vault.status != SecretsStatus.AVAILABLE) return
        // A throw or a false from forgetServer both count as a failed try.
        val gone = pending.filter { id -> runCatching { vault.forgetServer(id) }.getOrDefault(false) }
        // After VAULT_TRIES failed tries, stop asking.
        val giveUp = pending.filter { it !in gone }.filter { id ->
            vaultTries.merge(id, 1, Int::plus)!! >= VAULT_TRIES
        }
        val resolved = (gone + giveUp).toSet()
        if (resolved.isEmpty()) return
        for (id in resolved) vaultTries.remove(id)
        // Both forgotten and given-up ids leave the queue in a single settings write.
        c.updateSettings(c.settings.copy(vaultForgetPending = pending - resolved))
    }

    private val vaultTries = HashMap<String, Int>()
    private val VAULT_TRIES = 5

    /** Try to finish one note; true once it no longer needs asking. */
    suspend fun finishNote(n: PendingCleanup): Boolean {
        val s = n.server
        if (s.libreAccess) {
            val r = c.access.revoke(s)
            // KEPT counts as finished: the key stays on the server, and there is nothing more to
            // retry.
            if (r != AccessRevoke.DONE && r != AccessRevoke.GONE && r != AccessRevoke.KEPT) return false
            forgetLocal(s)
            // A paired server still needs its sign-out below.
            if (s.paired == null) {
            c.updateSettings(c.settings.copy(pendingCleanups = c.settings.pendingCleanups.filter { q -> q.server.id != s.id }))
            c.say("${s.name} answered, and this device's key was taken off it. The removal is finished.")
            return true
            }
        }
        // For a LibreVault note the deviceId slot holds the key fingerprint, so the device id comes from the server.
        val deviceId = s.paired?.deviceId ?: n.deviceId
        // If the server moved, the note would sign out another server's device: drop it.
        if (movedAway(s, deviceId) || answeredByOther(s)) { dropNote(s); return true }
        val r = withContext(c.p.io) { runCatching {
            c.pair.onServerPublic(s) { base, fp, d -> c.pair.api.revokeDevice(base, fp, deviceId, d) }
        }.getOrNull() }
        // Already gone counts as done too: the note exists to fix that, and it has.
        val finished = r is AppResult.Ok ||
            (r is AppResult.Err && !r.offline && (r.code == "device_revoked" || r.code == "no_key" || r.code == "not_found"))
        if (!finished) return false
        // The pairing key is forgotten only after the server confirms the sign-out.
        s.paired?.let { c.pair.forgetKeyFor(it.serverId, s) }
        c.updateSettings(c.settings.copy(pendingCleanups = c.settings.pendingCleanups.filter { q -> q.server.id != s.id }))
        c.say("${s.name} answered, and this device was signed out of it. The removal is finished.")
        return true
    }

}

/** What a live enquiry tells about the server at an address. */
private enum class Peek { OTHER, SAME, NONE }

/** Notes are given up after 14 days. */
private const val NOTE_LIFE_MS = 14 * 24 * 3600_000L
/**
 * Example: 60,000 ms is one minute.
 */
private const val NOTE_RETRY_MILLIS = 60_000L
private const val MOVED_NOTE =
    "Not needed · the server moved"
/**
 * Example: 3,600,000 ms is one hour.
 */
private const val OVERDUE_RETRY_MILLIS = 3_600_000L
/**
 * Example: 86,400,000 ms is one day.
 */
private const val OVERDUE_AFTER = 24 * 3600_000L
