/*
 * Shows a chip that copies an item's secret, and nothing when the secret is empty.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.vault.core.VaultItem

@Composable
fun ItemSecretChip(item: VaultItem, model: VaultModel) {
    if (item.secret.isNotEmpty()) {
        CopyChip { model.platform.copy(item.secret) }
    }
}
