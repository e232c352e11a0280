package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.MoveTone

/**
 * One fact row of the ready page: a step mark beside a semi-bold title, with the
 * detail line below it when that line is not blank.
 */
@Composable
private fun MoveFact(tone: MoveTone, title: String, line: String) {
    EntryBox(highlighted = false) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // No number is passed, so other tones show the muted check.
            StepMark(tone)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text the width left after the mark and spacer, so long titles
            // wrap rather than push the row wider.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = Lp.strong, fontWeight = FontWeight.SemiBold,
                    ),
                )
                // A blank detail line is left out entirely so no empty gap sits under the title.
                if (line.isNotBlank()) {
                    Text(
                        line, color = Lp.faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * A round step mark filled with the tone's color. Red, amber and green show an icon;
 * otherwise the step number is shown, or a muted check when there is no number.
 * `busy` draws a LoadingDot instead.
 */
@Composable
fun StepMark(tone: MoveTone, number: Int? = null, busy: Boolean = false) {
    val toneC = toneColor(tone)
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .iconBoxFill(toneC, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Order matters: busy wins over every tone, and the red, amber and green icons win over
        // the number, so a numbered step with one of those tones shows its icon, never its number.
        when {
            busy -> LoadingDot(size = 18.dp)
            tone == MoveTone.RED -> Icon(LpIcons.warn, "Stopped", tint = chipInk(toneC, Look.palette),
                modifier = Modifier.size(16.dp))
            tone == MoveTone.AMBER -> Icon(LpIcons.alert, "Look at", tint = chipInk(toneC, Look.palette),
                modifier = Modifier.size(16.dp))
            tone == MoveTone.GREEN -> Icon(LpIcons.check, "Done", tint = chipInk(toneC, Look.palette),
                modifier = Modifier.size(16.dp))
            number != null -> Text(
                "$number", color = Lp.muted, style = chipText(13.sp, FontWeight.Bold),
            )
            else -> Icon(
                LpIcons.check, null, tint = Lp.muted, modifier = Modifier.size(16.dp),
            )
        }
    }
}
