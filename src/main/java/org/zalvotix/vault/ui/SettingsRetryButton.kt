/*
 * Draws a primary Try again pill whose tap calls model.retryBackup. It passes model.busy with a
 * Trying… label, so the pill reflects the model's busy state while enabled stays true.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

internal class SettingsRetryButton(private val model: VaultModel) {

    @Composable
    fun Content() {
        PillButton(
            label = "Try again", icon = LpIcons.refresh, onClick = { model.retryBackup() },
            modifier = Modifier, style = PillStyle.PRIMARY,
            enabled = true, busy = model.busy, busyLabel = "Trying…",
        )
    }
}
