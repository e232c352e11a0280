package org.zalvotix.admin.app

import kotlin.comparisons.compareValues
import org.zalvotix.admin.model.SshName

/** Current names are listed before old ones. */
class SshNamesHubWriteOldComparator : Comparator<SshName> {
    /**
     * false sorts before true, so entries with old = false come first.
     */
    override fun compare(a: SshName, b: SshName): Int = compareValues(a.old, b.old)
}
