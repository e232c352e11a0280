package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.install.StepMode

/**
 * The `when` is exhaustive over StepMode, so a new mode won't compile until it has an icon.
 */
fun modeIcon(m: StepMode): ImageVector = when (m) {
    StepMode.AUTO -> LpIcons.bolt
    StepMode.CHECK -> LpIcons.search
    StepMode.MANUAL -> LpIcons.notes
}
