/*
 * Lists each step of a backup link as a row. The icon colour and status tag follow the step's
 * state, and the title sits above an optional note. Done, failed and working map to green, red and
 * cyan. Any other state falls back to a quieter tone.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.BackupLinkHub
import org.zalvotix.admin.app.LinkStep

/** One row per link step, with its state shown as a coloured tag. */
@Composable
internal fun ColumnScope.BackupLinkSteps(link: BackupLinkHub) {
    // Only the first step passes true as ListRowItem's third argument.
    link.steps.forEachIndexed { index, st ->
        ListRowItem(
            LpIcons.CheckCircle,
            when (st.state) {
                // States not matched here give the icon the faint colour, while the tag below uses
                // the muted one.
                LinkStep.State.DONE -> Lp.green
                LinkStep.State.FAILED -> Lp.red
                LinkStep.State.WORKING -> Lp.cyan
                else -> Lp.faint
            },
            index == 0,
            {
                Tag(
                    when (st.state) {
                        LinkStep.State.DONE -> "Done"
                        LinkStep.State.FAILED -> "Failed"
                        LinkStep.State.WORKING -> "Working\u2026"
                        // Skipped steps get their own label but the muted colour; any state not
                        // matched reads Waiting.
                        LinkStep.State.SKIPPED -> "Not run"
                        else -> "Waiting"
                    },
                    when (st.state) {
                        LinkStep.State.DONE -> Lp.green
                        LinkStep.State.FAILED -> Lp.red
                        LinkStep.State.WORKING -> Lp.cyan
                        else -> Lp.muted
                    }
                )
            }
        ) {
            OneLine(st.title, MaterialTheme.typography.bodyLarge)
            // A blank or whitespace-only note shows nothing; a failed step's note is red, any
            // other step's is faint.
            if (st.note.isNotBlank()) {
                Text(
                    text = st.note,
                    color = if (st.state == LinkStep.State.FAILED) Lp.red else Lp.faint,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
