package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalClipboardManager
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip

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

/** A chip that hands the text on the clipboard to [onPaste]; an empty clipboard hands nothing. */
@Composable
internal fun PasteChip(onPaste: (String) -> Unit) {
    val clipboard = LocalClipboardManager.current
    MetaChip("Paste", LpIcons.copy, Lp.cyan, onClick = {
        clipboard.getText()?.text?.takeIf { it.isNotEmpty() }?.let(onPaste)
    })
}
