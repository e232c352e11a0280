package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.KeptState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerRestore
import org.zalvotix.admin.status.Fmt

@Composable
private fun RestoredSheet(c: Controller, r: ServerRestore) {
    val h = c.serverRestore
    // Shared by the sheet's close and the button. It clears celebrate and records r.id as shown,
    // so the sheet is not shown again for this restore.
    val close = { h.celebrate = false; h.setShownDone(r.id); Unit }
    LpSheet(title = "${r.name} is back", subtitle = "Nice one!", onClose = close,
        leadingIcon = LpIcons.CheckCircle) {
        Fact(h.restoredWords(), LpIcons.CheckCircle, valueColor = Lp.Green)
        // A blank oldName falls back to "Old" plus the current name.
        Fact("The lost server is kept as ${r.oldName.ifBlank { "Old ${r.name}" }}", LpIcons.Clock)
        PillButton("Carry on", LpIcons.Check, onClick = close,
            modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
    }
}

/** The row on a server's page when that server can be restored or is being restored. */
@Composable
fun RestoreRowOnServer(c: Controller, s: Server) {
    val h = c.serverRestore
    // A restore running for a different lost server does not count here, so this page falls back
    // to the can-restore check.
    val run = h.active()?.takeIf { it.lostId == s.id }
    // The row is hidden when no restore is running for this server and it cannot be restored.
    if (run == null && !h.canRestore(s)) return
    LpCard {
        EntryBox(selected = false, modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .clickable(role = Role.Button) {
                // While a restore runs, a tap shows its progress. Otherwise it starts the restore
                // flow.
                if (run != null) c.screen = Screen.RestoreServer(s.id) else h.open(s)
            }
        ) {
        if (run == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Took a beating, that one?  ·  Could be fixed!",
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Lp.Text)
                    Text("Rebuild ${s.name} from its backups onto fresh homes.",
                        fontSize = 14.sp, color = Lp.TextDim)
                }
                androidx.compose.material3.Icon(
                    LpIcons.ChevronRight, null, tint = Lp.TextDim,
                    modifier = Modifier.size(20.dp))
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(phaseLine(run.phase), fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, color = Lp.Text, maxLines = 2)
                Text("Tap to see what it's up to.", fontSize = 14.sp, color = Lp.TextDim)
            }
        }
        }
    }
}

// Backup keys

/** The headline states for a server's backup keys. Shows nothing when there is nothing to say. */
@Composable
fun BackupKeysCard(c: Controller, s: Server) {
    val h = c.backupKeys
    // No card at all until this server has a state and there are words for it.
    val st = h.state[s.id] ?: return
    val w = h.words(s) ?: return
    val (headline, tone) = w
    StatusCard(
        tone = when (tone) { true -> Tone.GOOD; null -> Tone.PLAIN; else -> Tone.WARN },
        headline = headline,
        subline = when (st.kind) {
            KeptState.Kind.KEPT -> "Copied ${Fmt.ago(st.at, c.p.now())}"
            KeptState.Kind.NEEDS_VAULT -> st.note
            KeptState.Kind.NOT_YET -> st.note.ifBlank { "They are copied by themselves." }
            KeptState.Kind.UNAVAILABLE -> st.note
            else -> "One moment"
        },
        icon = LpIcons.Key,
        explainerTitle = "Backup keys",
        explainer = "The passwords that open ${s.name}'s backups are kept on ${s.name} " +
            "itself, and also inside the backups they unlock, so a lost server would lock " +
            "its own backups. ${Brand.name} keeps a second copy in LibreVault, which is " +
            "how a lost server can be restored from its backups without anything to type. " +
            "The copy is made by itself and refreshed when something changes.",
    ) {
        // The button appears only for the warning tone, and never in the NEEDS_VAULT state, even
        // when that state warns.
        if (tone == false && st.kind != KeptState.Kind.NEEDS_VAULT)
            PillButton("Keep them now", LpIcons.Key, onClick = { h.keepNow(s) },
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                style = PillStyle.PRIMARY)
    }
}
