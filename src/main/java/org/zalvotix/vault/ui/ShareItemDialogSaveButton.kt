/*
 * Draws the Save pill of the item-sharing dialog. It passes the folder ids picked in the dialog to
 * the sharing model for a single vault item and closes the dialog.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.VaultItem

internal class ShareItemDialogSaveButton(
    private val runs: Boolean,
    private val close: () -> Unit,
    private val model: SharingModel,
    private val view: ServerView,
    private val item: VaultItem,
    private val picked: SnapshotStateList<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When runs is false, no button is drawn.
        if (this.runs) {
            val check = LpIcons.check
            val save = {
                if (picked.isNotEmpty()) {
                    // With nothing picked, a click does nothing and the dialog stays open.
                    // Otherwise the dialog closes first, and the model gets a separate copy of the
                    // picked ids that later edits to the state list do not touch.
                    close()
                    this.model.setItemFolders(this.view, this.item.id, picked.toList())
                }
            }
            PillButton(
                "Save",
                check,
                save,
                style = PillStyle.POSITIVE
            )
        }
    }
}
