/*
 * Renders the server screen's body inside a column: a polling loop for the backup copy, the status
 * card and notes, the items and devices cards when the screen is usable, and then each sheet or
 * dialog whose flag is set. The caller owns the five MutableState flags and shares them with other
 * composables, such as the select bar that sets the delete and move flags. Each sheet clears its
 * own flag when it closes, using the helpers at the bottom of the file. Moving a selection into a
 * new folder takes two steps: the move sheet clears its flag and sets the new-folder flag, and the
 * folder dialog then creates the folder and moves the selection into it.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.CopyTone

/** Page content of the server screen: status, items, devices and the
 *  sheets and dialogs it opens. */
internal class ServerScreenContent(
    private val view: ServerView,
    private val model: VaultModel,
    private val usable: Boolean,
    private val wipe: MutableState<Boolean>,
    private val searchAsk: MutableState<Int>,
    private val showDevices: MutableState<Boolean>,
    private val askDelete: MutableState<Boolean>,
    private val moveSel: MutableState<Boolean>,
    private val newFolderSel: MutableState<Boolean>,
    private val confirmStop: MutableState<Boolean>,
) {
    /** Checks the backup copy while the screen shows: every minute while
     *  its tone is green, every ten seconds otherwise, until the model
     *  goes inline. */
    @Composable
    operator fun ColumnScope.invoke() {
        val id = view.conn.id
        // Keyed by the connection id, the loop restarts when the id changes and is cancelled when
        // the screen leaves composition.
        LaunchedEffect(id) {
            model.loadCopyOffers()
            model.serverView(view.conn.id)?.let { model.checkCopy(it) }
            while (!model.inline) {
                // The view is looked up again by id on each pass, so the tone and the check use
                // the model's current view rather than the one captured here; a null lookup skips
                // the check but keeps looping.
                val v = model.serverView(view.conn.id)
                val tone = v?.copyLine?.tone
                // A GREEN tone waits 60_000 ms; any other tone, or no view at all, waits 10_000
                // ms.
                delay(if (tone == CopyTone.GREEN) 60_000L else 10_000L)
                model.serverView(view.conn.id)?.let { model.checkCopy(it) }
            }
        }
        ServerStatusCard(model, view)
        // The wipe status row hides while the wipe sheet is open.
        view.wipeLine.takeIf { !isWipeShown(wipe) }?.let { wline ->
            StatusRow(Lp.cyan, LpIcons.trash, wline, "Please keep LibreVault open.", true)
        }
        view.note?.let {
            // The note is hidden when access is Access.Fixed.
            if (view.access !is Access.Fixed) Note(it, LpIcons.infoCircle)
        }
        // The count picks the wording, so 1 gives "1 item couldn't be opened." and 3 gives "3
        // items couldn't be opened."
        if (usable && view.unreadable > 0) {
            Note(
                if (view.unreadable == 1) "1 item couldn't be opened."
                else "${view.unreadable} items couldn't be opened.",
                LpIcons.infoCircle,
            )
        }
        // When the screen is not usable, the items, devices and machines cards are left out, but
        // the sheets and dialogs below can still open.
        if (usable) {
            ItemsCard(model, view, searchAsk.value)
            if (showDevices.value) {
                // Registered devices, then the Machines.
                DevicesCards(model, view)
                MachinesCard(model, view)
            }
        }
        // The wipe sheet.
        if (isWipeShown(wipe)) {
            DeleteEverythingSheet(model, view) { setWipeShown(wipe, false) }
        }
        if (isAskDeleteShown(askDelete)) {
            DeleteSelectedAsk(model, view) { setAskDeleteShown(askDelete, false) }
        }
        if (isMoveSelShown(moveSel)) {
            // The first callback only closes the sheet; the second one leads on to the new-folder
            // dialog.
            MoveSelectedSheet(model, view, { setMoveSelShown(moveSel, false) }) {
                setMoveSelShown(moveSel, false)
                setNewFolderSelShown(newFolderSel, true)
            }
        }
        if (isNewFolderSelShown(newFolderSel)) {
            // The dialog starts with an empty name and clears its flag before it creates the
            // folder.
            FolderNameDialog("New folder", "Make folder", "",
                { setNewFolderSelShown(newFolderSel, false) }) { name ->
                setNewFolderSelShown(newFolderSel, false)
                // Created, then the selection moves into the new folder.
                model.createFolder(view, name) { model.moveSelected(view, it) }
            }
        }
        // Confirming closes the dialog first and then stops the copy; dismissing only closes it.
        if (isConfirmStopShown(confirmStop)) {
            ConfirmDialog("Stop keeping a backup copy of ${view.name}?",
                "The backup copy on ${model.backupLabel} is deleted. " +
                    "Your vault on ${view.name} is not touched.",
                "Stop", onConfirm = {
                    setConfirmStopShown(confirmStop, false)
                    model.stopCopy(view)
                }) { setConfirmStopShown(confirmStop, false) }
        }
    }
}

// Reads and writes of the server screen's open sheets and dialogs, used as event callbacks.

internal fun isWipeShown(state: MutableState<Boolean>): Boolean = state.value

internal fun setWipeShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

internal fun isAskDeleteShown(state: MutableState<Boolean>): Boolean = state.value

internal fun setAskDeleteShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

internal fun isMoveSelShown(state: MutableState<Boolean>): Boolean = state.value

internal fun setMoveSelShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

internal fun isNewFolderSelShown(state: MutableState<Boolean>): Boolean = state.value

internal fun setNewFolderSelShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

internal fun isConfirmStopShown(state: MutableState<Boolean>): Boolean = state.value

internal fun setConfirmStopShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}
