/*
 * Maps a change status to the chip shown at the end of each server row.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.LoadingChip
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.vault.core.ChangeState

@Composable
internal fun StateChip(state: ChangeState) {
    // CHANGING alone gets a loading chip; every other state builds a MetaChip from a label, icon
    // and color.
    if (state == ChangeState.CHANGING) LoadingChip("Changing…")
    else {
        // PENDING reaches the else branch and shows an ellipsis with a muted clock.
        val (label, icon, color) = when (state) {
            ChangeState.CHANGED -> Triple("Changed", LpIcons.check, Lp.green)
            ChangeState.WAITING -> Triple("Waiting", LpIcons.clock, Lp.amber)
            ChangeState.FAILED -> Triple("Failed", LpIcons.warn, Lp.red)
            else -> Triple("…", LpIcons.clock, Lp.muted)
        }
        MetaChip(label, icon, color)
    }
}
