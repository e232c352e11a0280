package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageBox
import org.zalvotix.admin.storagebox.StorageCompany

/**
 * One run setup load: the team's storage boxes. Purely read-only.
 */
internal fun runBulkBoxes(company: StorageCompany): List<StorageBox> = company.boxes()
