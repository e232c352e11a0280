/*
 * Shows a chip that copies the given password through the model's platform.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable

@Composable
fun PasswordCopyChip(model: VaultModel, password: String) {
    CopyChip { model.platform.copy(password) }
}
