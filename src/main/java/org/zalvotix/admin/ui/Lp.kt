package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/** The panel's colours, derived live from the user's [Look] theme, so the
 *  cards/buttons that read `Lp.*` follow the chosen theme — and they repaint
 *  the moment it changes, since each read goes through [Look] (which is
 *  observable State). */
object Lp {
    val cyan: Color get() = Look.palette.accent          // "cyan" = the theme accent
    val accent: Color get() = Look.palette.primaryFrom
    val cyanSoft: Color get() = Look.palette.accentSoft
    val violet: Color get() = Look.palette.violet
    val green: Color get() = Look.palette.green
    val amber: Color get() = Look.palette.amber
    // Fixed orange that does not follow the user's chosen theme.
    val orange: Color get() = Color(0xFFFB923C)
    val red: Color get() = Look.palette.red
    val ink: Color get() = Look.palette.ink
    val muted: Color get() = Look.palette.muted
    val faint: Color get() = Look.palette.faint
    val violetText: Color get() = Look.palette.violetText
    val redText: Color get() = Look.palette.redText
    val strong: Color get() = Look.palette.strong
    val night: Color get() = Look.palette.bg3
    val navy: Color get() = Look.palette.card3
    // Card surface tracks the themed surface, slightly translucent.
    val card: Color get() = Look.palette.surface.copy(alpha = 0.94f)
    val cardHighlight: Color get() = Look.palette.card2.copy(alpha = 0.94f)
    val cardBorder: Color get() = Look.palette.border
}
