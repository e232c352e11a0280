/*
 * Draws a labelled switch that reads and writes a caller-owned MutableState, so the toggle keeps
 * its value across recompositions and the caller sees every change.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.LpSwitch

internal class DeleteSelectedAskContent(
    private val withMade: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        LpSwitch(
            withMade.value, { withMade.value = it },
            label = "Also delete entries ZalvoTix made"
        )
    }
}
