package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.vault.core.SharedRow
import org.zalvotix.vault.core.VaultItem

// Chip for the shared folders shown, covering the ids of all their items.
@Composable
internal fun SharedChips(
    sharedShown: List<Pair<SharedRow, List<VaultItem>>>,
    copied: MutableState<String?>,
    copiedId: MutableState<String?>
) {
    // The ids come from the items of every shown folder.
    val sharedItemIds = sharedShown.flatMap { (_, items) -> items.map { it.id } }
    // Duplicates across folders collapse in the set, while the label counts folders, not items.
    itemsCardChip(
        copied = copied,
        here = copiedId,
        hereCards = sharedItemIds.toSet(),
        label = plural(sharedShown.size, "folder")
    )
}
