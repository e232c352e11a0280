package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageBox
import org.zalvotix.admin.storagebox.StorageCompany

/**
 * One wizard load: the team's storage boxes. Read-only.
 */
internal fun useForBackupsBoxes(company: StorageCompany): List<StorageBox> = company.boxes()
