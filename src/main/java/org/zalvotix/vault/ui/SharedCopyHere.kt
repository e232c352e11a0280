package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.vault.core.VaultItem

// Copy handler for the shared folder rows.
internal fun SharedCopyHere(
    m: VaultModel,
    copied: MutableState<String?>,
    copiedId: MutableState<String?>
): (String, VaultItem, String) -> Unit = { name, item, value ->
    itemsCardCopyHere(m, copied, copiedId, name, item, value)
}
