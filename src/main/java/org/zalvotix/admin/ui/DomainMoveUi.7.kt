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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun MoveTick(done: Boolean, running: Boolean, title: String, line: String? = null, problem: Boolean = false) {
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Fixed 28dp slot keeps the text aligned whichever badge is drawn.
            Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                // Order matters: done outranks running, and running outranks problem, so the alert
                // badge shows only when neither is set; with all three false an empty circle is
                // drawn.
                when {
                    done -> Box(Modifier.size(28.dp).iconBoxFill(Lp.green, CircleShape), contentAlignment = Alignment.Center) {
                        Icon(LpIcons.check, contentDescription = "Done", modifier = Modifier.size(16.dp), tint = chipInk(Lp.green, Look.palette))
                    }
                    running -> Box(Modifier.size(28.dp).iconBoxFill(Lp.orange, CircleShape), contentAlignment = Alignment.Center) {
                        LoadingDot(size = 16.dp)
                    }
                    problem -> Box(Modifier.size(28.dp).iconBoxFill(Lp.amber, CircleShape), contentAlignment = Alignment.Center) {
                        Icon(LpIcons.alert, contentDescription = "Needs a look", modifier = Modifier.size(16.dp), tint = chipInk(Lp.amber, Look.palette))
                    }
                    else -> Box(Modifier.size(28.dp).pageBox(CircleShape))
                }
            }
            Spacer(Modifier.width(12.dp))
            // Takes the remaining row width so long text wraps.
            Column(Modifier.weight(1f)) {
                // A problem-only step keeps the muted title; amber marks only its badge and detail
                // line.
                Text(title, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    color = if (done || running) Lp.ink else Lp.muted)
                // Null or blank detail adds no line under the title.
                if (!line.isNullOrBlank()) {
                    Text(line, style = MaterialTheme.typography.bodySmall,
                        color = if (problem) Lp.amber else Lp.faint)
                }
            }
        }
    }
}
