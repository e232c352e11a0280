/*
 * Connects a Contabo account to the app's server list. It builds an API client from four stored
 * credentials, lists the remote servers in the background and publishes them as Compose state. The
 * provider gets a client only while the connection counts as live. api() keeps one client per
 * stored credential map until that map changes. loadRemote replaces the whole list, while loadOne
 * refreshes a single entry and keeps the old state on failure.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.contabo.ContaboApi
import org.zalvotix.admin.contabo.ContaboKeys
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.ContaboProvider
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.RemoteServer

class ContaboHub(private val c: Controller) : HostHub {

    override val id = ID
    override val remote = mutableStateMapOf<String, RemoteServer>()
    override var remoteList by mutableStateOf<List<RemoteServer>>(emptyList())
    override var remoteBusy by mutableStateOf(false)
    override var remoteError by mutableStateOf<String?>(null)

    override val provider: HostingProvider by lazy { ContaboProvider(c.p) { if (connected) api() else null } }

    /**
     * Returns null unless clientId, clientSecret, apiUser and apiPassword are all present and
     * non-blank, so a partly filled set never builds a client.
     */
    private fun keysOf(m: Map<String, String>): ContaboKeys? {
        val cid = m["clientId"]
        val sec = m["clientSecret"]
        val u = m["apiUser"]
        val pw = m["apiPassword"]
        return if (cid.isNullOrBlank() || sec.isNullOrBlank() || u.isNullOrBlank() || pw.isNullOrBlank())
            null else ContaboKeys(cid, sec, u, pw)
    }

    // Built lazily and reused while the stored keys stay the same.
    private var cached: Pair<Map<String, String>, ContaboApi>? = null
    fun api(): ContaboApi? {
        c.secretsRev // read so changes to the secrets are tracked
        // Nothing is read from storage until the company keys are ready.
        if (!c.companyKeys.ready) return null
        val m = c.providers.stored(ID) ?: return null
        // The cache check compares the whole map by value, so editing only apiPassword gives an
        // unequal map and a fresh client.
        cached?.let { if (it.first == m) return it.second }
        val k = keysOf(m) ?: return null
        return ContaboApi.at(c.p.http, k, c.p.now, c.providers.bases[ID]).also { cached = m to it }
    }

    override val connected: Boolean get() {
        c.secretsRev
        // The id must be in connectedIds and have stored credentials, and its state must not be
        // FAILED, OFF or LOCKED; every other state counts as connected.
        return ID in c.providers.connectedIds && c.providers.stored(ID) != null &&
            c.providers.state(ID).conn.let { it != ConnState.FAILED && it != ConnState.OFF && it != ConnState.LOCKED }
    }

    override fun loadRemote() {
        // Overlapping loads are refused, and finally resets remoteBusy even when the fetch throws.
        if (remoteBusy) return
        remoteBusy = true; remoteError = null
        c.scope.launch {
            try {
                val list = withContext(c.p.io) { provider.servers() }
                remoteList = list
                // Clearing before refilling drops servers that are gone remotely; for a duplicate
                // id, the last entry wins.
                remote.clear()
                list.forEach { remote[it.id] = it }
            } catch (e: HostFailure) {
                // A code of 0 or below reads "no answer", while 503 reads "(503)".
                remoteError = "Contabo would not list the servers (${if (e.code > 0) e.code else "no answer"})."
            } catch (e: Exception) {
                remoteError = "Couldn't reach Contabo."
            } finally {
                remoteBusy = false
            }
        }
    }

    override fun loadOne(s: Server) {
        val svc = s.provider.serviceName ?: return
        c.scope.launch {
            try {
                // The full list is fetched but only the entry matching serviceName is stored; with
                // no match, the map stays as it was.
                val rs = withContext(c.p.io) { provider.servers() }.firstOrNull { it.id == svc } ?: return@launch
                remote[svc] = rs
            } catch (e: Exception) { /* leave the last known state */ }
        }
    }

    /**
     * An explicit Contabo link by service name wins; otherwise any saved server whose host equals
     * a non-blank remote IP matches.
     */
    override fun linked(r: RemoteServer): Server? =
        c.servers.firstOrNull { it.provider.type == ProviderType.CONTABO && it.provider.serviceName == r.id }
            ?: c.servers.firstOrNull { !r.ip.isNullOrBlank() && it.host == r.ip }

    /**
     * The service name set here is what the first lookup in linked matches.
     */
    override fun providerOf(r: RemoteServer): Provider = Provider(ProviderType.CONTABO, ID, r.id)

    companion object { const val ID = "contabo" }
}
