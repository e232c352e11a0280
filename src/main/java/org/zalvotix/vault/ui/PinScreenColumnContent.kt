/*
 * Shows two masked PIN fields and a Turn on button for enabling the PIN. The typed text lives in
 * the two MutableState holders passed in by the caller, so it is kept outside this class and the
 * caller can read or reset it. A tap hands both strings to model.turnOnPin, then checks
 * model.pinError to decide whether to clear the fields. Any error text from the model is shown
 * between the fields and the button.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

internal class PinScreenColumnContent(
    private val model: VaultModel,
    private val pinState: MutableState<String>,
    private val confirmState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val pin = pinState.value
        LpField(label = "", value = pin, onValueChange = { pinState.value = it }, password = true, placeholder = "PIN", leadingIcon = LpIcons.key)
        val confirm = confirmState.value
        LpField(label = "", value = confirm, onValueChange = { confirmState.value = it }, password = true, placeholder = "PIN again", leadingIcon = LpIcons.key)
        val pinError = model.pinError
        // A null pinError shows nothing; any text is shown as a warning.
        pinError?.let { Warn(text = it) }
        // Both fields must hold at least one character, so a PIN of "1234" with an empty second
        // field leaves the button disabled; whether the two match is left to turnOnPin.
        val canTurnOn = pinState.value.length > 0 && confirmState.value.length > 0
        ButtonRow(
            buttons = listOf(
                spin(
                    Btn(
                        text = "Turn on",
                        icon = LpIcons.check,
                        style = PillStyle.POSITIVE,
                        enabled = canTurnOn,
                        onClick = {
                            model.turnOnPin(pinState.value, confirmState.value)
                            // Both fields are cleared once the PIN was accepted.
                            if (model.pinError == null) {
                                // pinError is read right after turnOnPin returns, so only an error
                                // set before that return keeps the fields filled.
                                pinState.value = ""
                                confirmState.value = ""
                            }
                        },
                    ),
                    model,
                    "Turning on\u2026",
                ),
            ),
        )
    }
}
