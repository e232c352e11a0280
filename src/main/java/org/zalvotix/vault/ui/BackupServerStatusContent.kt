/*
 * Shows Replace and Remove buttons on the backup server card. Remove only sets the caller-owned
 * removing flag, so confirming and removing happen wherever that state is read.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

// Replace and Remove buttons on the backup server status card.
internal class BackupServerStatusContent(
    private val model: VaultModel,
    private val removing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        ButtonRow(
            listOf(
                Btn("Replace", LpIcons.Refresh) {
                    // Clearing the message and link before the toggle gives every switch into or
                    // out of replace mode an empty form.
                    model.backupMessage = null
                    model.formLink = ""
                    model.replacingBackup = !model.replacingBackup
                },
                Btn("Remove", LpIcons.Trash, PillStyle.DANGER) { removing.value = true },
            ),
        )
    }
}
