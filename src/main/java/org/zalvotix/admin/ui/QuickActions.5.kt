package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Inline, compact step timeline for the Quick Actions reveal. */
@Composable
private fun StepTimeline(
    mutedText: String,
    idleText: String,
    liveText: String,
    errorText: String,
    current: Int?,
    succeeded: Boolean = false,
    error: String? = null,
) {
    // The order is fixed. Index 3 is the error step, and the label colouring relies on that.
    val names = listOf(mutedText, idleText, liveText, errorText)
    val count = names.size
    val reduce = reducedMotion()
    var blink by remember { mutableStateOf(true) }
    // Keyed on current, so each new step restarts the blink from the visible phase. The loop runs
    // until the step changes or this leaves composition.
    LaunchedEffect(current) { blink = true; while (true) { delay(750); blink = !blink } }
    Column(Modifier.fillMaxWidth()) {
        // Trailing the ring while a step is actively in flight.
        if (current != null && error == null && !succeeded) {
            if (reduce) {
                Box(Modifier.padding(start = 8.dp, bottom = 4.dp).size(8.dp).background(Palette2.cyan, CircleShape))
            } else {
                CircularProgressIndicator(
                    Modifier.padding(start = 8.dp, bottom = 4.dp).size(14.dp),
                    color = Palette2.cyan, strokeWidth = 2.dp,
                )
            }
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Every column gets the same width, so each dot sits directly above its label in the
            // second row. For example, four names across 320dp gives 80dp per column.
            val cw = maxWidth / count
            Row(Modifier.fillMaxWidth()) {
                for (i in 0 until count) {
                    // Each column draws its own left and right connector halves. A half is cyan
                    // only when its column index is below current, or always once succeeded.
                    val prev = if (i > 0) (succeeded || (current != null && i < current)) else false
                    val next = succeeded || (current != null && i < current)
                    val done = succeeded || (current != null && i <= current)
                    Row(
                        Modifier.width(cw).height(20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Spacers at the outer ends keep the first and last dots centred in their
                        // columns with no dangling line.
                        if (i == 0) Spacer(Modifier.weight(1f))
                        else Box(Modifier.weight(1f).height(1.dp).background(if (prev) Palette2.cyan else Palette2.line))
                        // The current dot alternates with ink while blinking. With reduced motion
                        // or an error it keeps the done colour instead.
                        Box(
                            Modifier.size(8.dp)
                                .background(
                                    if (i == current && error == null && blink && !reduce) Palette2.ink
                                    else if (done) Palette2.cyan else Palette2.line,
                                    CircleShape,
                                )
                        )
                        if (i == count - 1) Spacer(Modifier.weight(1f))
                        else Box(Modifier.weight(1f).height(1.dp).background(if (next) Palette2.cyan else Palette2.line))
                    }
                }
            }
            Row(Modifier.fillMaxWidth()) {
                for (i in 0 until count) {
                    val done = succeeded || (current != null && i <= current)
                    Text(
                        names[i],
                        modifier = Modifier.width(cw),
                        style = MaterialTheme.typography.bodySmall,
                        color = when {
                            // Only the error step turns red when current. A current above 3
                            // matches no column and leaves every label cyan.
                            i == current && i == 3 -> DangerRed
                            i == current -> Palette2.ink
                            done -> Palette2.cyan
                            else -> Palette2.faint
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

// Vertical step list: finished steps get a green check, the current step a
// spinner, the rest a faint dot.
@Composable
fun StepList(
    names: List<String>,
    current: Int,
    succeeded: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // succeeded marks every row done regardless of current. A current at or past names.size
        // also checks every row.
        names.forEachIndexed { i, name ->
            val done = i < current || succeeded
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The fixed 22dp slot keeps the text aligned whichever of the 20, 18 or 10dp
                // markers is drawn.
                Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                    if (done) {
                        Icon(LpIcons.CheckCircle, null, Modifier.size(20.dp), tint = Lp.green)
                    } else if (i == current) {
                        // Falls back to a solid cyan dot when reduced motion is on.
                        if (reducedMotion()) {
                            Box(Modifier.size(10.dp).clip(CircleShape).background(Lp.cyan))
                        } else {
                            CircularProgressIndicator(Modifier.size(18.dp), color = Lp.cyan, strokeWidth = 2.dp)
                        }
                    } else {
                        Box(Modifier.size(10.dp).clip(CircleShape).background(Look.palette.wash.copy(alpha = 0.2f)))
                    }
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    name,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                    color = if (done || i == current) Lp.ink else Lp.faint,
                )
            }
        }
    }
}
