package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

/** The wizard's read path: the subaccounts of the given box. */
internal fun useForBackupsSubaccounts(company: StorageCompany, boxId: Long): List<SubAccount> =
    company.subaccounts(boxId)
