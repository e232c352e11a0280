package org.zalvotix.admin.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** One look for every screen: shapes, colors and brushes, taken from the running theme's palette. */
object Skin {
    // the running theme's style — the surfaces below follow it by themselves
    val cardBrush: Brush get() = Look.palette.cardBrush

    /**
     * Each getter reads Look.palette on every access, so a theme switch shows without rebuilding
     * Skin.
     */
    val edge: Brush get() = Look.palette.edgeBrush

    val inset: Color get() = Look.palette.inset

    val insetEdge: Color get() = Look.palette.insetEdge

    val field: Color get() = Look.palette.field

    val fieldEdge: Color get() = Look.palette.fieldEdge

    // the filled button for the single call to action on a screen
    val primaryBrush: Brush get() = Look.palette.primaryBrush

    // the filled button's lit edge
    val primaryEdge: Color get() = Look.palette.accent.copy(alpha = 0.55f)

    // the soft aura the button casts
    val glow: Color get() = Look.palette.primaryFrom.copy(alpha = 0.35f)

    // fixed corner shapes
    val card = RoundedCornerShape(18.dp)
    /**
     * These shapes stay fixed across themes; corners shrink from card 18 to panel 14 to input 12
     * dp.
     */
    val panel = RoundedCornerShape(14.dp)
    val input = RoundedCornerShape(12.dp)
}
