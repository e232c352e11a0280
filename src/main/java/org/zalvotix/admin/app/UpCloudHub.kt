/*
 * Lists UpCloud servers live from the account's stored token and matches them to servers in the
 * fleet. api() builds a client from the stored credentials and reuses it, and the lazy provider
 * gets it only while connected is true. loadRemote refreshes the observable list and id map on the
 * controller scope and turns failures into a message, while loadOne refreshes one entry by its
 * UUID. linked and providerOf map between remote servers and fleet entries.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.RemoteServer
import org.zalvotix.admin.provider.UpCloudProvider
import org.zalvotix.admin.upcloud.UpCloudApi

/**
 * UPCLOUD — the servers listed live from the account, and how they link to the fleet.
 */
class UpCloudHub(private val c: Controller) : HostHub {

       override val id: String = "upcloud"

       override val remote = mutableStateMapOf<String, RemoteServer>()
       override var remoteList by mutableStateOf<List<RemoteServer>>(emptyList())
       override var remoteBusy by mutableStateOf(false)
       override var remoteError by mutableStateOf<String?>(null)

       /** Live against the stored token; no API while the account is not connected. */
       override val provider: HostingProvider by lazy { UpCloudProvider(c.p) { if (connected) api() else null } }

       /**
        * Pairs the credential map a client was built from with that client, so a later call reuses
        * the client only while the stored map is equal.
        */
       private var cached: Pair<Map<String, String>, UpCloudApi>? = null

       fun api(): UpCloudApi? {
             c.secretsRev
             if (!c.companyKeys.ready) return null
             val vars = c.providers.stored("upcloud") ?: return null
             // Reuse the client while the stored credentials are unchanged.
             cached?.takeIf { it.first == vars }?.let { return it.second }
             // A missing or blank token returns null before a client is built, leaving the cache
             // as it was.
             val token = vars["token"]?.takeIf { it.isNotBlank() } ?: return null
             // A base URL stored for upcloud overrides the default, and the client's pauses go
             // through c.p.sleep.
             return UpCloudApi(c.p.http, token, c.providers.bases["upcloud"] ?: "https://api.upcloud.com/1.3") { c.p.sleep(it) }
                   .also { cached = vars to it }
       }

       override val connected: Boolean
             get() {
                   c.secretsRev
                   // Both a connected id and stored credentials are needed; after that, every
                   // state except FAILED, OFF and LOCKED counts as connected.
                   if ("upcloud" !in c.providers.connectedIds || c.providers.stored("upcloud") == null) return false
                   return c.providers.state("upcloud").conn
                         .let { it != ConnState.FAILED && it != ConnState.OFF && it != ConnState.LOCKED }
             }

       override fun loadRemote() {
             // A call made while a load is running returns at once, and the finally block clears
             // the flag on every outcome.
             if (remoteBusy) return
             remoteBusy = true
             remoteError = null
             c.scope.launch {
                   try {
                         val list = withContext(c.p.io) { provider.servers() }
                         remoteList = list
                         // The map is cleared before refilling, so a server no longer in the
                         // account drops out.
                         remote.clear()
                         list.forEach { remote[it.id] = it }
                   } catch (e: HostFailure) {
                         // A code of zero or below reads "no answer"; code 401 reads "(401)".
                         remoteError = "UpCloud would not list the servers (" +
                               (if (e.code > 0) "${e.code}" else "no answer") + ")."
                   } catch (e: Exception) {
                         remoteError = "Couldn't reach UpCloud."
                   } finally {
                         remoteBusy = false
                   }
             }
       }

       override fun loadOne(s: Server) {
             // Servers with no stored UUID are skipped; this fetches the whole list, and any
             // failure keeps the previous entry silently.
             val uuid = s.provider.serviceName ?: return
             c.scope.launch {
                   try {
                         val list = withContext(c.p.io) { provider.servers() }
                         list.firstOrNull { it.id == uuid }?.let { remote[uuid] = it }
                   } catch (_: Exception) {
                   }
             }
       }

       /** Linked by the UUID we stored, else by a server at the same address. */
       override fun linked(r: RemoteServer): Server? =
             c.servers.firstOrNull { it.provider.type == ProviderType.UPCLOUD && it.provider.serviceName == r.id }
                   ?: c.servers.firstOrNull { !r.ip.isNullOrBlank() && it.host == r.ip }

       /**
        * The UUID becomes the service name, which is what linked matches first.
        */
       override fun providerOf(r: RemoteServer): Provider = Provider(ProviderType.UPCLOUD, "upcloud", r.id)

       companion object {
             const val ID = "upcloud"
       }
}
