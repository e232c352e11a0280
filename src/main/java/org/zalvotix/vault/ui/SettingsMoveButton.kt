/*
 * Draws a primary Move now pill whose tap calls model.moveKeyringNow. It passes model.busy and a
 * Working… label, so the pill reflects the model's busy state while enabled stays true.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

internal class SettingsMoveButton(private val model: VaultModel) {

    @Composable
    fun Content() {
        PillButton(
            label = "Move now", icon = LpIcons.arrowRight, onClick = { model.moveKeyringNow() },
            modifier = Modifier, style = PillStyle.PRIMARY,
            enabled = true, busy = model.busy, busyLabel = "Working…",
        )
    }
}
