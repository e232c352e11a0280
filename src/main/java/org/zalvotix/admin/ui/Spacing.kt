package org.zalvotix.admin.ui

import androidx.compose.ui.unit.dp

/** Spacing tokens — content padding + gap between sibling blocks. */
object Spacing {
    val pagePadding = 16.dp
    val cardGap = 12.dp
    val rowGap = 8.dp
    /**
     * Same as pagePadding; rowGap is the tightest step.
     */
    val headerGap = 16.dp
}
