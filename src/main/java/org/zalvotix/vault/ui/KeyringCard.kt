/*
 * Builds the keyring password card: a title with its explanation, the fields from KeyEntry, and
 * one save button. The button's label and enabled state come from the model and the entry.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

private class KeyringCard(private val key: KeyEntry, private val m: VaultModel) {
    @Composable
    fun emit(col: ColumnScope) {
        CardTitle(
            LpIcons.key,
            "Keyring password",
            "It opens LibreVault on this device. Every server's vault password is kept " +
                "behind it, so it is the only one you type. It is never kept anywhere.",
        )
        KeyFields(key)
        // The button stays disabled until key.valid is true. Its label depends on m.pendingCreate,
        // and pressing it passes key.a to m.mainPassword. spin wraps the button with the model and
        // the text Saving….
        ButtonRow(
            listOf(
                spin(
                    Btn(
                        if (m.pendingCreate) "Save and make my vault" else "Save and continue",
                        LpIcons.check, PillStyle.POSITIVE, enabled = key.valid,
                    ) { m.mainPassword(key.a) }, m, "Saving…",
                ),
            ),
        )
    }
}
