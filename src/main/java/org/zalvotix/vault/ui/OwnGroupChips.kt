package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.vault.core.VaultItem

// Chip for the own group, covering the ids of its items.
@Composable
internal fun OwnGroupChips(
    ownGroup: List<VaultItem>,
    copied: MutableState<String?>,
    copiedId: MutableState<String?>
) {
    val ownGroupIds = ownGroup.map { it.id }
    // The set drops repeated ids, so the identities can be fewer than the item count in the label.
    itemsCardChip(
        copied = copied,
        here = copiedId,
        hereCards = ownGroupIds.toSet(),
        label = plural(ownGroup.size, "item")
    )
}
