package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable

// Paste button that fills in the backup link.
internal class BackupLinkCardContent(
    private val model: VaultModel,
) {
    @Composable
    operator fun invoke() {
        // The pasted value replaces formLink outright rather than being added to it.
        PasteChip { model.formLink = it }
    }
}
