package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

/**
 * Sets a new password on the given subaccount; nothing else about it changes.
 */
internal fun resetPasswordAction(company: StorageCompany, account: SubAccount, password: String) {
    // Both box and subaccount ids come from the account passed in.
    company.resetPassword(account.boxId, account.id, password)
}
