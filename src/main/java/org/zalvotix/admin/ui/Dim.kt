package org.zalvotix.admin.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared spacing: page padding, header gap and row gap. */
internal object Dim {
    /**
     * These are dp values, so the spacing scales with screen density.
     */
    val page: Dp = 16.dp
    val headerGap: Dp = 10.dp
    val rowGap: Dp = 8.dp
}
