package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.vault.core.VaultItem

// Copy handler for the own rows outside a group.
internal fun OwnItemCopyHere(
    m: VaultModel,
    copied: MutableState<String?>,
    copiedId: MutableState<String?>
): (String, VaultItem, String) -> Unit = { name, item, value ->
    itemsCardCopyHere(m, copied, copiedId, name, item, value)
}
