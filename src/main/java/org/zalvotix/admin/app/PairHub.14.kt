package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.Redeemed
import org.zalvotix.admin.oneapp.RedeemedSsh
import org.zalvotix.admin.ui.ServerAppIcons

// Pairs servers: finishing the handshake with a server, and unpairing.
class PairHub(private val controller: Controller, private val issue: SnapshotStateMap<String, String>) {

    /** Id of a saved server a pairing falls back to when no entry matches the answered server.
     *  While null, a finished pairing selects the saved server and opens Home. */
    var attachTo: String? = null

    /** Save the server a redeemed invite paired with.
     *  [expectedId], when set, must be the answered server id or one of its former ids, else
     *  nothing is kept. Returns true unless the pairing failed. */
    // `probeAfter` checks reach and loads the server once it is saved.
    private suspend fun finish(
        result: AppResult<Redeemed>,
        expectedId: String?,
        addresses: List<String>,
        pins: Map<String, String>,
        used: String,
        probeAfter: Boolean = true,
        ssh: RedeemedSsh? = null,
        // true leaves the phase unchanged instead of setting it to DONE.
        hold: Boolean = false,
    ): Boolean {
        when (result) {
            is AppResult.Err -> { phase = PairPhase.FAILED; message = result.message }
            is AppResult.Ok -> {
                val r = result.value
                // The check comes before storeKey, so a key from a server that answered under
                // another id is never stored. A former id still matches, so a server whose id
                // changed can be paired again.
                if (expectedId != null && r.serverId != expectedId && expectedId !in r.formerIds) {
                    phase = PairPhase.FAILED
                    message = "That address answered as a different server, so nothing was kept."
                    steps.fail()
                    return false
                }
                storeKey(r.serverId, r.key)
                // The address that was used comes first, then the ones the handshake offered.
                val fresh = Paired(r.serverId, (listOf(used) + addresses).distinct(), pins, r.deviceId, r.role, r.person, r.personName, serverVersion = r.serverVersion, needsPassword = r.needsPassword, formerIds = r.formerIds.filter { it != r.serverId })
                // Saved entries for this server, under its current id or a former one. With several,
                // take the one whose addresses share an origin with this pairing, else one online
                // now, else the last one.
                val targets = controller.servers.filter { s ->
                    s.paired?.serverId == r.serverId ||
                        (s.paired?.serverId?.let { it in r.formerIds } == true)
                }
                // Origins of the addresses this pairing used.
                val reach = (listOf(used) + addresses).map { origin(it) }.toSet()
                // The tie-break runs only with two or more matches. With one match that entry is
                // taken, and with none the result is null.
                var mine = if (targets.size >= 2) {
                    targets.firstOrNull { s -> (s.paired?.addresses ?: emptyList()).any { origin(it) in reach } }
                        ?: targets.firstOrNull { controller.reach[it.id] == Reach.ONLINE }
                        ?: targets.last()
                } else {
                    targets.firstOrNull()
                }
                // attachTo is used only when no saved entry matches the answered id or a former
                // id.
                if (mine == null) mine = attachTo?.let { id -> controller.servers.firstOrNull { it.id == id } }
                // If a server move that is not undone swapped the target's entry, use the entry it
                // moved to.
                mine = mine?.let { t ->
                    controller.settings.serverMoves.lastOrNull {
                        // Only the latest move counts, and only one whose entries were swapped,
                        // that is not undone, and that moved away from the target.
                        it.entriesSwapped && it.state != "back" && it.aId == t.id
                    }?.let { move -> controller.servers.firstOrNull { it.id == move.bId } }
                } ?: mine
                // A different server id on the target loses its stored key.
                mine?.paired?.serverId?.takeIf { it != r.serverId }?.let { forgetKey(it) }
                // With no target, a new entry is made with a new id, and its web URL is the
                // address that was used.
                val base = mine ?: Server(id = newId(), name = r.serverName.ifBlank { "ZalvoTix server" }, kind = "home", webUrl = used, isUp = true)
                // Among several entries for one server the answered name wins, unless a server move
                // involves the target. Otherwise an existing entry keeps its own name.
                val displayName = if (targets.size > 1 && r.serverName.isNotBlank() && mine != null &&
                    controller.settings.serverMoves.none { m -> m.aId == mine.id || m.bId == mine.id }
                ) r.serverName else mine?.name ?: r.serverName.ifBlank { "ZalvoTix server" }
                // Keep the web URL only if it shares an origin with one of the paired addresses.
                val keptWeb = mine?.webUrl?.takeIf { w -> fresh.addresses.any { origin(it) == origin(w) } } ?: used
                var updated = base.copy(name = displayName, webUrl = keptWeb, isUp = true, paired = fresh)
                // Fill the SSH hosts from the addresses only where none is set.
                val (publicEp, privateEp) = sshHostsOf(listOf(used) + addresses)
                // ifBlank keeps hosts that are already set. An address with no public or private
                // host leaves an empty string.
                updated = updated.copy(
                    host = updated.host.ifBlank { publicEp ?: "" },
                    privateHost = updated.privateHost.ifBlank { privateEp ?: "" },
                )
                // Take the SSH user, port and host keys the redeem returned, unless it failed;
                // missing values keep the current ones.
                ssh?.takeIf { it.failed == null }?.let { s ->
                    updated = updated.copy(
                        sshUser = s.user ?: updated.sshUser,
                        sshPort = s.port ?: updated.sshPort,
                        hostKeys = s.hostKeys.ifEmpty { updated.hostKeys },
                    )
                }
                controller.upsert(updated)
                // pairedId is the saved entry's id, which can differ from the answered server id.
                pairedId = updated.id
                if (attachTo == null) {
                    controller.select(updated.id)
                    controller.screen = Screen.Home
                }
                if (!hold) phase = PairPhase.DONE
                message = if (r.role == "admin") "Paired as an admin."
                    else "Paired. You see what ${r.serverName.ifBlank { "this server" }} gives you."
                // The server is paired; any issue recorded for it is cleared.
                issue.remove(updated.id)
                if (probeAfter) {
                    // The probe runs on the io dispatcher, and load runs only after the probe has
                    // finished.
                    withContext(controller.p.io) { probe(updated) }
                    load(updated)
                }
                // This runs last, after the entry is saved and, unless probing was skipped, probed
                // and loaded.
                controller.joinSameServerEntries(updated.id)
            }
        }
        // The Err branch relies on this line for steps.fail, while the mismatch path already
        // failed and returned. With hold set, the Ok branch leaves phase as it was, so the result
        // follows the phase from before the call.
        if (phase == PairPhase.FAILED) steps.fail()
        return phase != PairPhase.FAILED
    }

