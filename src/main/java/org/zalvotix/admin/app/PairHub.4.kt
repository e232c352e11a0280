package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppPerson
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.LeftBehind
import org.zalvotix.admin.oneapp.SshGrant

// This file is one part of the PairHub class. It shows the code that hands out SSH access
// to a server, looks up a member's role, and loads the app's people and left-behind lists.
// Members used here but declared in the other parts:
//   val api: AppApi
//   fun publicOf(s: Server): String?
//   fun routeFor(s: Server): String
//   fun <T> onServer(s: Server, f: (String, String, String) -> AppResult<out T>): AppResult<T>
//   fun hostOf(address: String): String?
//   internal fun isPrivateAddress(host: String): Boolean
//   companion object

/**
 * Talks to a server's own app, addressed by the route this device has to it.
 */
class PairHub(internal val c: Controller) {

    // The people the app lists, per server.
    val appPeople = mutableStateMapOf<String, List<AppPerson>>()

    // The address each server was last reached at.
    private val lastGood = hashMapOf<String, String>()

    // A server that refused this device's SSH key, with the reason — remembered so check
    // can say why.
    val sshKeyFailed = mutableStateMapOf<String, String>()

    // Servers this device has asked for an SSH grant.
    private val sshAsked = HashSet<String>()

    // What the app reports as left behind, per server.
    val appLeft = mutableStateMapOf<String, List<LeftBehind>>()

    /** Give the server this device's SSH key (unless the grant is already settled) and record
     *  the connection details — user, port, addresses and host keys — on the stored server. */
    private suspend fun giveSshNow(id: String, grant: SshGrant, force: Boolean = false) {
        var g = grant
        // A key already installed (and not still missing from a disk unlock) on a server whose
        // host keys are known: no need to send the key again, only record the details.
        val settled = !force && g.keyInstalled && (g.diskUnlock != true || g.keyInUnlock != false) &&
            c.servers.firstOrNull { it.id == id }?.hostKeys?.isNotEmpty() == true
        if (!settled) {
            // Without this device's public key there is nothing to send, so return before
            // recording any details.
            val key = withContext(c.p.io) { runCatching { c.enroll.devicePublic(true) }.getOrNull() } ?: return
            val s = c.servers.firstOrNull { it.id == id } ?: return
            val r = withContext(c.p.io) {
                onServer(s) { host, user, pass -> api.sshKey(host, user, key, pass) }
            }
            when (r) {
                is AppResult.Ok -> {
                    sshKeyFailed.remove(id)
                    // Take user and ports from the reply, falling back to the earlier grant, and
                    // mark the key installed.
                    g = SshGrant(r.value.user ?: g.user, r.value.ports.ifEmpty { g.ports }, true, r.value.hostKeys)
                    c.enroll.recordKey(s, key)
                }
                is AppResult.Err -> {
                    // Forget the request so the grant can be asked for again. An offline failure
                    // is not recorded as a refusal.
                    sshAsked.remove(id)
                    if (!r.offline) {
                        sshKeyFailed[id] = r.message
                        c.p.log("check " + s.name + " ssh: the server refused this device's key (" +
                            r.code + "): " + r.message)
                    }
                }
            }
        }
        // Look the index up again, because the list may have changed while the calls above were
        // suspended.
        val i = c.servers.indexOfFirst { it.id == id }
        if (i < 0) return
        val server = c.servers[i]
        val seen = lastGood[id]?.let { hostOf(it) }
        val seenPrivate = seen?.takeIf { isPrivateAddress(it) }
        // The public address: the stored host if it is one, else the last good one, else the
        // server's own public address.
        val publicHost = (server.host.takeUnless { it.isBlank() || isPrivateAddress(it) }
            ?: seen?.takeUnless { isPrivateAddress(it) }
            ?: publicOf(server)
            ?: "")
            .ifBlank { server.host.ifBlank { seen ?: "" } }
        // Use the last good address if it is private, else the stored private host. Failing both,
        // use the stored host when it is private and not the public one, else empty.
        val privateHost = seenPrivate ?: server.privateHost.ifBlank {
            server.host.takeIf { it.isNotBlank() && isPrivateAddress(it) && it != publicHost } ?: ""
        }
        val port = g.ports.firstOrNull() ?: server.sshPort
        if (g.hostKeys.isNotEmpty()) {
            // Record the host keys the server reported for its addresses.
            withContext(c.p.io) { c.enroll.storeHostKeys(publicHost, privateHost, port, g.hostKeys) }
        }
        val updated = server.copy(
            host = publicHost,
            privateHost = privateHost,
            sshUser = g.user ?: server.sshUser,
            sshPort = port,
            hostKeys = g.hostKeys.ifEmpty { server.hostKeys }
        )
        // Save only on a real change, and recompute the route from the new addresses.
        if (updated != server) {
            c.servers[i] = updated.copy(route = routeFor(updated))
            c.save()
        }
    }

    /**
     * Use the fallback when the people are not loaded or the username is not listed.
     */
    fun roleOf(s: Server, username: String, fallback: String): String =
        appPeople[s.id]?.firstOrNull { it.username == username }?.role ?: fallback

    suspend fun loadAppPeople(s: Server) {
        if (c.demo) return
        val paired = s.paired
        // Only non-member pairings load the lists.
        if (paired == null || paired.isMember()) return
        // A failed call leaves the previous list in place.
        withContext(c.p.io) { onServer(s) { host, user, pass -> api.people(host, user, pass) } }
            .okOrNull?.let { appPeople[s.id] = it }
        withContext(c.p.io) { onServer(s) { host, user, pass -> api.leftBehind(host, user, pass) } }
            .okOrNull?.let { appLeft[s.id] = it }
    }
}
