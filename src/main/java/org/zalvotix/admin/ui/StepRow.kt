/*
 * Draws one task step as a row: a glyph chosen from the step's state, a 12 dp gap, then its label,
 * all centred vertically.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.JobStep
import org.zalvotix.admin.app.TaskStep

/** One row on the task screen: a status glyph, then the step name. */
@Composable
fun ColumnScope.StepRow(step: TaskStep) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Every glyph branch, icon or loading dot, is sized 22 dp, so labels start at the same
        // offset whichever state a row is in.
        when (step.state) {
            // The text strings serve as content descriptions for screen readers, while the tint
            // colour carries the success or failure cue.
            JobStep.DONE -> Icon(LpIcons.checkCircle, "Done", Modifier.size(22.dp), tint = Lp.green)
            JobStep.FAILED -> Icon(LpIcons.warn, "Failed", Modifier.size(22.dp), tint = Lp.red)
            // Any other state shows a loading dot.
            else -> LoadingDot(size = 22.dp)
        }
        Spacer(Modifier.width(12.dp))
        Text(step.label, color = Lp.ink, style = MaterialTheme.typography.bodyLarge)
    }
}
