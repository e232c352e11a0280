package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.ServerChecks
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server

@Composable
fun ServerChecksCard(c: Controller, s: Server) {
    val ctx = c.installer.ctxFor(s)
    // Re-read when something changes.
    val revisions = c.secretsRev
    val settings = c.settings
    val steps = ServerChecks.listFor(ctx)
    // With no steps, the card is not drawn at all.
    if (steps.isEmpty()) return

    // How many checks still need attention.
    val open = steps.count {
        it.second is StepStatus.Wrong ||
            (it.second is StepStatus.ToDo && it.first.counts(ctx))
    }
    LpCard(flagged = open > 0) {
        CardTitle(
            icon = if (open > 0) LpIcons.alert else LpIcons.shield,
            title = "Access",
            subtitle = when {
                open == 1 -> "1 check needs attention"
                open > 1 -> "$open checks need attention"
                else -> "Every check passes"
            }
        ) {
        }
        VSpace(6)
        steps.forEach { (step, status) ->
            StepRow(step, status, ctx) { c.installer.openStep(s, step.id) }
        }

        VSpace(10)
        // Picks the shared "*" mode.
        PickerRow(
            title = "Who fixes these",
            singular = "Who fixes this",
            options = getModeOptions(),
            value = ctx.mode("*"),
            onChange = { ctx.setMode("*", it) }
        )
    }
}

@Composable
private fun StepRow(step: InstallStep, status: StepStatus, ctx: StepCtx, onOpen: () -> Unit) {
    // Clip comes before clickable so the ripple stays inside the rounded corners, and padding
    // comes after so the whole padded row responds to taps; the 56dp minimum includes that
    // padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onOpen)
            .heightIn(min = 56.dp)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconBadge(stepIconOf(step.id), stateTint(status), size = 36.dp)
        Spacer(Modifier.width(12.dp))
        // The weight takes the leftover width, pushing the tag and state icon to the end.
        Column(Modifier.weight(1f)) {
            Text(step.title, style = MaterialTheme.typography.bodyLarge)
            val line = when (status) {
                is StepStatus.Done -> status.note
                is StepStatus.Found -> status.what
                is StepStatus.Wrong -> status.what
                StepStatus.Skipped -> "Skipped"
                StepStatus.ToDo -> if (step.optional(ctx)) "Not checked yet" else "To do"
            }
            // A blank note or description drops the second line rather than leaving an empty gap.
            if (line.isNotBlank()) {
                Text(line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The tag appears only when a step's own mode is not AUTO.
        if (ctx.mode(step.id) != StepMode.AUTO) {
            Tag(ctx.mode(step.id).title, Lp.faint)
            Spacer(Modifier.width(6.dp))
        }
        // The status label serves as the icon's accessibility text.
        Icon(stateIcon(status), status.label, Modifier.size(20.dp), stateTint(status))
    }
}
