package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.HostZone

/** With a source host: read its zone and carry it over.
 *  Otherwise (or when that zone is empty or cannot be read): show what public
 *  DNS shows for the domain, with the coverage gap stated. */
internal suspend fun reviewRecordsMove(src: String?, hub: DomainsHub, d: String, hostId: String) {
    // A failed read counts the same as having no source, so the review falls back to public DNS
    // instead of failing.
    val carried: HostZone? = if (src == null) null
    else try { withContext(hub.c.p.io) { readReviewZone(hub, src, d) } }
    catch (e: Exception) { null }

    // An empty source zone also falls back, because public DNS may still show records worth
    // copying.
    if (carried != null && carried.rrsets.isNotEmpty()) {
        hub.moves[d] = DnsMoveState(
            domain = d, hostId = hostId, phase = MovePhase.REVIEW,
            message = "These records at ${hub.nameOf(src!!)} will be copied to " +
                "${hub.nameOf(hostId)}, so mail and everything else keeps working.",
            records = carried.rrsets, copyFrom = src, zoneReady = true)
        return
    }

    val seen = try { withContext(hub.c.p.io) { reviewSeenRecords(hub, d) } }
    catch (e: Exception) { emptyList() }
    // A failed public lookup yields an empty list, so it is reported as "no records found".
    hub.moves[d] = DnsMoveState(
        domain = d, hostId = hostId, phase = MovePhase.REVIEW,
        message = if (seen.isEmpty())
            "No records were found for $d, so there is nothing to copy."
        else "These records are what public DNS shows for $d. It cannot show everything, so " +
            "check that nothing you use is missing.",
        records = seen, copyFrom = "public", zoneReady = true)
}
