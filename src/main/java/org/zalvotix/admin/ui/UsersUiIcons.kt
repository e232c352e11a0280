/*
 * Groups reusable composable lambdas: an empty row slot, plus back, close and right-arrow icons,
 * each drawn from LpIcons with an Lp tint.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws nothing, for a RowScope slot that must be filled but should stay empty.
 */
internal val emptyRow: @Composable (RowScope.() -> Unit) = {}

internal val backArrowIcon: @Composable () -> Unit = {
            Icon(LpIcons.arrowLeft, "Back", tint = Lp.ink)
        }

internal val closeIcon: @Composable () -> Unit = {
        Icon(
            LpIcons.x,
            "Close",
            tint = Lp.muted
        )
    }

/**
 * The null content description marks the arrow as decorative, so accessibility services skip it.
 */
internal val arrowIcon: @Composable () -> Unit = {
        Icon(
            LpIcons.arrowRight,
            null,
            modifier = Modifier.size(18.dp),
            tint = Lp.faint
        )
    }
