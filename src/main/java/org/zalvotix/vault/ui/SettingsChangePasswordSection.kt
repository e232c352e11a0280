/*
 * Draws a Settings card with a single button, styled PillStyle.POSITIVE, that calls go on the
 * shared VaultModel with Screen.ChangeMain.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/**
 * The Settings screen's one-button card: change the Keyring password.
 */
internal class SettingsChangePasswordSection(private val model: VaultModel) {

    @Composable
    fun ColumnScope.Content() {
        val m = model
        // ButtonRow takes a list, here holding a single Btn.
        ButtonRow(listOf(
            Btn("Change Keyring password", LpIcons.key, PillStyle.POSITIVE,
                onClick = { m.go(Screen.ChangeMain) }),
        ))
    }
}
