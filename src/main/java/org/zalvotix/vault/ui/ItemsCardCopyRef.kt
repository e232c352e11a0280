package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.vault.core.VaultItem

/**
 * Reference to copyHere, bound to the model and the copied state.
 */
internal class ItemsCardCopyRef(
    private val model: VaultModel,
    private val copied: MutableState<String?>,
    private val copiedId: MutableState<String?>,
) : (String, VaultItem, String) -> Unit {
    /**
     * This class implements the function type, so it can be passed wherever a (value, item, label)
     * callback is expected. It forwards the arguments unchanged.
     */
    override fun invoke(value: String, item: VaultItem, label: String) {
        itemsCardCopyHere(model, copied, copiedId, label, item, value)
    }
}
