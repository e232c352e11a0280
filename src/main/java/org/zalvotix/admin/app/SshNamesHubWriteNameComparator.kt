package org.zalvotix.admin.app

import kotlin.comparisons.compareValues

/** An empty name sorts first; the rest in name order. */
class SshNamesHubWriteNameComparator : Comparator<String> {
    /**
     * Non-empty names share the "1" prefix, so they keep plain name order among themselves.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(if (a == "") "" else "1$a", if (b == "") "" else "1$b")
}
