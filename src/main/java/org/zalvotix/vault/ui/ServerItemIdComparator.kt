/*
 * Orders vault items by ascending id, using the ids' natural comparison.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.core.VaultItem

class ServerItemIdComparator : Comparator<VaultItem> {
    override fun compare(a: VaultItem, b: VaultItem) = compareValues(a.id, b.id)
}
