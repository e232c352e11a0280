/*
 * Builds the Keyring set-up card: a title with an explanation, then the password fields bound to
 * key, and then a single set-up button.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Content of the Keyring set-up card. */
internal class SetUpKeyringContent(private val key: KeyEntry, private val model: VaultModel) {
    @Composable
    operator fun ColumnScope.invoke() {
        KeyringCardTitle(
            "Keyring password",
            "The LibreVault Keyring keeps every server's vault password on " +
                "this device, locked. Its password is the only one you type.",
        )
        KeyFields(key)
        // The button stays disabled while key.valid is false; otherwise it passes key.a to
        // setUpKey, and spin also gets the model and the "Setting up…" label.
        ButtonRow(listOf(spin(
            Btn("Set up my Keyring", LpIcons.check, PillStyle.POSITIVE,
                enabled = key.valid) { model.setUpKey(key.a) },
            model, "Setting up…")))
    }
}
