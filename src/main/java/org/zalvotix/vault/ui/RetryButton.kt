/*
 * Shows one primary Try again button that sets the model's start back to Start.Form. It is the
 * same button RetryNote draws, without the server note above it.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

private class RetryButton(private val m: VaultModel) {
    @Composable
    fun emit(col: ColumnScope) {
        ButtonRow(
            listOf(Btn("Try again", LpIcons.refresh, PillStyle.PRIMARY) { m.start = Start.Form }),
        )
    }
}
