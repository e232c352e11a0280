package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

/**
 * Deletes the given subaccount from the box it belongs to.
 */
internal fun deleteSubaccountAction(company: StorageCompany, account: SubAccount) {
    // The box id comes from the subaccount itself, not from the caller.
    company.deleteSubaccount(account.boxId, account.id)
}
