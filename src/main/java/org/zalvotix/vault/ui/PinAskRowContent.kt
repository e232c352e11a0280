/*
 * Draws the settings row for asking for the Keyring password after a restart, followed by a single
 * outlined Turn off button. The row's text is chosen from model.pinAskAfterRestart, and both a tap
 * on the row and the trailing switch write back through model.switchPinAskAfterRestart, so row and
 * switch follow one model flag.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

internal class PinAskRowContent(
    private val model: VaultModel,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val lock = LpIcons.lock
        val cyan = Lp.cyan
        val desc: String
        // When the flag is true the text says the password is typed once after a close or restart,
        // otherwise it says the PIN works at once; both read model.deviceWord.
        if (model.pinAskAfterRestart) {
            val deviceWord = model.deviceWord
            desc = "On. Type it once after LibreVault closes or " + deviceWord + " restarts"
        } else {
            val deviceWord = model.deviceWord
            desc = "Off. The PIN works straight away, kept locked on " + deviceWord
        }
        // A tap on the row passes the negation of the current flag, so each tap flips it.
        Row1(
            icon = lock,
            iconTint = cyan,
            title = "Ask for the Keyring password after a restart",
            desc = desc,
            danger = true,
            onClick = { model.switchPinAskAfterRestart(!model.pinAskAfterRestart) },
            trailing = { PinAskSwitchContent(model)() },
        )
        val buttons = listOf(
            Btn(
                text = "Turn off",
                icon = LpIcons.x,
                style = PillStyle.OUTLINED,
                onClick = { model.turnOffPin() },
            ),
        )
        // Turn off calls model.turnOffPin directly, with no confirmation step here.
        ButtonRow(buttons = buttons)
    }
}
