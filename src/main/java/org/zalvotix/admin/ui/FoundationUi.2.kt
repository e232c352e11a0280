package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus

/** Card that lets the user pick who fixes a step, with the manual checklist or the no-auto-fix note. */
@Composable
fun ModeCard(step: InstallStep, x: StepCtx) {
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.sliders, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the leftover width, so the picker stays at the row's end.
            Column(Modifier.weight(1f)) {
                Text("Who fixes it", style = MaterialTheme.typography.titleMedium)
                Text(x.mode(step.id).hint, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(8.dp))
            ModePicker(x, step.id)
        }
        val manual = step.manual(x)
        // The checklist shows only in MANUAL mode with at least one line; an empty list shows
        // nothing extra.
        if (x.mode(step.id) == StepMode.MANUAL && manual.isNotEmpty()) {
            VSpace(12)
            manual.forEachIndexed { i, line ->
                Row(Modifier.padding(vertical = 3.dp)) {
                    // Numbers start at 1; the fixed 22dp width keeps the checklist lines aligned.
                    Text(
                        "${i + 1}.",
                        Modifier.width(22.dp),
                        color = Lp.cyan,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(line, style = MaterialTheme.typography.bodyMedium)
                }
            }
        } else if (x.mode(step.id) == StepMode.AUTO
            && step.autoFix(x, StepStatus.ToDo) == null
            && step.autoFix(x, StepStatus.Wrong("")) == null
        ) {
            VSpace(8)
            Text(
                "This one has no safe automatic fix: it is checked and reported.",
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Three outcomes: onYes for the automatic run, onManual for the checklist, onNo to back out.
 */
@Composable
fun AutoConsentDialog(
    x: StepCtx, onYes: () -> Unit, onNo: () -> Unit, onManual: () -> Unit
) {
    // Tapping outside or pressing back calls onNo, the same as Cancel.
    AlertDialog(
        onDismissRequest = onNo,
        icon = { Icon(LpIcons.autoFix, null, tint = Palette2.cyan) },
        title = { Text("Let ZalvoTix do this step?") },
        text = {
            Column {
                Spacer(Modifier.height(8.dp))
                Text(
                    "This step can be done two ways. Pick one:\n\n"
                        + "• I'll do it myself. You get a numbered Linux checklist and a Re-check button, " +
                        "the same honest mode as the lab's ChatOps.\n\n"
                        + "• ZalvoTix runs it. I (the machine) do the whole step when its checks pass.\n\n"
                        + "Your choice sticks. You can switch it anytime on this screen.",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        },
        confirmButton = {
            BtnPrimary(label = "Yes, let ZalvoTix do it", icon = Icons.Default.FlashOn, onClick = onYes)
        },
        dismissButton = {
            Row { TextButton(onManual) { Text("I'll do it myself") }; TextButton(onNo) { Text("Cancel") } }
        }
    )
}
