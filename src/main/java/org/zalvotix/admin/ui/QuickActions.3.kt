package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RestartPanel
import org.zalvotix.admin.app.RestartPhase
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

@Composable
fun RestartCard(c: Controller, s: Server, panel: RestartPanel, modifier: Modifier = Modifier) {
    LpCard(modifier, true) {
        // Any phase not named here falls back to the generic wait text.
        val subtitle = when (panel.phase) {
            RestartPhase.FAILED -> "It didn't work"
            RestartPhase.ONLINE -> "Online"
            RestartPhase.BUSY -> "Something is running"
            else -> "This takes a minute or two"
        }
        // Title with a round close button on the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title takes all the width left over, which keeps the 36dp close button at the
            // right edge.
            Box(Modifier.weight(1f)) {
                CardTitle(LpIcons.power, "Restarting ${s.name}", subtitle)
            }
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable { c.closeRestart() },
                contentAlignment = Alignment.Center,
            ) { Icon(LpIcons.x, "Close", Modifier.size(16.dp), Lp.muted) }
        }
        VSpace(14)
        when (panel.phase) {
            // Something is running on the server, so ask before restarting.
            RestartPhase.BUSY -> {
                // A line prefixed with `!` replaces the generic note.
                val uncertain = panel.busy.firstOrNull { it.startsWith("!") }
                // Join what is open into a readable list.
                val list = panel.busy
                    .map { it.trim().trimEnd('.').replaceFirstChar { c -> c.lowercase() } }
                // Names are trimmed, stripped of trailing periods and lowercased at the start,
                // then joined with commas and a final "and" (no serial comma). For example,
                // ["Backup running.", "Sync"] gives "backup running and sync". One entry is used
                // as it is, and an empty list gives an empty string.
                val what = when {
                    list.size <= 1 -> list.firstOrNull().orEmpty()
                    else -> list.dropLast(1).joinToString(", ") + " and " + list.last()
                }
                // A `!` line keeps its other characters and gets a period added, but it is still
                // joined into `what` above.
                NoteLine(
                    uncertain?.drop(1)?.plus(".") ?: "Restarting now would interrupt $what.",
                )
                VSpace(12)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // "Wait" only closes the panel and does not restart anything.
                    PillButton("Wait", LpIcons.clock, { c.closeRestart() }, Modifier, PillStyle.FILLED)
                    PillButton("Restart anyway", LpIcons.power, { c.restartAnyway(s) }, Modifier, PillStyle.DANGER)
                }
            }
            else -> {
                // The timeline still shows on failure, above the error message.
                StepTimeline(c, panel)
                if (panel.phase == RestartPhase.FAILED) {
                    VSpace(12); NoteLine(panel.message, Lp.red, LpIcons.warn)
                    VSpace(12)
                    // If the server now waits for its disk password, offer to unlock it right here.
                    if (s.unlock != null && c.reach[s.id] == Reach.WAITING_UNLOCK) {
                        // The restart panel closes before the unlock starts. This button appears
                        // only when the server has an unlock setup and is reported as waiting for
                        // it.
                        PillButton("Unlock ${s.name}", LpIcons.unlock, { c.closeRestart(); c.unlockNow(s) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
                        VSpace(8)
                    }
                    PillButton("Close", LpIcons.x, { c.closeRestart() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
                }
                // No disk password is saved for this server yet: offer to save one first,
                // or to restart without it.
                if (panel.needsDiskPassword && panel.phase == RestartPhase.CHECKING) {
                    // The flag alone adds nothing. This save prompt shows only during CHECKING.
                    VSpace(12)
                    NoteLine(
                        "Save the disk password for ${s.name} first, so it can unlock by itself after the restart. Nothing has been restarted.",
                        Lp.amber,
                        LpIcons.key,
                    )
                    VSpace(8)
                    PillButton(
                        "Save it",
                        LpIcons.key,
                        { c.diskUnlock.openSave(s) },
                        Modifier.fillMaxWidth(),
                        PillStyle.FILLED,
                    )
                    VSpace(8)
                    PillButton(
                        "Restart without it",
                        LpIcons.power,
                        { c.restartWithoutVault(s) },
                        Modifier.fillMaxWidth(),
                        PillStyle.OUTLINED,
                    )
                }
                // While waiting for the vault, offer to restart without it.
                if (panel.phase == RestartPhase.WAITING_VAULT) {
                    VSpace(12)
                    PillButton(
                        "Restart without it",
                        LpIcons.power,
                        { c.restartWithoutVault(s) },
                        Modifier.fillMaxWidth(),
                        PillStyle.OUTLINED,
                    )
                }
                // Waiting for the disk password: point to the Unlock card below.
                else if (panel.phase == RestartPhase.WAITING_UNLOCK && panel.vaultLocked) {
                    // This is checked before canOneTapUnlock, so a locked vault always shows this
                    // hint, whatever one-tap unlock allows.
                    VSpace(12)
                    Text("Or type its disk password in the Unlock card below.", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                } else if (panel.phase == RestartPhase.WAITING_UNLOCK && !c.canOneTapUnlock(s)) {
                    VSpace(10)
                    Text("Type its disk password in the Unlock card below.", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                }
                if (panel.phase == RestartPhase.ONLINE) {
                    VSpace(12)
                    PillButton("Done", LpIcons.check, { c.closeRestart() }, Modifier.fillMaxWidth(), PillStyle.TONAL)
                }
            }
        }
    }
}
