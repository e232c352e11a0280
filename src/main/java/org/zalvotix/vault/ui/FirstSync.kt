package org.zalvotix.vault.ui

import org.zalvotix.vault.core.VaultItem

/**
 * Decisions about a sync's answer: an empty answer that is not newer than
 * the last sync does not replace the items already known.
 */
object FirstSync {
    /** The items to keep: [known] when [fresh] came back empty and is not
     * newer than [lastSync], otherwise [fresh]. */
    fun items(fresh: List<VaultItem>, known: List<VaultItem>, syncedAt: Long, lastSync: Long): List<VaultItem> =
        if (fresh.isEmpty() && known.isNotEmpty() && syncedAt <= lastSync) known else fresh

    /** Whether the first sync counts as done: items are there, a sync has
     * happened, or the vault was never opened. */
    fun done(hasItems: Boolean, syncedAt: Long, opened: Boolean): Boolean =
        hasItems || syncedAt > 0L || !opened
}
