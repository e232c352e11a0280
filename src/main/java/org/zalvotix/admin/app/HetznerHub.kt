package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.hetzner.HetznerApi
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.HetznerProvider
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.RemoteServer

/**
 * Hetzner as a hosting company: asks the account which servers it holds and builds the
 * [org.zalvotix.admin.provider.HostingProvider] the rest of the app talks to. The token
 * itself is stored and checked through `c.providers`.
 */
class HetznerHub(private val c: Controller) : HostHub {

    override val id: String = ID

    /** What each listed server is, by its Hetzner id. */
    override val remote = mutableStateMapOf<String, RemoteServer>()
    override var remoteList by mutableStateOf<List<RemoteServer>>(emptyList())
    override var remoteBusy by mutableStateOf(false)
    override var remoteError by mutableStateOf<String?>(null)

    /** The `HostingProvider` the rest of the app talks to. It only gets an API while connected. */
    override val provider: HostingProvider by lazy {
        // The lambda is checked on every call, so this provider, built once, gets no API after a
        // disconnect.
        HetznerProvider(c.p) { if (connected) api() else null }
    }

    // Hetzner's provider id.
    companion object {
        /**
         * Same string as HetznerKeyHub.ID; both name the Hetzner entry in c.providers.
         */
        const val ID = "hetzner-cloud"
    }

    // The API client, built again only when the stored fields change.
    private var cached: Pair<Map<String, String>, HetznerApi>? = null

    fun api(): HetznerApi? {
        // Returns null until companyKeys is ready and fields are stored for ID.
        c.secretsRev; if (!c.companyKeys.ready) return null
        val fields = c.providers.stored(ID) ?: return null
        // The cache is reused only when the stored fields equal those it was built from.
        cached?.let { if (it.first == fields) return it.second }
        // A missing or blank token gives null and leaves the cache as it was.
        val token = fields["token"]?.takeIf { it.isNotBlank() } ?: return null
        return HetznerApi(c.p.http, token, c.providers.bases[ID] ?: "https://api.hetzner.cloud/v1") {
            // The client's waits go through c.p.sleep.
            c.p.sleep(it.toLong())
        }.also { cached = fields to it }
    }

    // Connected when a token is stored and its state is not failed, off or locked.
    override val connected: Boolean
        get() { c.secretsRev; return ID in c.providers.connectedIds && c.providers.stored(ID) != null
            && c.providers.state(ID).conn.let { it != ConnState.FAILED && it != ConnState.OFF && it != ConnState.LOCKED } }

    /** Lists the account's servers into [remote] and [remoteList]. */
    override fun loadRemote() {
        // One listing at a time; the finally clears remoteBusy even on failure.
        if (remoteBusy) return
        remoteBusy = true; remoteError = null
        c.scope.launch {
            try {
                val listed = withContext(c.p.io) { provider.servers() }
                remoteList = listed
                // Clearing before refilling drops servers the account no longer lists; on failure
                // both remote and remoteList keep the last answer.
                remote.clear()
                listed.forEach { remote[it.id] = it }
            } catch (e: HostFailure) {
                // A code of zero or less means no HTTP answer came back.
                remoteError = "Hetzner would not list the servers (${if (e.code > 0) e.code else "no answer"})."
            } catch (e: Exception) {
                remoteError = "Couldn't reach Hetzner."
            } finally {
                remoteBusy = false
            }
        }
    }

    /** One server, asked about again and put back into [remote]. */
    override fun loadOne(s: Server) {
        // A server with no serviceName has no Hetzner id and is skipped.
        val id = s.provider.serviceName ?: return
        c.scope.launch {
            try {
                val listed = withContext(c.p.io) { provider.servers() }
                // A server missing from the list keeps its old entry in remote.
                val found = listed.firstOrNull { it.id == id } ?: return@launch
                remote[id] = found
            } catch (_: Exception) {
                // Keeping last time's answer is all there is.
            }
        }
    }

    /** The inventory row a remote server already is: by its Hetzner id first, then by its IP. */
    override fun linked(r: RemoteServer): Server? =
        c.servers.firstOrNull { it.provider.type == ProviderType.HETZNER && it.provider.serviceName == r.id }
            ?: r.ip?.takeIf { it.isNotBlank() }?.let { ip -> c.servers.firstOrNull { it.host == ip } }

    /** Its provider handle, carrying the remote server's id. */
    override fun providerOf(r: RemoteServer) = Provider(ProviderType.HETZNER, ID, r.id)
}
