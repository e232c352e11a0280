/*
 * Ends recovery key setup with a toggle whose tick lives in the caller's kept state and a Done
 * button that calls model.finishRecovery only while that tick is set. Because the state is passed
 * in, this block neither creates nor resets it.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** The confirmation that the key was kept, and the button that finishes. */
@Composable
internal fun ColumnScope.RecoveryKeyFinish(
    model: VaultModel,
    kept: MutableState<Boolean>,
) {
    // Each tap flips kept, so unticking disables Done again.
    Toggle(
        on = kept.value,
        title = "I have kept it somewhere safe",
        hint = "Tick this when you have",
        onToggle = { kept.value = !kept.value },
    )
    ButtonRow(
        listOf(
            Btn("Done", LpIcons.check, PillStyle.POSITIVE, enabled = kept.value) {
                model.finishRecovery()
            },
        ),
    )
    // The note shows only while model.hasRecovery is true.
    if (model.hasRecovery) {
        Note(
            text = "Making a new recovery key later stops this one working.",
            icon = LpIcons.infoCircle,
        )
    }
}
