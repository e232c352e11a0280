package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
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

/** The colour roles of the step screens, mapped onto the running theme. */
object StepPalette {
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
object StepType {
    val title = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    val body = TextStyle(fontSize = 14.sp)
}

/** Text sizes some screens name: [Meta] for the small facts under a title, [caption] for notes. */
object FontSize {
    val Meta = 12.sp
    val caption = 12.sp
}
