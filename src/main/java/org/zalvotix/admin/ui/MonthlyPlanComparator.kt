package org.zalvotix.admin.ui

import kotlin.Pair

import org.zalvotix.admin.ovh.Plan

// Orders pairs by the monthly price of their plan, cheapest first.
class MonthlyPlanComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Every element must be a Pair<String, Plan>; anything else throws ClassCastException
        // here.
        @Suppress("UNCHECKED_CAST")
        val pa = a as Pair<String, Plan>
        @Suppress("UNCHECKED_CAST")
        val pb = b as Pair<String, Plan>
        return compareValues(pa.second.monthly, pb.second.monthly)
    }
}
