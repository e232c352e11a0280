package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.storagebox.StorageBox
import org.zalvotix.admin.storagebox.StorageBoxNames
import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

/**
 * Loads the team's boxes, plus the first box that holds one of our own
 * subaccounts labelled for this server, together with that subaccount
 * (null when there is none).
 */
internal fun refreshBoxes(
    company: StorageCompany,
    server: Server,
): Pair<List<StorageBox>, Pair<StorageBox, SubAccount>?> {
    val boxes = company.boxes()
    val label = StorageBoxNames.serverLabel(server.id)
    // Stops at the first matching box, so later boxes are never queried; only subaccounts marked
    // ours count.
    val existing = boxes.firstNotNullOfOrNull { box ->
        company.subaccounts(box.id).firstOrNull { it.ours && it.serverId == label }?.let { box to it }
    }
    return boxes to existing
}
