/*
 * Shows the progress of a server join from the controller's pair state. JoinProgress reads the
 * phase and steps, keeps a clock that ticks once a second while the phase is WORKING, and shows
 * either a failure note or a header card. It then lists the steps once one has started, and
 * EntryContent draws each row. The running row gets the time passed since steps.since and an
 * optional hint.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.JoinSteps
import org.zalvotix.admin.app.PairPhase

/**
 * Progress for a server join: a header card while it runs, or a failure note,
 * followed by the list of steps once one has started. All of the state comes
 * from the [Controller] (`c.pair`).
 */
@Composable
fun JoinProgress(c: Controller, verb: String = "Joining") {
    val pair = c.pair
    val phase = pair.phase
    val steps = pair.steps
    val failed = phase == PairPhase.FAILED

    // Current time, refreshed once a second while the join is working.
    val now = remember { mutableStateOf(c.p.now()) }
    var elapsed by now
    // Keyed on phase and steps, so the loop restarts when either changes. The loop checks
    // pair.phase live, not the captured phase, and the read after the loop takes the time once
    // more after WORKING ends.
    LaunchedEffect(phase, steps) {
        while (pair.phase == PairPhase.WORKING) {
            elapsed = c.p.now()
            delay(1000)
        }
        elapsed = c.p.now()
    }

    // With a blank target and the default verb, the heading reads "Joining the server".
    val who = pair.target.ifBlank { "the server" }
    // Labels get the raw target, not the fallback in who.
    val labels = pair.steps.labels(pair.target)

    if (failed) {
        NoteLine(pair.message, Lp.red, LpIcons.warn, pair.advice())
    } else {
        LpCard(highlight = true) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(LpIcons.server, Lp.cyan, 44.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "$verb $who",
                        style = MaterialTheme.typography.titleMedium,
                        color = Lp.strong,
                        modifier = Modifier.semantics { heading() },
                    )
                    Text(
                        "Keep this open while it finishes.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Lp.muted,
                    )
                }
            }
        }
    }

    // A negative index means no step has begun, so the composable stops after the header or
    // failure note and no steps card appears.
    if (steps.at < 0) return

    LpCard {
        CardTitle(LpIcons.list, "Steps", "In this order")
        Spacer(Modifier.height(Dim.headerGap))
        labels.forEachIndexed { i, label ->
            val mark = steps.markOf(i)
            // Only the NOW mark makes a row show its elapsed time and hint.
            val running = mark == JoinSteps.Mark.NOW
            EntryBox(i == 0) {
                EntryContent(this, mark, i, running, steps, label, elapsed)
            }
        }
    }
}

/** One join step: its mark and number, its label, and while it runs how long it has taken and what it waits on. */
@Composable
private fun EntryContent(scope: ColumnScope, mark: JoinSteps.Mark, i: Int, running: Boolean, steps: JoinSteps, label: String, now: Long) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Numbers shown are one-based, so index 0 shows 1.
        StepMark(i + 1, mark == JoinSteps.Mark.DONE)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium,
                color = if (mark == JoinSteps.Mark.FAILED) Lp.red else if (mark == JoinSteps.Mark.WAITING) Lp.muted else Lp.strong)
            if (running) {
                // For example, now 65000 and since 5000 give JoinSteps.elapsed a difference of
                // 60000.
                Text(JoinSteps.elapsed(now - steps.since), style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                // A null hint adds no line.
                steps.hint(i)?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Lp.faint) }
            }
        }
    }
}
