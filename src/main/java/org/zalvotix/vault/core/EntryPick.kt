package org.zalvotix.vault.core

/** Chooses among Keyring entries that hold one server: the entry whose vault holds items. */
object EntryPick {
    /**
     * The entry to prefer over [current], given how many items each entry's vault holds (null
     * where that is unknown); null when [current] should stay. Only an entry with more items than
     * every other wins, so a tie, or no entry with items, changes nothing.
     */
    fun choose(current: String, occupants: Map<String, Int?>): String? {
        val known = occupants.filterValues { it != null }.mapValues { it.value!! }
        val most = known.values.maxOrNull() ?: return null
        if (most <= 0) return null
        val top = known.filterValues { it == most }.keys
        if (top.size != 1) return null
        return top.single().takeIf { it != current }
    }
}
