package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsCompany
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.install.DomainFacts
import org.zalvotix.admin.provider.ProviderCatalogue

internal class DomainsHub(private val c: Controller) {

    /** Each provider's own domain list, keyed by provider id. */
    val inventory: SnapshotStateMap<String, List<HostDomain>> = mutableStateMapOf()

    /** RDAP facts per domain, keyed by domain. */
    val rdap: SnapshotStateMap<String, RdapFacts> = mutableStateMapOf()

    /** RDAP lookups still going, so one is not started twice. */
    private val rdapBusy = HashSet<String>()

    /** Timing of the move engine, settable from outside. */
    var moveEveryMs = 60_000L
    /**
     * 72 × 60 × 60,000 ms = 259,200,000 ms, or three days. moveEveryMs is one minute.
     */
    var moveGiveUpMs = 72 * 60 * 60_000L

    /** Where each domain being moved to a new host stands, keyed by domain. */
    val moves: SnapshotStateMap<String, DnsMoveState> = mutableStateMapOf()

    /**
     * How long, and how many times, a move waits for the zone to show up
     * before going on.
     */
    var zoneWaitMs = 0L
    var zoneWaitTries = 0

    /** What to run once a domain's DNS lives at a host, keyed by domain. */
    private val afterZones = HashMap<String, suspend () -> Unit>()

    /** Domains whose copied records the user has confirmed, keyed by domain. */
    val moveConfirmed: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /** Domains whose move goes on as soon as their records are copied. */
    private val switchWhenCopied = HashSet<String>()

    private val plans = DomainPlans()

    /** The registrar and expiry read from a domain's RDAP reply. */
    class RdapFacts(val registrar: String?, val expires: String?)

    /** Look up a domain's RDAP facts, once. */
    private fun lookRdap(d: String) {
        // HashSet.add returns false when the domain is already there, so the check and the marking
        // happen in one step. A domain that has facts, or whose lookup is under way, starts
        // nothing.
        if (rdap.containsKey(d) || !rdapBusy.add(d)) return
        c.scope.launch {
            try {
                // If this throws, rdap[d] is never set and finally still frees the domain, so a
                // later call can try again.
                val body = withContext(c.p.io) { rdapBody(d) }
                rdap[d] = RdapFacts(Rdap.registrar(body), Rdap.expiry(body))
            } finally { rdapBusy.remove(d) }
        }
    }

    /**
     * Work out who keeps a domain's records: the registrar comes from RDAP and
     * the DNS company from the domain's name servers. A failed name server
     * lookup counts as no name servers.
     */
    suspend fun detect(d: String): DomainFacts =
        withContext(c.p.io) {
            val body = rdapBody(d)
            val registrar = Rdap.registrar(body)
            val ns = try { lookup.nameservers(d) } catch (e: Exception) { emptyList() }
            val company = DnsCompany.of(ns)
            val hostOf = company?.let { DnsCompany.providerId(it) }
            // True only when RDAP gave no registrar and no name servers were seen, which includes
            // a failed name server lookup.
            val nothing = registrar == null && ns.isEmpty()
            DomainFacts(d, registrar, company, hostOf, nothing)
        }

    /** The domain whose move is running now, if any. */
    fun runningMove(): String? =
        moves.entries.firstOrNull { (_, m) -> m.phase == MovePhase.WORKING || m.busy.isNotEmpty() }?.key

    /** A host's display name. */
    private fun nameOf(hostId: String) = c.providers.displayName(hostId)

    /** Whether the move of [d] is working or busy right now. */
    fun moveBusy(d: String): Boolean {
        val m = moves[d] ?: return false
        return m.phase == MovePhase.WORKING || m.busy.isNotEmpty()
    }

