package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

/**
 * Each fixes one Glyph index; only the colour is left to the caller.
 */
internal val minimiseGlyph: @Composable (androidx.compose.ui.graphics.Color) -> Unit = { color -> Glyph(0, color) }

internal val closeGlyph: @Composable (androidx.compose.ui.graphics.Color) -> Unit = { color -> Glyph(3, color) }
