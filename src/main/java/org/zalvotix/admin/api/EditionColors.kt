package org.zalvotix.admin.api

import androidx.compose.ui.graphics.Color

/**
 * A read-only view of this app's palette.
 */
class EditionColors(
    val accent: Color,
    val ink: Color,
    val muted: Color,
    val faint: Color,
    val green: Color,
    val amber: Color,
    val red: Color,
    val card: Color,
    val cardBorder: Color,
)
