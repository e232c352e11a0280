package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageBox
import org.zalvotix.admin.storagebox.SubAccount

/** A sub account together with its storage box, its remote and when that was checked. */
class BoxLink(
    val sub: SubAccount?,
    val box: StorageBox?,
    val remote: BoxRemote?,
    val checkedAt: Long,
)
