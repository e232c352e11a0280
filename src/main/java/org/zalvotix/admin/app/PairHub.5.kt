package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult

class PairHub(
    private val controller: Controller,
    val api: AppApi,
) {
    // Set the default way to reach a server, without a trailing slash.
    fun setDefaultWay(s: Server, way: String?) {
        val i = controller.servers.indexOfFirst { it.id == s.id }
        // The server may have been removed meanwhile; then nothing is changed or saved.
        if (i < 0) return
        controller.servers[i] =
            controller.servers[i].copy(pinnedUrl = way?.trimEnd('/'))
        controller.save()
    }

    // Wipe what an old member left on the server. Returns null on success,
    // or the line to show on failure.
    suspend fun wipeLeft(s: Server, id: String, username: String): String? {
        val r = withContext(controller.p.io) {
            onServer(s) { base, user, pass ->
                api.wipeLeft(base, user, id, username, pass)
            }
        }
        // Reloads whether the call worked or not, so the list shows the server's state after a
        // failed wipe as well.
        loadAppPeople(s)
        return when {
            (r is AppResult.Ok) -> null
            (r is AppResult.Err && r.code == "owner_only") -> "Only an Owner can wipe it."
            (r is AppResult.Err && r.code == "still_here") ->
                "That person is still here. Reset their vault instead."
            // Nothing of theirs is left on the server.
            (r is AppResult.Err && (r.code == "not_found" || r.status == 404)) ->
                "Nothing of theirs is left on ${s.name}."
            // Specific codes are checked first, so a known refusal wins over the generic offline
            // line.
            r is AppResult.Err && r.offline -> "Couldn't reach ${s.name}."
            r is AppResult.Err -> r.message
            else -> null
        }
    }

    // Turn root login on or off for a person. Returns a friendly line on
    // failure, null on success.
    suspend fun setRootLogin(s: Server, id: String, enabled: Boolean): String? {
        val r = withContext(controller.p.io) {
            onServer(s) { base, user, pass ->
                api.setRootLogin(base, user, id, enabled, pass)
            }
        }
        loadAppPeople(s)
        return when {
            r is AppResult.Ok -> null
            r is AppResult.Err && r.code == "root_locked" -> "The first Owner always has root login."
            r is AppResult.Err && r.offline -> "Couldn't reach ${s.name}."
            r is AppResult.Err -> r.message
            else -> null
        }
    }

    /**
     * Reset this person's vault on the server. Returns null on success, or the line to show on
     * failure.
     */
    suspend fun resetVault(s: Server, id: String, username: String): String? {
        val r = withContext(controller.p.io) {
            onServer(s) { base, user, pass ->
                api.vaultReset(base, user, id, username, pass)
            }
        }
        loadAppPeople(s)
        return when {
            r is AppResult.Ok -> null
            r is AppResult.Err && r.code == "owner_only" -> "Only an Owner can reset a vault."
            r is AppResult.Err && r.code == "nothing_to_reset" -> "They have no vault to reset."
            r is AppResult.Err && r.code == "not_a_member" -> "Only another person's vault can be reset."
            r is AppResult.Err && r.offline -> "Couldn't reach ${s.name}."
            r is AppResult.Err -> r.message
            else -> null
        }
    }

    // Last error from adding this phone's key, by server id.
    private val sshKeyFailed: SnapshotStateMap<String, String> = mutableStateMapOf()

    // Servers whose key was taken but still waits for the unlock step, with
    // the time that was reported.
    val unlockPending: SnapshotStateMap<String, Long> = mutableStateMapOf()

    // Add this phone's key to the server. Returns null on success, or the
    // line to show on failure.
    suspend fun addPhoneKey(s: Server): String? {
        if (s.paired == null) return "This server isn't paired with this phone."
        // Members are turned away before this phone's key is made or read.
        if (s.paired.isMember)
            return "Only the owner's devices can add a key. Ask the owner."
        val pub = withContext(controller.p.io) { controller.enroll.devicePublic(true) }
            ?: return "This phone couldn't make or read its key."
        val r = withContext(controller.p.io) { api.sendPhoneKey(s, pub) }
        return when (r) {
            is AppResult.Ok -> {
                // Remember what the server reported about disk unlock and the
                // key in the unlock step.
                val i = controller.servers.indexOfFirst { it.id == s.id }
                // Skipped if the server was removed or unpaired while the call ran. Fields the
                // server didn't report keep their old values.
                if (i >= 0) controller.servers[i].paired?.let { sp ->
                    controller.servers[i] = controller.servers[i].copy(
                        paired = sp.copy(
                            diskUnlock = r.value.diskUnlock ?: sp.diskUnlock,
                            keyInUnlock = r.value.keyInUnlock ?: sp.keyInUnlock
                        )
                    )
                    controller.save()
                }
                // Set on every report of a pending unlock. Cleared only when the key is confirmed
                // in the unlock step; any other answer leaves an earlier entry as it was.
                if (r.value.unlockPending) unlockPending[s.id] = controller.p.now()
                else if (r.value.keyInUnlock == true) unlockPending.remove(s.id)
                controller.enroll.recordKey(s, pub)
                controller.tryAgain(s)
                null
            }
            is AppResult.Err ->
                if (r.offline) "Couldn't reach ${s.name}."
                else { sshKeyFailed[s.id] = r.message; r.message }
        }
    }

}
