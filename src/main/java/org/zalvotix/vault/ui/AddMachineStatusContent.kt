/*
 * Shows the confirmation step for adding a machine: the row's fingerprint in an entry box, a
 * warning when add.message is set, then No and Yes buttons that reject or confirm on the desk for
 * the current view, with Yes wrapped in spin using the "Keeping…" label.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

internal class AddMachineStatusContent(
    private val add: MachineAdd,
    private val desk: MachineDesk,
    private val view: ServerView,
    private val model: VaultModel,
    private val row: MachineRow,
) {
    @Composable
    fun ColumnScope.Content() {
        // AddMachineFingerprint is built for the row and invoked at once with the entry box's
        // receiver.
        EntryBox(true) { AddMachineFingerprint(row)(this) }
        add.message?.let { Warn(it) }
        ButtonRow(listOf(
            Btn("No", LpIcons.x, PillStyle.DANGER) { desk.reject(view) },
            spin(Btn("Yes", LpIcons.check, PillStyle.POSITIVE) { desk.confirm(view) }, model, "Keeping…"),
        ))
    }
}
