package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.NamecheapHost

class DomainsHub(internal val c: Controller) {
    private val inventory = mutableStateMapOf<String, List<HostDomain>>()

    private val live = mutableStateMapOf<String, LiveFacts>()
    val moves = mutableStateMapOf<String, DnsMoveState>()

    /** Work to run once a domain's zones have been read, keyed by domain. */
    private val afterZones = HashMap<String, suspend () -> Unit>()

    /** Answers the review: copy the held records across, or go on without them. */
    fun confirmCopy(d: String, copy: Boolean) {
        val statev = moves[d] ?: return
        if (statev.phase != MovePhase.REVIEW || moveBusy(d)) return

        // Leaving REVIEW before any work starts makes a second confirmation fail the phase check
        // above, so the records are never copied twice.
        moves[d] = statev.copy(phase = MovePhase.WORKING, message = "Copying the records…")

        // A ready zone takes precedence over toDefault. Declining passes a null source, so nothing
        // is copied.
        if (statev.zoneReady) writeChecklistRecords(d, statev, if (copy) statev.copyFrom else null)
        else if (statev.toDefault) useNamecheapNow(d, if (copy) statev.copyFrom else null)
        else moveDns(d, statev.hostId, if (copy) statev.copyFrom else null)
    }

    /** Can this domain's DNS move to NAMECHEAP — they're registered there AND its live DNS is reached elsewhere? */
    fun canUseNamecheapDns(d: String): Boolean {
        if (host("namecheap") !is NamecheapHost) return false
        val registered = inventory["namecheap"].orEmpty().any { it.name == d && it.registered }
        // Without live facts this is false, so the option stays hidden until the domain has been
        // checked.
        val away = live[d]?.let { it.reached && it.company != "Namecheap" } == true
        return registered && away
    }

    /**
     * Start moving this domain's DNS to Namecheap. If another host serves its records, they are read
     * first and offered for copying (review-gated); otherwise the move runs straight away.
     */
    fun useNamecheapDns(d: String) {
        // Drops any pending after-zones work left by an earlier attempt on this domain, so it
        // cannot run during this move.
        afterZones.remove(d)
        // When several hosts claim to serve this domain's DNS, the first in hostIds() order is the
        // source.
        val fromId = hostIds().firstOrNull { id ->
            id != "namecheap" && (inventory[id] ?: emptyList()).any { it.name == d && it.hostsDns }
        }
        val from = fromId?.let { host(it) }

        if (fromId == null || from == null) {
            useNamecheapNow(d, copyFrom = null)
            return
        }

        // Pull the live records from the host that serves them, and stand them up as the review.
        moves[d] = DnsMoveState(
            d, "namecheap", MovePhase.WORKING,
            "Reading the records at ${nameOf(fromId)}…",
            toDefault = true,
        )
        c.scope.launch {
            // Any failure reading the zone is treated like an empty zone, so the move goes ahead
            // without copying instead of stopping.
            val zone = try { withContext(c.p.io) { host(fromId)?.zone(d) } } catch (e: Exception) { null }
            if (zone == null || zone.rrsets.isEmpty()) {
                // Nothing to copy, or the host couldn't be read: move without copying.
                useNamecheapNow(d, copyFrom = null)
            } else {
                moves[d] = DnsMoveState(
                    d, "namecheap", MovePhase.REVIEW,
                    "These records at ${nameOf(fromId)} will be copied to Namecheap, so mail and everything else keeps working.",
                    currentRecords = zone.rrsets,
                    copyFrom = fromId,
                    toDefault = true,
                )
            }
        }
    }
}
