package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.vault.core.VaultItem

/**
 * The copy chip for a group of rows, labelled with their count.
 */
internal class ItemsCardChips(
    private val rows: List<VaultItem>,
    private val copied: MutableState<String?>,
    private val copiedId: MutableState<String?>,
) {
    /** The copy chip for a group of rows, labelled with their count. */
    @Composable
    fun Content() {
        // Ids go into a set, so duplicates collapse for the chip, while the label counts every
        // row.
        itemsCardChip(copied, copiedId, rows.map { it.id }.toSet(), "${plural(rows.size, "item")}")
    }
}
