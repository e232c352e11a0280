package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

/**
 * Updates the subaccount's access unless it already has ssh and external
 * access on with samba and webdav off. Then resets the password.
 *
 * @param mine the subaccount's current state the decision is based on.
 */
internal fun enableBackupAccess(mine: SubAccount, company: StorageCompany, boxId: Long, password: String) {
    // Skipped only when all four flags already match.
    if (!mine.ssh || mine.samba || mine.webdav || !mine.external) {
        company.setAccess(boxId, mine.id, true)
    }
    // Runs whether or not access was updated.
    company.resetPassword(boxId, mine.id, password)
}
