/*
 * Renders one server's change card. PasswordChoice edits the shared PwChoice and receives
 * model.platform::copy as its copy action. The Change password button is enabled only while
 * choice.valid holds. A click merely sets the caller's confirm flag, so no change starts from this
 * class itself.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

// Per-server change card; the button asks for confirmation before this server is changed.
internal class ChangeServerCardContent(
    private val choice: PwChoice,
    private val model: VaultModel,
    private val confirm: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        CardTitle(LpIcons.key, "New password", "The LibreVault Keyring is updated to match. If anything goes wrong, the old one stays.")
        // The bound reference hands PasswordChoice only the copy function, not the whole model.
        PasswordChoice(choice, model.platform::copy)
        ButtonRow(listOf(
            Btn("Change password", LpIcons.check, PillStyle.POSITIVE, choice.valid) { confirm.value = true }
                .spin(model, "Changing…"),
        ))
    }
}
