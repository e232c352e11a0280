/*
 * Puts a danger-styled Remove button on one device row. Pressing it stores that row in a state
 * shared across rows, so a single holder tracks which device awaits removal.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.DeviceRow

// The trailing Remove button on each device row.
internal class RemoveDeviceButton(
    private val row: DeviceRow,
    private val removing: MutableState<DeviceRow?>,
) {
    @Composable
    operator fun invoke() {
        PillButton("Remove", LpIcons.Trash, { removing.value = row }, Modifier, PillStyle.DANGER)
    }
}
