/*
 * A switch bound to model.weeklyOn whose changes go straight to setWeekly on the model.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.LpSwitch

internal class WeeklySwitchContent(
    private val model: VaultModel,
) {
    @Composable
    operator fun invoke() {
        LpSwitch(on = model.weeklyOn, { model.setWeekly(it) }, label = "Save a copy every week")
    }
}
