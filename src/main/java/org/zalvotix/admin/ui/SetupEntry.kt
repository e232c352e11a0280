/*
 * Draws one tappable row for a setup step: a badge, the title with a short status line, and a
 * trailing icon. Tapping the row passes the step's id to open. The context x decides whether a
 * to-do step counts or is optional, and whether a found value was already chosen.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepStatus

/** One setup step's row: its state, and a tap that opens its page. */
@Composable
internal fun ColumnScope.SetupEntry(
    pair: Pair<InstallStep, StepStatus>,
    open: (String) -> Unit,
    x: StepCtx,
) {
    val (step, status) = pair
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button) { open(step.id) }
            .heightIn(min = 52.dp)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Steps still to do that don't count show muted, with a forward arrow.
        val routine = status is StepStatus.ToDo && !step.counts(x)
        // Routine rows use the muted colour for both the badge and the trailing icon, so only
        // steps that count take their status tint.
        val accent = if (routine) Lp.muted else stateTint(status)
        IconBadge(stepIconOf(step.id), accent, 36.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all the width left between the badge and the icon, which keeps
        // the icon at the row's end.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(step.title, style = MaterialTheme.typography.bodyLarge)
            // A Found status gains " Kept as chosen." only when x already holds a choice for this
            // step's id.
            val sub = when (status) {
                is StepStatus.Done -> status.note
                is StepStatus.Found -> status.what + if (x.chosen(step.id) != null) " Kept as chosen." else ""
                is StepStatus.Wrong -> status.what
                StepStatus.Skipped -> "Skipped. Do it now."
                StepStatus.ToDo -> if (step.optional(x)) "Optional" else "To do"
            }
            // A blank line, such as an empty Done note, draws no second line, so the row shows
            // only its title.
            if (sub.isNotBlank()) Text(sub, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        // The content description is the status label, so screen readers announce the state even
        // on rows that show the plain arrow.
        Icon(
            if (routine) LpIcons.arrowRight else stateIcon(status),
            contentDescription = status.label,
            modifier = Modifier.size(20.dp),
            tint = accent,
        )
    }
}
