package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.ZoneMake

class DomainsHub(private val controller: Controller) {
    // The domains this person's hosts hold.
    val inventory = mutableStateMapOf<String, List<HostDomain>>()
    // Where a domain is being moved to.
    internal val moveTarget = HashMap<String, String>()
    // The walkthrough for each domain, while one is running.
    val moves = mutableStateMapOf<String, DnsMoveState>()
    // Records added to a move by hand, by domain.
    private val extras = HashMap<String, List<RRset>>()
    val buy = DomainBuy(controller)
    val security = DomainSecurity(controller)
    val dnsApps = DnsForApps(controller)
    val plans = DomainPlans(controller)

    fun reviewRecords(d: String, hostId: String) {
        // A fresh review drops records added by hand for an earlier review of this domain.
        extras.remove(d)
        // Prefer copying the zone from another host that already serves DNS for or registered this
        // domain, and that can still be reached; otherwise read the records from the target host
        // itself.
        val old = hostIds().firstOrNull { h ->
            h != hostId && (inventory[h] ?: emptyList()).any { it.name == d && (it.hostsDns || it.registered) } &&
                host(h) != null
        }
        // Set before launching so the walkthrough shows as working at once.
        moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING,
            "Looking at the records of $d…", cancellable = true)
        controller.scope.launch {
            val made = runCatching {
                withContext(controller.p.io) {
                    if (old != null) {
                        val zone = host(old)!!.getZone(d)
                        ZoneMake.fromZone(zone)
                    } else ZoneMake.fromHost(host(hostId)!!, d)
                }
            }
            made.onSuccess {
                moves[d] = DnsMoveState(d, hostId, MovePhase.REVIEW, "",
                    records = it.records, problems = it.problems)
            }.onFailure {
                moves[d] = DnsMoveState(d, hostId, MovePhase.FAILED,
                    "Could not read the current records.", problem = it.message ?: "")
            }
        }
    }

    fun addMoveRecord(d: String, type: String, name: String, value: String): String? {
        val st = moves[d] ?: return "Nothing to add to."
        val t = type.trim().uppercase()
        // A blank name means the zone apex, written "@".
        val n = name.trim().ifBlank { "@" }
        val v = value.trim()
        if (v.isBlank()) return "Type the value of the record."
        if (t !in setOf("A", "AAAA", "CNAME", "MX", "TXT")) return "Choose a record type."
        if (t == "A" && !Regex("^\\d{1,3}(\\.\\d{1,3}){3}$").matches(v))
            return "An A record is an address such as 203.0.113.5."
        if (t == "MX" && !Regex("^\\d+ \\S+$").matches(v))
            return "An MX record is a number and a name, such as 10 mail.example.org."
        val rr = RRset(n, t, 3600, listOf(v))
        // A record counts as a duplicate only when one with the same key already holds this exact
        // value.
        if (st.records.any { it.key == rr.key && v in it.values })
            return "That record is already in the list."
        extras[d] = (extras[d] ?: emptyList()) + rr
        moves[d] = st.copy(records = st.records + rr)
        return null
    }

    /** Write the checklist's records to the move's host, as its own job. */
    private fun writeChecklistRecords(d: String, m: DnsMoveState, copyFrom: String?) {
        moves[d] = m.copy(phase = MovePhase.WORKING,
            message = "Writing the records to ${nameOf(m.hostId)}…")
        controller.scope.launch { continueMove(d, m.hostId, ZoneMake.Made(emptyList()), copyFrom) }
    }

    fun resumeWait(d: String, hostId: String) {
        if (moves[d] != null) return
        val host = host(hostId) ?: return
        controller.scope.launch {
            // A failed lookup still starts the wait, with no old nameservers to show.
            val ns = try {
                withContext(controller.p.io) { host.nameservers(d) }
            } catch (e: Exception) {
                emptyList()
            }
            // Checked again after the lookup because another move for this domain may have started
            // meanwhile, and it must not be overwritten.
            if (moves[d] != null) return@launch
            // True only when the Namecheap host lists this domain as registered there and the move
            // is to some other host.
            val registrar = host("namecheap") is NamecheapHost &&
                (inventory["namecheap"] ?: emptyList()).any { it.name == d && it.registered } &&
                hostId != "namecheap"
            moveTarget[d] = hostId
            moves[d] = DnsMoveState(d, hostId, MovePhase.SET_NAMESERVERS,
                "Waiting for your registrar. This can take a few hours.", oldNs = ns,
                registrarHolds = registrar, cancellable = true)
            watchMove(d)
        }
    }

    companion object

    private class CopyFailed(val result: CopyResult) : Exception()

    class CopyResult(
        val total: Int,
        val applied: Int,
        val dropped: List<String>,
        val verified: Boolean,
        val problem: String?
    ) {
        fun sentence(ok: Boolean): String {
            // For example, applied 8, total 10, dropped ["CAA"] gives "8 of 10 records were copied
            // … CAA records cannot be held there and were not copied."
            val lost = if (dropped.isEmpty()) "" else
                " " + dropped.joinToString(", ") + " records cannot be held there and were not copied."
            return if (ok) {
                "$applied of $total records were copied and read back from the new list.$lost"
            } else {
                "Only $applied of $total records could be copied" +
                    (if (problem != null) " ($problem)" else "") +
                    ", and the new list did not read back as the old one.$lost"
            }
        }
    }

    class RdapFacts(val registrar: String?, val expires: String?)
}
