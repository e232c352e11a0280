package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

/** The storage sub-account kept for the server `label`, if it exists, with its password reset to
 *  `pw` and access switched on so it is reachable. */
private fun findSubAccount(api: StorageCompany, label: String, pw: String): SubAccount? {
    // Stops at the first box with a match, so later boxes are never searched and only that
    // sub-account is reset.
    for (box in api.boxes())
        api.subaccounts(box.id).firstOrNull { it.serverId == label }
            ?.let { sub -> api.resetPassword(sub.boxId, sub.id, pw); api.setAccess(sub.boxId, sub.id, true); return sub }
    return null
}