    /**
     * Start moving the DNS of [d] to [hostId]. [afterZone] is kept to run once
     * the domain's DNS lives there.
     */
    fun startMove(d: String, hostId: String, afterZone: (suspend () -> Unit)? = null) {
        // Only one move at a time.
        runningMove()?.let { d2 ->
            c.say(
                if (d2 == d) "The move of $d is already under way."
                else "Wait for the move of $d2 to finish first.", true
            )
            return
        }
        val current = moves[d]
        // runningMove() already stopped WORKING and busy moves. A waiting move, such as REVIEW, to
        // the same host is kept. A finished, failed or stuck one may be restarted.
        if (current != null && current.hostId == hostId &&
            current.phase !in setOf(MovePhase.DONE, MovePhase.FAILED,
                MovePhase.NEEDS_COMPANY_PAGE, MovePhase.NEEDS_LINK)) {
            c.say("$d is already being moved to ${nameOf(hostId)}.")
            return
        }
        // Replaced or cleared on every start, so a callback left from an earlier attempt never
        // runs for this one.
        if (afterZone != null) afterZones[d] = afterZone else afterZones.remove(d)
        // Clears any confirmation and auto-switch left from an earlier attempt before the new one
        // begins.
        moveConfirmed.remove(d)
        switchWhenCopied.remove(d)

        // Three ways to get this domain onto the new host:
        //
        //  - its records are done and the new host already lists the domain, so
        //    the move goes straight on
        //  - another linked host keeps these records, so they are read from there
        //  - neither, and only what public DNS shows is left
        if (plans.recordsDone(d) && (inventory[hostId] ?: emptyList()).any { it.name == d }) {
            moveDns(d, hostId, copyFrom = null); return
        }

        // The first other host that keeps this domain's DNS.
        var source: String? = null
        // The first match in hostIds() order wins, so that order decides which host the records
        // are read from.
        for (id in hostIds()) {
            if (id == hostId) continue
            if ((inventory[id] ?: emptyList()).any { it.name == d && it.hostsDns }) { source = id; break }
        }
        // The source must also be linked. A host listed in inventory but with no linked host falls
        // through to the public DNS path.
        if (source != null && host(source) != null) {
            // A stable copy, because the var cannot be smart-cast inside the launched lambda.
            val src = source
            moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING, "Reading the records at ${nameOf(src)}…")
            c.scope.launch {
                // A failed read is treated like an empty zone, and both go on without copying.
                val zone = try { withContext(c.p.io) { readZone(src, d) } } catch (e: Exception) { null }
                if (zone != null && zone.rrsets.isNotEmpty()) {
                    moves[d] = DnsMoveState(d, hostId, MovePhase.REVIEW,
                        "These records at ${nameOf(src)} can be copied, so mail and everything else keeps working.",
                        zoneRecords = zone.rrsets, copyFrom = src)
                } else {
                    moveDns(d, hostId, copyFrom = null)
                }
            }
            return
        }

        // No linked host keeps the records: read what public DNS shows, and ask
        // for a link first when a known host keeps them.
        moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING, "Looking at who keeps the records of $d…")
        c.scope.launch {
            val holders = try { withContext(c.p.io) { seenHostIds(d) } } catch (e: Exception) { emptyList() }
            // Asked only when public DNS shows records at all.
            val linked = if (holders.isEmpty()) null else withContext(c.p.io) { sourceIdFor(d, hostId) }
            // Asking for a link comes before offering the partial public copy, so a full read is
            // preferred.
            if (linked != null) {
                moves[d] = DnsMoveState(d, hostId, MovePhase.NEEDS_LINK,
                    "Link ${nameOf(linked)} first. It keeps the records of $d today, and they are read from there in full, so nothing in use is left behind.",
                    copyFrom = linked)
                return@launch
            }
            if (holders.isEmpty()) { moveDns(d, hostId, copyFrom = null); return@launch }
            moves[d] = DnsMoveState(d, hostId, MovePhase.REVIEW,
                "These records are what DNS shows publicly for $d. Records it cannot show are not included, so check that nothing you use is missing; you can add more at ${nameOf(hostId)} afterwards.",
                zoneRecords = holders, copyFrom = "public")
        }
    }

    /**
     * The registrar whose name servers this move would switch, or null: Namecheap,
     * when a linked Namecheap account has the domain registered and the move goes
     * to a host other than Namecheap.
     */
    fun switchableRegistrar(d: String, toId: String): String? {
        val registrar = "namecheap"
        host(registrar) as? NamecheapHost ?: return null
        // Only a Namecheap entry marked registered for this domain counts, not one that merely
        // hosts its DNS.
        val owns = (inventory[registrar] ?: emptyList()).any { it.name == d && it.registered }
        if (!owns) return null
        // Compared by base id, so a destination whose base id is Namecheap switches nothing.
        val dest = ProviderCatalogue.baseId(toId)
        if (dest == registrar) return null
        return registrar
    }

    /**
     * Whether a domain's records can be copied across: true when any host other
     * than [toId] is linked and keeps this domain's DNS.
     */
    fun recordsSourceLinked(d: String, toId: String): Boolean = hostIds().any { id ->
        id != toId &&
            (inventory[id] ?: return@any false).any { it.name == d && it.hostsDns } &&
            host(id) != null
    }

    /**
     * Confirm the copied records under review and go on with the move as soon
     * as they are copied.
     */
    fun moveNow(d: String) {
        val m = moves[d] ?: return
        // Only a move under review and not busy goes on. Repeated taps while busy do nothing.
        if (m.phase != MovePhase.REVIEW || moveBusy(d)) return
        // Marked before confirmCopy is called.
        switchWhenCopied.add(d)
        moveConfirmed[d] = true
        confirmCopy(d, copy = true)
    }

}
