/*
 * Orders TermTab values by ascending seq, using compareValues.
 */
package org.zalvotix.admin.app

import kotlin.comparisons.compareValues

private class SavedTabsComparator : Comparator<TermTab> {

    override fun compare(
        a: TermTab,
        b: TermTab
    ): Int = compareValues(a.seq, b.seq)

}
