package org.zalvotix.vault.ui

import java.util.Locale

// Orders strings by their lower-case form.
class LowerCaseComparator<T> : Comparator<T> {
    /**
     * Any non-String T throws ClassCastException. Locale.ROOT keeps the order the same whatever
     * the device language.
     */
    override fun compare(a: T, b: T): Int =
        (a as String).lowercase(Locale.ROOT).compareTo((b as String).lowercase(Locale.ROOT))
}
