package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** How a status reads: all good, worth a look, broken, nothing to say, or finishing. */
enum class Tone { GOOD, WARN, BAD, PLAIN, FINISH }

/** The icon a status card of this tone shows when it is given none. */
val Tone.icon: ImageVector get() = when (this) {
    Tone.GOOD -> LpIcons.checkCircle
    Tone.WARN -> LpIcons.warn
    Tone.BAD -> LpIcons.alert
    Tone.PLAIN -> LpIcons.info
    Tone.FINISH -> LpIcons.clock
}

/** The marker colour for a [Tone]. */
@Composable
fun toneColor(t: Tone): Color = when (t) {
    Tone.GOOD -> Lp.green
    Tone.WARN -> Lp.amber
    Tone.BAD -> Lp.red
    Tone.PLAIN -> Lp.cyan
    Tone.FINISH -> Lp.orange
}

/** The colour of a page row's or hero's icon tile. */
enum class TileTone { GREEN, BLUE, AMBER, ORANGE, PURPLE, RED, TEAL }

/** The trailing mark of a health tile: fine, worth a look, broken, waiting, or not known. */
enum class TileMark { OK, LOOK, BAD, INFO, NONE }

/** True inside a container that already spaces its children, so they add no gaps of their own. */
val LocalGapsOwned: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** [LocalGapsOwned] under the lower-case name some screens use. */
@get:JvmName("getLocalGapsOwnedLower")
val localGapsOwned: ProvidableCompositionLocal<Boolean> get() = LocalGapsOwned
