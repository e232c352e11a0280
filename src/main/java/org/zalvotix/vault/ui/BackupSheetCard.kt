/*
 * Renders a card with a title and one button that asks the model to save or print the
 * server-passwords sheet. It keeps no state of its own, only the model reference.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

/**
 * Server passwords sheet for paper: one export action, so it owns no fields.
 */
class BackupSheetCard(
    private val model: VaultModel,
) : VaultPanel {
    @Composable
    override fun ColumnScope.Content() {
        CardTitle(
            LpIcons.file,
            "Server passwords sheet",
            "Each server and its password on one page, for paper.",
        )
        ButtonRow(listOf(Btn("Print or save the sheet", LpIcons.download) { model.saveSheet() }))
    }
}
