package org.zalvotix.admin.app

import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.MailCheck

/**
 * Checks every wanted record of every domain in [w] and adds one row per
 * record to [rows]. Where the domain can be edited, the zone as its host
 * reads it is used as well; a failed read is treated as no zone.
 */
internal fun checkWanted(w: Map<String, List<Edit>>, hub: DnsWantedHub, rows: MutableList<WantedRow>) {
    w.forEach { (domain, edits) ->
        val zone = hub.c.domains.zoneOf(domain)
        val owned = hub.c.domains.store.own(zone)
        val checks = MailCheck.run(edits, domain, "", null, hub.lookup)
        // The zone is read only for editable domains, and any exception from the read becomes
        // null, so a failed read behaves like having no zone.
        val engine = if (hub.c.domains.canEdit(domain)) runCatching { hub.c.domains.engineFor(domain)?.host?.read(zone)?.rrsets }.getOrNull() else null
        edits.forEachIndexed { i, e ->
            val c = checks.getOrNull(i)
            val here = owned.any { it.name == hub.c.domains.inZone(domain, e.name) && it.type == e.type }
            // The wanted name is relative; anchor it inside this domain.
            val absolute = e.copy(name = hub.c.domains.inZone(domain, e.name))
            // Checks are matched to edits by index; an edit with no check result falls back to
            // UNKNOWN with empty found text.
            val fallbackState = c?.state ?: CheckState.UNKNOWN
            val fallbackFound = c?.found ?: ""
            // The lookup result is passed only as the fallback for the zone-based answer.
            val (state, found) = DnsWantedHub.fromZone(absolute, fallbackState, fallbackFound, engine)
            rows += WantedRow(domain, e, state, found, here,
                hub.isAccepted(domain, DnsWantedHub.groupKey(e.type)))
        }
    }
}
