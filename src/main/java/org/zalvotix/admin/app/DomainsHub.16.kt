package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.DnsStore
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.HostZone
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.ZoneBackup
import org.zalvotix.admin.domains.ZoneMake
import org.zalvotix.admin.model.ManagedDomain

// This excerpt holds part of the DomainsHub class: copying a zone's records to another
// DNS host, and starting a zone's move to a managed host. Members it uses from other parts:
//   fun host(id: String): DnsHost?
//   fun managed(name: String): ManagedDomain?
//   fun engineFor(d: String): DnsEngine?
//   fun nameOf(id: String): String
//   fun publicRecords(d: String): List<RRset>
//   fun reviewRecords(d: String, hostId: String)
//   class CopyResult
class DomainsHub internal constructor(private val c: Controller, private val store: DnsStore) {
    val inventory = SnapshotStateMap<String, List<HostDomain>>()
    private val moveTarget = HashMap<String, String>()
    val moves = SnapshotStateMap<String, DnsMoveState>()
    private val extras = HashMap<String, List<RRset>>()

    /** Domains whose records could not be confirmed on the new host. */
    private val copyUnverified = HashSet<String>()
    private val planWork = HashSet<String>()

    /** Put records on another host by previewing and applying them like any
     *  edit, then read the zone back to check that each one arrived. */
    internal fun copyRecords(
        d: String,
        to: DnsEngine,
        all: List<RRset>,
        reason: String,
    ): CopyResult {
        // Values are compared trimmed and in lower case; every value must appear.
        fun norm(v: String): String = v.trim().lowercase()

        val movable = all.filter { to.host.supports(it.type) }
        val skipped = all.filter { !to.host.supports(it.type) }.map { it.type }.distinct()
        if (all.isEmpty()) return CopyResult(0, 0, emptyList(), true, null)
        if (movable.isEmpty()) {
            return CopyResult(
                all.size, 0, skipped, false,
                "none of the record types can be held there",
            )
        }
        return try {
            val existing = to.host.read(d).rrsets.associateBy { it.key }
            val edits = movable.map { rr ->
                Edit(
                    rr.name, rr.type,
                    if (existing.containsKey(rr.key)) EditMode.SET else EditMode.ADD,
                    rr.ttl, rr.values, existing.containsKey(rr.key),
                )
            }
            val plan = to.preview(d, edits)
            if (plan.blockers.isNotEmpty()) {
                return CopyResult(
                    all.size, 0, skipped, false,
                    plan.blockers.first(),
                )
            }
            if (plan.changes.isNotEmpty()) to.apply(d, plan, reason)
            // Read the zone back to check that each record arrived.
            val nowHas = to.host.read(d).rrsets
            val missing = movable.filterNot { rr ->
                nowHas.any { it.key == rr.key && rr.values.all { v -> it.values.any { rv -> norm(rv) == norm(v) } } }
            }
            CopyResult(
                all.size, movable.size - missing.size, skipped,
                missing.isEmpty(),
                if (missing.isEmpty()) null
                else "${missing.size} did not appear: ${missing.take(3).joinToString(", ") { "${it.type} ${it.name}" }}",
            )
        } catch (e: Exception) {
            CopyResult(all.size, 0, skipped, false, e.message ?: "an error")
        }
    }

    /** Back up the records the domain has now and copy them, with any extras
     *  the zone does not already hold, to the host it moves to. When the old
     *  records cannot be read, nothing is copied. Returns a sentence for the
     *  user; a copy that could not be confirmed marks the domain unverified. */
    internal fun copyZone(d: String, s: String?, toId: String): String {
        copyUnverified.remove(d)
        val old: DnsHost? = if (s == null || s == "public") null else {
            host(s) ?: run { copyUnverified.add(d); return " Your old records could not be read, so none were copied. Do not switch the name servers yet." }
        }
        val to = engineFor(d) ?: return ""
        return try {
            val rrs = when {
                s == null -> HostZone(emptyList())
                old == null -> HostZone(publicRecords(d))
                else -> old.read(d)
            }
            val extras = extras[d] ?: emptyList()
            if (s != null) store.saveBackup(
                ZoneBackup(
                    d, s, c.p.now(),
                    "Before moving the DNS to ${c.providers.displayName(toId)}",
                    rrs.rrsets, rrs.readOnly, rrs.extras,
                ),
            )
            // Extras go along unless the zone already holds a record with the same key.
            val more = extras.filter { e -> rrs.rrsets.none { it.key == e.key } }
            val copied = copyRecords(
                d, to, rrs.rrsets + more,
                "Copied from ${if (s == null) "your list" else c.providers.displayName(s)}",
            )
            if (!copied.verified) copyUnverified.add(d)
            " " + (if (s != null) "The old list is saved in a backup. " else "") +
                copied.sentence(copied.verified) +
                if (copied.verified) "" else " Do not switch the name servers until the records are in place."
        } catch (e: Exception) {
            copyUnverified.add(d)
            " Your old records were not copied (${e.message ?: "an error"})." +
                (if (s != null) " The backup is on this device." else "") +
                " Do not switch the name servers until they are."
        }
    }

    fun planBusy(d: String) = d in planWork

    /** Ask the host to create the zone for the domain. When it is made, the
     *  domain is recorded as managed by that host and its records are
     *  reviewed; otherwise the move shows why it stopped. */
    fun createManagedZone(d: String, hostId: String) {
        val to = host(hostId) ?: return
        if (!planWork.add(d)) return
        moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING, "Asking ${nameOf(hostId)} to take $d", managedZone = true)
        c.scope.launch {
            try {
                val made = try {
                    withContext(c.p.io) { to.makeZone(d) }
                } catch (e: DnsException) {
                    moves[d] = DnsMoveState(
                        d, hostId, MovePhase.FAILED,
                        e.message ?: "${nameOf(hostId)} would not do that.",
                        managedZone = true, needsDomain = e.needsDomain, reason = e.said.orEmpty(),
                    )
                    return@launch
                } catch (e: Exception) {
                    moves[d] = DnsMoveState(d, hostId, MovePhase.FAILED, "Couldn't reach ${nameOf(hostId)}.", managedZone = true)
                    return@launch
                }
                when (made) {
                    is ZoneMake.Unavailable ->
                        moves[d] = DnsMoveState(
                            d, hostId, MovePhase.NEEDS_COMPANY_PAGE,
                            made.reason, companyPage = made.url, managedZone = true,
                        )
                    is ZoneMake.NeedsConfirm ->
                        moves[d] = DnsMoveState(
                            d, hostId, MovePhase.FAILED,
                            "${nameOf(hostId)} wants an order for this zone, which the checklist does not place.",
                            managedZone = true,
                        )
                    is ZoneMake.Made -> {
                        // Record the new host on the managed domain.
                        val list = managed(d) ?: ManagedDomain(d)
                        c.updateSettings(c.settings.copy(
                            domains = c.settings.domains.filterNot { it.name == d } +
                                list.copy(hostId = hostId),
                        ))
                        moveTarget[d] = hostId
                        val current = inventory[hostId].orEmpty()
                        if (current.none { it.name == d })
                            inventory[hostId] = (inventory[hostId].orEmpty()) + HostDomain(d, false, true)
                        reviewRecords(d, hostId)
                    }
                }
            } finally {
                planWork.remove(d)
            }
        }
    }

}
