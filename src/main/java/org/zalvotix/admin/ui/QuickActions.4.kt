package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.JobStep
import org.zalvotix.admin.app.RestartPanel

@Composable
fun StepTimeline(c: Controller, panel: RestartPanel) {
    // Tick once a second while working so the per-step running time updates live.
    val now = remember { mutableStateOf(c.p.now()) }
    // Keyed on phase, so the loop restarts whenever the phase changes. It exits once working is
    // false.
    LaunchedEffect(panel.phase) {
        while (panel.working) { now.value = c.p.now(); delay(1000) }
        // One last read after the loop, so final durations use the stop time rather than a tick up
        // to a second old.
        now.value = c.p.now()
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (s in panel.steps) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The fixed 22dp slot keeps every label at the same x position whatever the marker
                // size (20, 18 or 10dp).
                Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                    when (s.state) {
                        org.zalvotix.admin.app.JobStep.DONE -> Icon(LpIcons.checkCircle, null,
                            Modifier.size(20.dp), tint = Lp.green)
                        org.zalvotix.admin.app.JobStep.FAILED -> Icon(LpIcons.warn, null,
                            Modifier.size(20.dp), tint = Lp.red)
                        // With reduced motion, a static dot replaces the spinner.
                        org.zalvotix.admin.app.JobStep.ACTIVE -> if (reducedMotion()) {
                            Box(Modifier.size(10.dp).clip(CircleShape).background(Lp.cyan))
                        } else {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp), color = Lp.cyan, strokeWidth = 2.dp)
                        }
                        org.zalvotix.admin.app.JobStep.PENDING ->
                            Box(Modifier.size(10.dp).clip(CircleShape)
                                .background(Look.palette.wash.copy(alpha = 0.2f)))
                    }
                }
                Spacer(Modifier.width(12.dp))
                // Weight 1f lets the label take the leftover width, which pushes the running time
                // to the row's end.
                Text(s.label, Modifier.weight(1f),
                    color = when (s.state) {
                        org.zalvotix.admin.app.JobStep.PENDING -> Lp.faint
                        org.zalvotix.admin.app.JobStep.FAILED -> Lp.red
                        else -> Lp.ink
                    },
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp))
                val took = s.took(now.value)
                // A null duration drops both the time text and its spacer.
                if (took != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(took, color = Lp.muted, maxLines = 1,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
