/*
 * Orders vault items by name, ignoring letter case.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.core.VaultItem

class ItemNameComparator : Comparator<VaultItem> {
    override fun compare(a: VaultItem, b: VaultItem) =
        a.name.lowercase().compareTo(b.name.lowercase())
}
