package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlin.text.isBlank
import kotlin.text.take
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.RestoreStage
import org.zalvotix.admin.app.ServerRestoreHub
import org.zalvotix.admin.model.ServerRestore
import org.zalvotix.admin.model.plural

@Composable
private fun RestoreStepBox(
    hub: ServerRestoreHub,
    f: ServerRestore,
    s: RestoreStage,
    done: Boolean,
    now: Boolean,
    failed: Boolean,
    active: Boolean,
) {
    // Failure is checked before done, so a step flagged both done and failed is drawn red.
    val tone = when {
        failed -> MoveTone.RED
        done -> MoveTone.GREEN
        else -> MoveTone.GREY
    }
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Spinner only while actually working on this step — not in the error state.
            if (now && !failed && active) {
                StepMark(MoveTone.GREY, n = null, spin = true)
            } else {
                // The step number shows only while the step is pending; done and failed steps show
                // a bare coloured mark.
                StepMark(tone, n = if (done || failed) null else s.n)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    // On an existing server the setup step is shown as already checked.
                    if (s == RestoreStage.SETUP && !f.newServer) "ZalvoTix checked" else s.title,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = if (done || now) Lp.strong else Lp.muted,
                        fontWeight = if (done || now) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
                // Progress detail appears only on the current step. A failed current step shows
                // just its title.
                if (now && !failed) {
                    // Label and bar both clamp appsDone to appsTotal, so 13 done of 12 reads "12
                    // of 12" with a full bar.
                    if (s == RestoreStage.RESTORE) {
                        // Until the app count is known, show the hub's note or "Starting"
                        // instead of "… of 0 apps".
                        val progressLabel = if (f.appsTotal > 0) {
                            "${f.appsDone.coerceAtMost(f.appsTotal)} of ${f.appsTotal} apps"
                        } else hub.stepNote.ifBlank { "Starting" }
                        Text(
                            progressLabel,
                            color = Lp.faint,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(6.dp))
                        // Determinate once at least one app is done; indeterminate until then.
                        val fraction = if (f.appsTotal > 0 && f.appsDone > 0) {
                            (f.appsDone.toFloat() / f.appsTotal).coerceIn(0f, 1f)
                        } else null
                        // One modifier serves both bars, so switching from indeterminate to
                        // determinate keeps the same size and shape.
                        val barModifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                        // For example, 3 done of 12 gives a fraction of 0.25.
                        if (fraction != null) {
                            LinearProgressIndicator(
                                progress = { fraction },
                                modifier = barModifier,
                                color = Lp.cyan,
                                trackColor = Lp.cyan.copy(alpha = 0.2f),
                            )
                        } else {
                            LinearProgressIndicator(
                                modifier = barModifier,
                                color = Lp.cyan,
                                trackColor = Lp.cyan.copy(alpha = 0.2f),
                            )
                        }
                    } else {
                        Text(
                            // Falls back to the stage's static text while the hub has no note.
                            hub.stepNote.ifBlank { s.doing },
                            color = Lp.faint,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else if (s == RestoreStage.CONNECT && done && f.appsTotal > 0) {
                    // This summary appears only on a finished connect step that found at least one
                    // app, and never on a failed one.
                    val extra = buildString {
                        append(plural(f.appsTotal, "app"))
                        append(" found")
                        // Only the first ten characters of newest are shown, and the whole part is
                        // skipped when newest is blank.
                        if (f.newest.isNotBlank()) append(" · newest ").append(f.newest.take(10))
                    }
                    Text(
                        extra,
                        color = Lp.faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
