/*
 * Draws the step footer's filled main button only when showMain is set, and nothing otherwise.
 * While busy, the button shows "Working…" in place of its label.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

internal class StepFooterMainButton(
    private val showMain: Boolean,
    private val label: String,
    private val icon: ImageVector,
    private val onMain: () -> Unit,
    private val enabled: Boolean,
    private val busy: Boolean,
) {
    @Composable
    fun Content(m: Modifier) {
    if (showMain) {
        PillButton(label, icon, onMain, m, PillStyle.FILLED,
            enabled = enabled, busy = busy, busyLabel = "Working\u2026")
    }
    }

}
