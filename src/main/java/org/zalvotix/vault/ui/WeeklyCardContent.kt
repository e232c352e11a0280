/*
 * Builds the weekly copy card: a row with a switch for the weekly setting, then a button that
 * saves a copy at once. The row subtitle is worded from the model's last weekly result.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.WeeklyResult

// Weekly copy card: the schedule switch and a button to save a copy now.
internal class WeeklyCardContent(
    private val model: VaultModel,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row1(
            icon = LpIcons.Clock,
            tint = Lp.Cyan,
            title = "Save a copy every week",
            subtitle = WeeklyResult.words(model.weeklyLast),
            enabled = true,
            onClick = { model.setWeekly(!model.weeklyOn) },
            trailing = { WeeklySwitchContent(model)() },
        )
        ButtonRow(
            listOf(
                Btn("Save a copy now", LpIcons.Download, PillStyle.PRIMARY) {
                    model.copyNow()
                }.busy(model.weeklyBusy, "Saving…"),
            ),
        )
    }
}
