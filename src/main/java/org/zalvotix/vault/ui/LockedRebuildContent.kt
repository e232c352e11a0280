/*
 * Shows a repair card for when the keyring cannot be opened, with a single button that sets the
 * caller's rebuilding flag. The card does no repair work itself; whatever reads that flag decides
 * which screen follows.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

/** Keyring repair screen: each server still opens with its own password. */
internal class LockedRebuildContent(
    private val rebuilding: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        CardTitle(
            LpIcons.key,
            "The LibreVault Keyring can't be opened",
            "Each server's vault still opens with its own password.",
        )
        Note(
            "Each server you open that way is added back as you go.",
            LpIcons.infoCircle,
        )
        ButtonRow(
            listOf(
                Btn("Open each server with its own password", LpIcons.server) {
                    // This card only ever sets the flag to true and never resets it.
                    rebuilding.value = true
                }
            )
        )
    }
}
