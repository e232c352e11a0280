/*
 * Shows a note with the server command to run before retrying, then a Try again button.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

internal class RetryNote(private val m: VaultModel) {
    @Composable
    fun emit(col: ColumnScope) {
        Note(
            "On the server, run: zalvotix app tool vaultwarden invite_someone " +
                "'email=vault@librevault.invalid', then try again.",
            LpIcons.terminal,
        )
        // This does the same as RetryButton: pressing it only sets m.start back to Start.Form.
        ButtonRow(
            listOf(Btn("Try again", LpIcons.refresh, PillStyle.PRIMARY) { m.start = Start.Form }),
        )
    }
}
