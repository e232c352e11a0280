/*
 * Orders notice items newest first.
 */
package org.zalvotix.admin.oneapp

import kotlin.comparisons.compareValues

/**
 * Newest first, by [NoticeItem.atIso].
 */
class NoticeItemDescendingComparator : Comparator<NoticeItem> {

    /**
     * Swapped arguments reverse compareValues, so greater atIso values sort first and any nulls
     * last.
     */
    override fun compare(o1: NoticeItem, o2: NoticeItem): Int = compareValues(o2.atIso, o1.atIso)
}
