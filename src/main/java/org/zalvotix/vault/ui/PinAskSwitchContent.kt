/*
 * Binds an LpSwitch to model.pinAskAfterRestart, handing each new checked value from onChange
 * straight to model.switchPinAskAfterRestart, under a fixed accessibility label.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.LpSwitch

internal class PinAskSwitchContent(
    private val model: VaultModel,
) {
    @Composable
    operator fun invoke() {
        LpSwitch(
            checked = model.pinAskAfterRestart,
            onChange = { model.switchPinAskAfterRestart(it) },
            a11yLabel = "Ask for the Keyring password after a restart",
        )
    }
}
