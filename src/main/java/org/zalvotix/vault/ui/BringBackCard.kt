/*
 * Renders the card for restoring into LibreVault through model.bringBackFile. Whether
 * model.keyring is set decides both the lock note and whether the single button is enabled.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

@Composable
fun ColumnScope.BringBackCard(model: VaultModel) {
    CardTitle(
        icon = LpIcons.upload,
        title = "Put it back in LibreVault",
        subtitle = "Adds what is missing here. Nothing you already have is changed.",
    )

    // This is the same null test as the button's enabled flag, so the note appears exactly when
    // the button cannot be pressed.
    if (model.keyring == null) {
        Note(
            text = "Unlock your Keyring first: bringing a file back needs it open.",
            icon = LpIcons.lock,
        )
    }

    ButtonRow(
        listOf(
            Btn(
                text = "Bring it all back",
                icon = LpIcons.upload,
                style = PillStyle.POSITIVE,
                enabled = model.keyring != null,
                onClick = { model.bringBackFile() },
            ).spin(model, "Bringing it back…")
        )
    )
}
