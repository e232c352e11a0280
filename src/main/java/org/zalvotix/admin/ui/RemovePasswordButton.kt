/*
 * Remove button for one disk. Clicking does not remove anything itself; it stores the disk's
 * device in the shared removeDev state for whoever holds it. All buttons built with the same view
 * show "Removing…" together while view.busy holds.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.DiskKeyView
import org.zalvotix.admin.app.DiskState

/** Disk-local: removing leftover passwords is offered on the disk they were found on. */
internal class RemovePasswordButton(
    private val state: DiskState,
    private val view: DiskKeyView,
    private val removeDev: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PillButton(
            text = "Remove",
            icon = LpIcons.trash,
            onClick = { removeDev.value = state.disk.dev },
            modifier = Modifier,
            style = PillStyle.DANGER,
            full = true,
            busy = view.busy,
            busyText = "Removing…",
        )
    }
}
