package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

@Composable
fun QuickActionsCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
    val status = c.status[s.id]
    // A missing status entry counts as no restart needed, since `== true` is false for null.
    val needsUpdate = status?.restartNeeded == true
    val automatic = NeedsCount.automaticUpdates(c, s)
    val restarting = c.busyVerb(s) == "Restarting"
    val menuExpanded = remember { mutableStateOf(false) }
    // Keyed to s.id, so the card starts folded again whenever a different server is shown.
    var expanded by remember(s.id) { mutableStateOf(false) }
    LpCard(modifier) {
        // overflow menu shown in the title row
        val more: @Composable () -> Unit = { ServerActionsMenu(c, s, menuExpanded) }
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    onClickLabel = if (expanded) "Fold Server actions" else "Open Server actions",
                    role = Role.Button,
                ) { expanded = !expanded },
        ) {
            // A busy verb takes priority over everything else. Verbs starting with "Waiting" are
            // shown unchanged, and others get an ellipsis, so "Restarting" becomes "Restarting…".
            // Otherwise the subtitle is the restart reason, or the fallback text, or "Restart,
            // update".
            CardTitle(
                icon = LpIcons.power,
                title = "Server actions",
                subtitle = (c.busyVerb(s)?.let { if (it.startsWith("Waiting")) it else "$it…" })
                    ?: if (needsUpdate) (restartWhy(c, s) ?: "A restart is needed") else "Restart, update",
                trailing = { quickActionsMenu(more, expanded) },
            )
        }
        // Only the title row shows while folded. The buttons are composed only when the card is
        // expanded.
        if (expanded) {
        VSpace(14)
        // The wide layout is checked before font scale, so a large font on a wide screen still
        // gets one row with the longer "Update now" label.
        if (c.wide) {
            // wide: the two buttons sit side by side on one line
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Restart is filled when a restart is needed, so it stands out over the outlined
                // Update button.
                PillButton("Restart", LpIcons.power, onClick = { c.askRestart(s) },
                    modifier = Modifier.weight(1f), style = if (needsUpdate) PillStyle.FILLED else PillStyle.OUTLINED,
                    loading = restarting, loadingText = "Restarting…")
                // The update button is left out when updates are automatic.
                if (!automatic) {
                    PillButton("Update now", LpIcons.update, onClick = { c.updateAll.ask(s) },
                        modifier = Modifier.weight(1f), style = PillStyle.OUTLINED)
                }
            }
        } else if (LocalDensity.current.fontScale > 1.15f) {
            // large font scale: stack and let each button fill the card width
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PillButton("Restart", LpIcons.power, onClick = { c.askRestart(s) },
                    modifier = Modifier.fillMaxWidth(), style = if (needsUpdate) PillStyle.FILLED else PillStyle.OUTLINED,
                    loading = restarting, loadingText = "Restarting…")
                if (!automatic) {
                    PillButton("Update", LpIcons.update, onClick = { c.updateAll.ask(s) },
                        modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                PillButton("Restart", LpIcons.power, onClick = { c.askRestart(s) },
                    modifier = Modifier.weight(1f), style = if (needsUpdate) PillStyle.FILLED else PillStyle.OUTLINED,
                    loading = restarting, loadingText = "Restarting…")
                if (!automatic) {
                    PillButton("Update", LpIcons.update, onClick = { c.updateAll.ask(s) },
                        modifier = Modifier.weight(1f), style = PillStyle.OUTLINED)
                }
            }
        }
        }
    }
}
