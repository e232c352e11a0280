/*
 * Shows the new Keyring password fields bound to a KeyEntry and a button enabled only while
 * key.valid holds. Unlike the change-all screen and the server card, a click calls
 * model.changeMain with key.a directly, with no confirm flag in between.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

// Main password card — only the Keyring is sealed again, no server changes.
internal class ChangeMainCardContent(
    private val key: KeyEntry,
    private val model: VaultModel,
) {
    @Composable
    fun ColumnScope.Content() {
        KeyringCardTitle("New Keyring password", "Only the LibreVault Keyring is sealed again. No server changes.")
        KeyFields(key)
        ButtonRow(listOf(
            Btn("Change Keyring password", LpIcons.check, PillStyle.POSITIVE, key.valid) { model.changeMain(key.a) }
                .spin(model, "Changing…"),
        ))
    }
}
