/*
 * Shows the card for opening a .lvault backup file, with a title and one button. The card keeps no
 * state of its own: the button hands choosing and reading the file to model.chooseBackupFile.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Card: open an existing backup file. */
internal class BackupFilesOpenCard(
    private val model: VaultModel,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        CardTitle(
            LpIcons.upload,
            "Open a backup file",
            "Look inside a .lvault file, copy one thing from it, or bring it all back.",
        )
        // Each click calls the model again, and nothing here guards against repeated clicks.
        ButtonRow(
            listOf(Btn(
                text = "Choose a file",
                icon = LpIcons.upload,
                style = PillStyle.PRIMARY,
                onClick = { model.chooseBackupFile() },
            ))
        )
    }
}
