package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.model.Server

/**
 * Plans and writes one domain's share of a change. A change that already
 * holds returns a blank reason and the host's name is added to [already].
 * A written change returns null when the host shows every record
 * afterwards, or a reason naming the records it does not show. A change
 * that cannot be applied returns its first blocker.
 */
internal fun blockedReason(
    engine: DnsEngine, zoneName: String, edits: List<Edit>, already: MutableList<String>,
    server: Server, hub: DnsWantedHub, domain: String
): String? {
    // Anchor the relative names inside this domain.
    val anchored = edits.map { it.copy(name = hub.c.domains.inZone(domain, it.name)) }
    // Previewing first means a change that cannot apply is never written, and an empty change is
    // never sent.
    val preview = engine.preview(zoneName, anchored)
    return when {
        // A blank reason means "already in place", which callers can tell apart from null, meaning
        // "written and confirmed".
        preview.canApply && preview.changes.isEmpty() -> { already.add(engine.host.name); "" }
        preview.canApply -> {
            val verification = engine.apply(zoneName, preview, "Records ${server.name} needs").verification
            // Only records the host definitely lacks count as missing; a null atHost is not
            // reported.
            val missing = verification.filter { it.atHost == false }
            if (missing.isEmpty()) null
            else "the change was written but ${engine.host.name} does not show " +
                missing.joinToString(", ") { it.key.replace("|", " ") } + " afterwards"
        }
        else -> preview.blockers.firstOrNull() ?: "nothing could be changed"
    }
}
