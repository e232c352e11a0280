package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The theme colour a tile in this tone is washed with. */
fun TileTone.toneTint(): Color = when (this) {
    TileTone.GREEN -> Lp.green
    TileTone.BLUE -> Lp.cyan
    TileTone.AMBER -> Lp.amber
    TileTone.ORANGE -> Lp.orange
    TileTone.PURPLE -> Lp.violet
    TileTone.RED -> Lp.red
    TileTone.TEAL -> Lp.cyanSoft
}

// Capitalised names some screens use for the same theme colours as [Lp].
val Lp.Amber: Color get() = Lp.amber
val Lp.Cyan: Color get() = Lp.cyan
val Lp.Faint: Color get() = Lp.faint
val Lp.Muted: Color get() = Lp.muted
val Lp.Ink: Color get() = Lp.ink
val Lp.Green: Color get() = Lp.green
val Lp.Red: Color get() = Lp.red
val Lp.Orange: Color get() = Lp.orange
val Lp.Strong: Color get() = Lp.strong

// More names screens use for the same theme colours as [Lp]: text, roles and hues.
val Lp.text: Color get() = Lp.ink
@get:JvmName("getTextCap")
val Lp.Text: Color get() = Lp.ink
val Lp.fg: Color get() = Lp.ink
val Lp.body: Color get() = Lp.ink
val Lp.value: Color get() = Lp.strong
val Lp.light: Color get() = Lp.strong
val Lp.textSoft: Color get() = Lp.muted
val Lp.fgSec: Color get() = Lp.muted
val Lp.grey: Color get() = Lp.muted
val Lp.textDim: Color get() = Lp.faint
@get:JvmName("getTextDimCap")
val Lp.TextDim: Color get() = Lp.faint
val Lp.dim: Color get() = Lp.faint
@get:JvmName("getDimCap")
val Lp.Dim: Color get() = Lp.faint
val Lp.dimNote: Color get() = Lp.faint
val Lp.fgTertiary: Color get() = Lp.faint
val Lp.danger: Color get() = Lp.red
val Lp.warn: Color get() = Lp.amber
val Lp.yellow: Color get() = Lp.amber
val Lp.peach: Color get() = Lp.orange
val Lp.mint: Color get() = Lp.green
val Lp.blue: Color get() = Lp.cyan
val Lp.magenta: Color get() = Lp.violet
val Lp.brandPrimary: Color get() = Lp.accent
val Lp.greenBg: Color get() = Lp.green.copy(alpha = 0.16f)
val Lp.border: Color get() = Lp.cardBorder
val Lp.line: Color get() = Lp.cardBorder
val Lp.line2: Color get() = Skin.insetEdge
val Lp.surface: Color get() = Lp.card
val Lp.surfaceHigh: Color get() = Lp.cardHighlight

/** An icon in the theme's quiet ink, [tint] unless given. */
@Composable
fun Lp.icon(image: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = Lp.muted) {
    Icon(image, contentDescription, modifier.size(20.dp), tint)
}

/** The colour roles of the step screens, mapped onto the running theme. */
object Palette2 {
    val cyan: Color get() = Lp.cyan
    val primary: Color get() = Look.palette.primaryFrom
    val onPrimary: Color get() = Lp.strong
    val ink: Color get() = Lp.ink
    val inkSoft: Color get() = Lp.muted
    val inkFaint: Color get() = Lp.faint
    val muted: Color get() = Lp.muted
    val faint: Color get() = Lp.faint
    val strong: Color get() = Lp.strong
    val line: Color get() = Lp.cardBorder
    val surfaceAlt: Color get() = Skin.inset
    val warning: Color get() = Lp.amber
}

/** The two text sizes of the step screens. */
object Type2 {
    val title = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    val body = TextStyle(fontSize = 14.sp)
}

/** Text sizes some screens name: [Meta] for the small facts under a title, [caption] for notes. */
object FontSize {
    val Meta = 12.sp
    val caption = 12.sp
}
