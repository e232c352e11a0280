/*
 * Sorts providers so that higher recommended values come first.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.provider.ProviderInfo

// Recommended providers first.
class RecommendedFirstComparator<T> : Comparator<ProviderInfo> {
    /**
     * Passing o1 before o reverses compareValues' natural ascending order.
     */
    override fun compare(o: ProviderInfo, o1: ProviderInfo): Int = compareValues(o1.recommended, o.recommended)
}
