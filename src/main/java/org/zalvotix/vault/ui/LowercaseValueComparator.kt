package org.zalvotix.vault.ui

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders map entries by their string value, ignoring case.
class LowercaseValueComparator<T> : Comparator<Any> {
    override fun compare(o1: Any?, o2: Any?): Int {
        // Both arguments must be map entries with non-null String values, or the casts throw.
        val v1 = ((o1 as MutableMap.MutableEntry<*,*>).value as String).lowercase();
        val v2 = ((o2 as MutableMap.MutableEntry<*,*>).value as String).lowercase();
        return compareValues(v1, v2)
    }

}
