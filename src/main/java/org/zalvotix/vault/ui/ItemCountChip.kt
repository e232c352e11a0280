/*
 * Shows a green chip with a key icon, labelled with how many items there are.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.vault.core.VaultItem

// Chip with the number of items.
@Composable
internal fun ItemCountChip(all: List<VaultItem>) {
    // An empty list passes zero to plural, and the chip is still shown.
    MetaChip(plural(all.size, "item"), LpIcons.key, Lp.green)
}
