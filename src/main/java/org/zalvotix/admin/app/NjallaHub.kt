/*
 * Connects the app to Njalla's API and mirrors its server list in Compose snapshot state. api()
 * builds an NjallaApi from the stored configuration's token and reuses it until that configuration
 * changes. provider calls api() only while connected holds. loadRemote fetches every server on the
 * I/O context and replaces both remoteList and the id-keyed remote map, while loadOne refreshes a
 * single entry. linked matches a remote server to a local one by service name first, then by IP.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.NjallaProvider
import org.zalvotix.admin.provider.RemoteServer

/**
 * Njalla's [HostHub]: a read-only [provider] backed by one API per stored configuration
 * ([api]/[connected]), plus the remote server list kept in snapshot state.
 */
class NjallaHub(private val c: Controller) : HostHub {

    override val id = ID

    override val remote: SnapshotStateMap<String, RemoteServer> = mutableStateMapOf()

    override var remoteList: List<RemoteServer> by mutableStateOf(emptyList())

    override var remoteBusy: Boolean by mutableStateOf(false)

    override var remoteError: String? by mutableStateOf(null)

    /** The API for the stored Njalla configuration, or null while it's absent or locked,
     *  cached for as long as the stored configuration stays the same. */
    private var cached: Pair<Map<String, String>, NjallaApi>? = null

    fun api(): NjallaApi? {
        c.secretsRev // read so that callers observe changes to the secrets
        if (!c.companyKeys.ready) return null
        val config = c.providers.stored(ID) ?: return null
        // The cache is compared by map contents, so any changed key, such as a new token, builds a
        // fresh API.
        cached?.let { if (it.first == config) return it.second }
        // A missing or blank token returns null and leaves the earlier cached pair in place.
        val token = config["token"]?.takeIf { it.isNotBlank() } ?: return null
        val api = NjallaApi(
            c.p.http,
            token,
            c.providers.bases[ID] ?: "https://njal.la/api/1/",
            { ms -> c.p.sleep(ms) },
        )
        cached = config to api
        return api
    }

    /**
     * Built once, but its lambda checks connected and calls api() again on every use, so later
     * secret or state changes still apply.
     */
    override val provider: HostingProvider by lazy { NjallaProvider(c.p) { if (connected) api() else null } }

    override val connected: Boolean
        get() {
            c.secretsRev
            return c.providers.connectedIds.contains(ID) &&
                    c.providers.stored(ID) != null &&
                    c.providers.state(ID).conn.let { it != ConnState.FAILED && it != ConnState.OFF && it != ConnState.LOCKED }
        }

    override fun loadRemote() {
        // Stops overlapping loads; the finally block clears the flag whatever the outcome.
        if (remoteBusy) return
        remoteBusy = true
        remoteError = null
        c.scope.launch {
            try {
                val list = withContext(c.p.io) { provider.servers() }
                remoteList = list
                remote.clear()
                list.forEach { remote[it.id] = it }
            } catch (e: HostFailure) {
                // A code of zero or below is shown as "no answer".
                remoteError = "Njalla would not list the servers (${if (e.code > 0) e.code else "no answer"})."
            } catch (e: Exception) {
                remoteError = "Couldn't reach Njalla."
            } finally {
                remoteBusy = false
            }
        }
    }

    override fun loadOne(s: Server) {
        val id = s.provider.serviceName ?: return
        // Fetches the whole list and keeps only the matching id; if that id is missing or the call
        // fails, the map stays as it was.
        c.scope.launch { try { remote[id] = withContext(c.p.io) { provider.servers() }.firstOrNull { it.id == id } ?: return@launch } catch (_: Exception) {} }
    }

    /**
     * The IP fallback does not check the provider type, and a blank remote IP never matches.
     */
    override fun linked(r: RemoteServer): Server? = c.servers.firstOrNull { it.provider.type == ProviderType.NJALLA && it.provider.serviceName == r.id }
        ?: c.servers.firstOrNull { !r.ip.isNullOrBlank() && it.host == r.ip }

    override fun providerOf(r: RemoteServer): Provider = Provider(ProviderType.NJALLA, "njalla", r.id)

    companion object { const val ID = "njalla" }
}
