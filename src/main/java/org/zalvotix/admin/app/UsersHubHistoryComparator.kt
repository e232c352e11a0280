/*
 * Sorts KeyHistory entries by removal, newest first.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.KeyHistory

/** Newest removal first. */
internal class UsersHubHistoryComparator<T> : Comparator<Any?> {
    /**
     * Swapped arguments reverse the order, and null removals go last.
     */
    override fun compare(o1: Any?, o2: Any?): Int = compareValues((o2 as KeyHistory).removed, (o1 as KeyHistory).removed)
}
