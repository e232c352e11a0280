package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DnsStore
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.ZoneBackup
import org.zalvotix.admin.domains.ZoneMake
import org.zalvotix.admin.model.ManagedDomain
import org.zalvotix.admin.model.Server

/**
 * Tracks name-server moves; every map here is keyed by domain name.
 */
class DomainsHub(private val controller: Controller) {
    private val store = DnsStore(controller.p)
    val backups = mutableStateListOf<ZoneBackup>()

    val moves = mutableStateMapOf<String, DnsMoveState>()
    val manualFor = mutableStateMapOf<String, Boolean>()
    private val pendingOrders = HashMap<String, Pair<() -> ZoneMake, String>>()
    private val afterZones = HashMap<String, suspend () -> Unit>()
    private val switchWhenCopied = HashSet<String>()
    private val copyUnverified = HashSet<String>()
    private val moveConfirmed = mutableStateMapOf<String, Boolean>()
    private val moveJobs = HashMap<String, Job>()

    /**
     * Reads the domain's live name servers and asks [DnsMove] whether they now
     * point at the move's provider. Records the result and returns whether they do.
     */
    suspend fun checkMove(d: String): Boolean {
        // With no move in progress this records nothing and reports not moved.
        val state = moves[d] ?: return false
        val provider = controller.providers.info(state.hostId)?.name ?: state.hostId
        // The expected name servers come from the move, or else from its provider;
        // a failed lookup leaves the list empty.
        val newNs = if (state.nameservers.isNotEmpty()) state.nameservers else withContext(controller.p.io) {
            runCatching { host(state.hostId)?.nameservers(d) ?: emptyList() }.getOrDefault(emptyList())
        }
        val observed = withContext(controller.p.io) { checkMoveNs.invoke(d) }
        val moved = DnsMove.switched(observed, newNs, provider)
        // Re-reads the entry because it may have changed while this function was suspended; if it
        // is gone, the snapshot taken at the start is written back. The check count still builds
        // on that snapshot.
        moves[d] = (moves[d] ?: state).copy(
            phase = if (moved) MovePhase.DONE else MovePhase.SET_NAMESERVERS,
            message = if (moved) "$provider now answers for $d." else "Waiting for your registrar. This can take a few hours.",
            nameservers = newNs,
            lastCheckAt = controller.p.now(),
            checks = state.checks + 1,
        )
        if (moved) refreshLive(force = true)
        return moved
    }

    fun stopMove(d: String) {
        // Cancels running work before the state it writes to is removed.
        moveJobs.remove(d)?.cancel()
        moves.remove(d)
        pendingOrders.remove(d); afterZones.remove(d); switchWhenCopied.remove(d); moveConfirmed.remove(d)
    }

    fun addDomain(s: Server, d: String, dns: String, move: Boolean) {
        // With manual setup the entry keeps whatever provider it already had.
        val manualSetup = dns == "manual"
        controller.updateSettings(
            controller.settings.copy(
                domains = controller.settings.domains.filterNot { it.name == d } +
                    (managed(d) ?: ManagedDomain(d))
                        .let { if (manualSetup) it else it.copy(dnsProvider = dns) },
                domainServers = controller.settings.domainServers + (d to s.id)
            )
        )
        // Live data refreshes right away, before the background work starts.
        refreshLive(force = true)
        controller.scope.launch { addDomainWork(s, d, dns, move, manualSetup) }
    }

    fun setAtNamecheap(d: String) {
        val state = moves[d] ?: return
        val nc = host("namecheap") as? NamecheapHost ?: return
        // Returns early with no target name servers, when the registrar step is done, or while
        // another operation is busy, so requests never overlap.
        if (state.nameservers.isEmpty() || state.registrarDone || state.busy.isNotEmpty()) return
        // Busy is set before the unverified-copy check, so fail must clear it again on that path.
        moves[d] = state.copy(registrarMessage = "", busy = "Setting the name servers at Namecheap…")
        // Name servers are left alone while the record copy is unverified.
        if (copyUnverified.contains(d)) {
            fail(d, "The records were not all copied to the new company, so the name servers were not changed.")
            return
        }
        controller.scope.launch {
            try {
                withContext(controller.p.io) {
                    org.zalvotix.admin.domains.namecheapMessage(nc, d, this@DomainsHub, state)
                }
            } catch (e: DnsException) {
                fail(d, e.message ?: "Namecheap would not change them.")
                return@launch
            } catch (_: Exception) {
                fail(d, "Couldn't reach Namecheap.")
                return@launch
            }
            // Setting registrarDone makes any later setAtNamecheap call return early until an undo
            // clears it.
            moves[d] = (moves[d] ?: state).copy(
                registrarDone = true, busy = "",
                registrarMessage = "Done at Namecheap. The change reaches everyone within a few hours.",
            )
        }
    }

    /**
     * Only updates a move that still exists; after stopMove the message is dropped.
     */
    private fun fail(d: String, why: String) {
        moves[d]?.let {
            moves[d] = it.copy(
                busy = "",
                registrarMessage = "$why Namecheap's API works only once API access is on in your account and this computer's address is on its allowed list. Otherwise, set the name servers by hand with the steps below.",
            )
        }
    }

    fun undoAtNamecheap(d: String) {
        val state = moves[d] ?: return
        val nc = host("namecheap") as? NamecheapHost ?: return
        // Only one registrar operation runs per domain at a time.
        if (state.busy.isNotEmpty()) return
        // The newest Namecheap backup that saved the old name-server setting.
        val backup = store.backups(d)
            .filter { it.host == "namecheap" && it.extras.containsKey("nsUsingOurDns") }
            .maxByOrNull { it.at } ?: run {
            fail(d, "No saved copy of the old name servers was found."); return
        }
        moves[d] = state.copy(registrarMessage = "", busy = "Putting the old name servers back at Namecheap…")
        controller.scope.launch {
            try {
                withContext(controller.p.io) {
                    val (sld, tld) = org.zalvotix.admin.domains.namecheapMessage(nc, d, this@DomainsHub, state)
                    @Suppress("UNCHECKED_CAST")
                    val stored = backup.extras["otherNameservers"] as? List<String> ?: emptyList()
                    val other = org.zalvotix.admin.domains.namecheapSetNsBody(
                        apiUser = nc.creds.apiUser, apiKey = nc.creds.apiKey, clientIp = nc.creds.clientIp,
                        sld = sld, tld = tld, command = "setCustom",
                        nameservers = stored + backup.oldNameservers, previousAtRegistrar = emptyList(),
                    )
                    if (!other.ok) throw DnsException(
                        other.error ?: "Namecheap would not change them.")
                }
            } catch (e: DnsException) {
                fail(d, e.message ?: "Namecheap would not change them."); return@launch
            } catch (_: Exception) {
                fail(d, "Couldn't reach Namecheap."); return@launch
            }
            // Clearing registrarDone lets setAtNamecheap run again for this domain.
            moves[d] = (moves[d] ?: state).copy(
                registrarDone = false, didItForYou = false, ourNameservers = emptyList(), busy = "",
                registrarMessage = "The old name servers are back at Namecheap. Your domain is with ${backup.oldProviderName} again.",
            )
        }
    }

    companion object
}
