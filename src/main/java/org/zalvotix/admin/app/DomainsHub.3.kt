package org.zalvotix.admin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.model.ServerScope
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * Reads each provider's own domain inventory live, and keeps track of the
 * hosts that refused the read.
 */
class DomainsHub {
    companion object {
        /** How long a read of the providers' domains counts as fresh. */
        private const val LINKS_MS = 10 * 60 * 1000L
    }

    private lateinit var controller: Controller

    /** The live read of each provider's domains, keyed by host id. */
    lateinit var inventory: SnapshotStateMap<String, List<HostDomain>>
        private set

    /** Why a host's domains couldn't be read this time around, keyed by host id. */
    lateinit var inventoryErrors: SnapshotStateMap<String, String>
        private set
    private var inventoryAt = 0L
    private var lastTryAt = 0L

    /** Whether [refresh] does anything at all. */
    private var autoRefresh = false

    /** This device's public IP, as found by [findIp]. */
    private lateinit var publicIpState: MutableState<String>
    var publicIp: String
        get() = publicIpState.value
        set(value) { publicIpState.value = value }
    private var ipBusy = false

    /**
     * Hosts whose refusal said the problem is this device's address, keyed by
     * host id.
     */
    lateinit var addressRefused: SnapshotStateMap<String, Boolean>
        private set
    /**
     * The public IP each stored refusal was seen against, keyed by host id.
     */
    private lateinit var ipAtRefusal: HashMap<String, String>
    /**
     * Hosts that read fine again after a stored refusal; [afterLink] runs for
     * each once the whole read has settled.
     */
    private lateinit var recovered: java.util.LinkedHashSet<String>
    /** The pending domain plans, resumed on each refresh. */
    private lateinit var plans: DomainPlans

    /**
     * Reads the domains of every server that isn't a member over its own link,
     * then re-reads every linked host's domains unless a reading younger than
     * [LINKS_MS] is held. [force] re-reads regardless of the reading's age.
     */
    fun refresh(force: Boolean) {
        if (!autoRefresh) return
        // Per-server on purpose: each read runs on its own, so one that fails
        // or is slow doesn't hold up the ones that answered.
        for (server in controller.servers.toList()) {
            if (!controller.hasSsh(server)) continue
            // Members are skipped here.
            if (server.paired?.isMember() == true) continue
            controller.scope.launch { readServer(server, force) }
        }
        // While a provider read is running, a second one isn't started and plans aren't resumed.
        if (listBusy) return
        plans.resumeAll()
        // With LINKS_MS at 600,000 ms, a reading taken at t is reused until t + 600,000 unless
        // forced or the inventory is empty.
        if (!force && inventory.isNotEmpty() && (controller.p.now() - inventoryAt) < LINKS_MS) {
            refreshLive(false)
            return
        }
        // The provider read can be slow (one request per host), so it runs in
        // the background.
        listBusy = true
        lastTryAt = controller.p.now()
        controller.scope.launch {
            try {
                for (id in hostIds()) {
                    val host = host(id) ?: continue
                    readInventory(id, host)
                }
                // Hosts that are gone take their readings with them.
                for (id in inventory.keys.toList()) if (id !in hostIds()) {
                    inventory.remove(id)
                    inventoryErrors.remove(id)
                    addressRefused.remove(id)
                }
                // Errors can exist for hosts that never read fine, so they have no inventory entry
                // to be cleaned up with.
                for (id in inventoryErrors.keys.toList()) if (id !in hostIds()) {
                    inventoryErrors.remove(id)
                    addressRefused.remove(id)
                }
                inventoryAt = controller.p.now()
                // The read taught us which domains each account really owns --
                // link up whatever the servers report but we hadn't matched.
                val settings = ServerScope.linkDomains(
                    controller.servers.toList(), controller.settings, allNames()
                )
                // Settings are only pushed when linkDomains hands back a different object.
                if (settings !== controller.settings) controller.updateSettings(settings)
            } finally {
                listBusy = false
            }
            // Runs only if the read above finished without throwing.
            refreshLive(force)
            // Hosts that read fine again after a refusal get re-linked.
            for (id in recovered.toList()) {
                recovered.remove(id)
                afterLink(id)
            }
        }
    }

    /**
     * Reads every linked host's domains that have neither a reading nor a
     * stored error yet.
     */
    suspend fun ensureRead() {
        for (id in hostIds()) {
            if (inventory[id] == null && id !in inventoryErrors) {
                val host = host(id) ?: continue
                readInventory(id, host)
            }
        }
    }

    private suspend fun readInventory(id: String, host: DnsHost) {
        try {
            val found = withContext(controller.p.io) { readDomains(host) }
            // Only overwrite after a good read.
            inventory[id] = found
            // A host counts as recovered only if an error was stored for it before this good read.
            if (id in inventoryErrors) recovered.add(id)
            inventoryErrors.remove(id)
            addressRefused.remove(id)
        } catch (e: CancellationException) {
            // Cancellation must propagate; without this rethrow the catch-all below would store a
            // cancelled read as a host error.
            throw e
        } catch (e: DnsException) {
            inventoryErrors[id] = e.message ?: "Couldn't read the domains."
            addressRefused[id] = e.addressRefused
            // Remembers the public IP this refusal was seen against, so a later IP change can be
            // compared with it.
            ipAtRefusal[id] = publicIp
        } catch (e: Exception) {
            inventoryErrors[id] = "Couldn't reach ${host.name}."
            addressRefused[id] = false
            ipAtRefusal[id] = publicIp
        }
    }

    /**
     * This device's public IP, asked of a public lookup service. While a
     * lookup is already running, the last known IP is returned.
     */
    suspend fun findIp(): String {
        // Not a lock; it only stops a second lookup starting while one is running.
        if (ipBusy) return publicIp
        ipBusy = true
        try {
            val found = withContext(controller.p.io) {
                // Any request failure becomes the default value, so the request never throws out
                // of findIp.
                runCatching {
                    controller.p.http.request(
                        "GET", "https://api.ipify.org", emptyMap(), ""
                    ).body.trim()
                }.getOrDefault("")
            }
            if (LinkRules.isAddress(found)) publicIp = found.trim()
        } finally {
            ipBusy = false
        }
        return publicIp
    }

    /**
     * The refused read for one host, or null if it read fine or is no longer
     * linked.
     */
    fun refusal(hostId: String): Refusal? {
        val reason = inventoryErrors[hostId] ?: return null
        // A stored error for a host that is no longer linked is ignored.
        host(hostId) ?: return null
        return Refusal(
            hostId,
            controller.providers.displayName(hostId),
            reason,
            addressRefused[hostId] == true
        )
    }

    /** The refused read for the company's host when [domain] can't be edited, else null. */
    fun refusalFor(companyId: String?, domain: String): Refusal? {
        // Takes the first linked host whose base id equals companyId.
        val hostId = hostIds().firstOrNull { ProviderCatalogue.baseId(it) == companyId }
            ?: return null
        if (canEdit(domain)) return null
        return refusal(hostId)
    }

    fun refusals(): List<Refusal> =
        inventoryErrors.keys.toList().mapNotNull { refusal(it) }
}