    /** Back to the start. */

    fun reset() {
        phase = PairPhase.IDLE; message = ""; detail = ""
        pendingJoin = null; steps = JoinSteps()
    }

    fun unpair(s: Server) {
        // A server that was never paired is ignored, so no remote call is made and nothing is
        // removed.
        val paired = s.paired ?: return
        controller.scope.launch {
            // Only the remote sign-out runs on io. The local removal below runs back in the
            // launching scope.
            val result = withContext(controller.p.io) { unpairRemote(s, paired) }
            // Forget the key and icon, and remove the server record, whether or not the
            // remote sign-out worked.
            forgetKeyFor(paired.serverId, s)
            ServerAppIcons.forget(s.id)
            controller.remove(s)
            when (result) {
                is AppResult.Ok ->
                    controller.say("${s.name} was removed and this device was signed out of it.")
                is AppResult.Err ->
                    controller.say(
                        "${s.name} was removed here, but ${if (result.offline) "it could not be reached" else "it did not sign this device out (${result.message})"}," +
                            " so the server still lists this device. Remove it from the server's devices list.",
                        true,
                    )
                // A null result is reported the same way as an unreachable server.
                null ->
                    controller.say(
                        "${s.name} was removed here, but it could not be reached, so the server still lists this device. Remove it from the server's devices list.",
                        true,
                    )
            }
        }
    }

}
