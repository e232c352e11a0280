/*
 * Orders vault items by name, ignoring case. It lowercases with the root locale, so the device
 * language does not change the order.
 */
package org.zalvotix.vault.ui

import java.util.Locale
import org.zalvotix.vault.core.VaultItem

internal class VaultItemNameComparator : Comparator<VaultItem> {
    override fun compare(a: VaultItem, b: VaultItem): Int {
        val nameA = a.name.lowercase(Locale.ROOT)
        val nameB = b.name.lowercase(Locale.ROOT)
        return compareValues(nameA, nameB)
    }
}
