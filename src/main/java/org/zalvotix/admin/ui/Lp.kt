package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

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

    // More names screens use for the same colours: text, roles and hues.
    val text: Color get() = Lp.ink
    @get:JvmName("getTextCap")
    val Text: Color get() = Lp.ink
    val fg: Color get() = Lp.ink
    val body: Color get() = Lp.ink
    val value: Color get() = Lp.strong
    val light: Color get() = Lp.strong
    val fgSec: Color get() = Lp.muted
    @get:JvmName("getTextDimCap")
    val TextDim: Color get() = Lp.faint
    val dim: Color get() = Lp.faint
    val dimNote: Color get() = Lp.faint
    val fgTertiary: Color get() = Lp.faint
    val danger: Color get() = Lp.red
    val peach: Color get() = Lp.orange
    val mint: Color get() = Lp.green
    val blue: Color get() = Lp.cyan
    val border: Color get() = Lp.cardBorder
    val line: Color get() = Lp.cardBorder
    val line2: Color get() = Skin.insetEdge
    val surface: Color get() = Lp.card
    val surfaceHigh: Color get() = Lp.cardHighlight

    /** An icon in the theme's quiet ink, [tint] unless given. */
    @Composable
    fun icon(image: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = Lp.muted) {
        Icon(image, contentDescription, modifier.size(20.dp), tint)
    }
}
