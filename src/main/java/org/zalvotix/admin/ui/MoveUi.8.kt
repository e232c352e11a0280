package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove

/**
 * Move card on a server's page: the old server kept after a move, a server
 * no longer needed after moving back, or an entry to start a move.
 */
@Composable
internal fun MoveRowOnServer(c: Controller, s: Server) {
    val hub = c.serverMove
    val kept = hub.keptOld(s.id)
    // A single flag serves both delete dialogs. Only one branch renders per pass, so the two never
    // show at once.
    val confirmDelete = remember { mutableStateOf(false) }
    if (kept != null) {
        LpCard {
            CardTitle(LpIcons.bothWays, "Kept after a move", "Until ${moveDate(kept.keptUntil)}")
            Column(Modifier.padding(top = Dim.headerGap)) {
                ButtonRow(listOf(
                    Btn("Move back", LpIcons.arrowLeft, PillStyle.PRIMARY) {
                        hub.moveBack(kept.id)
                        // The move is marked as shown before leaving, and only then does the
                        // screen switch, to the move screen of kept.aId.
                        hub.setShownDone(kept.id)
                        c.screen = Screen.MoveServer(kept.aId)
                    },
                    Btn("Delete now", LpIcons.trash, PillStyle.DANGER) {
                        confirmDelete.value = true
                    },
                ))
            }
        }
        // The dialog sits outside the card. Dismissing it clears the flag so it closes without
        // removing anything.
        if (confirmDelete.value) {
            ConfirmDialog(
                title = "Remove ${s.name}?",
                body = "Remove ${s.name} from ${Brand.name}? The server itself is not touched. " +
                    "You can add it again later.",
                confirmLabel = "Remove",
                onConfirm = { removeKept(hub, kept, c, confirmDelete) },
                onDismiss = { confirmDelete.value = false },
            )
        }
        // A blank hub message shows no warning line. Any other text is shown under the kept card.
        hub.message.ifBlank { null }?.let { NoteLine(it, color = Lp.red, icon = LpIcons.warn) }
        return
    }
    // With several moves back to this server as bId, lastOrNull shows only the latest one. This
    // branch is reached only when the server is not a kept old one.
    val moved = hub.moves.lastOrNull { it.state == "back" && it.bId == s.id }
    if (moved != null) {
        LpCard {
            CardTitle(LpIcons.bothWays, "Moved back", "This server is not needed any more")
            Column(Modifier.padding(top = Dim.headerGap)) {
                PillButton("Delete this server", LpIcons.trash, onClick = { confirmDelete.value = true },
                    style = PillStyle.DANGER, modifier = Modifier.fillMaxWidth())
            }
        }
        if (confirmDelete.value) {
            ConfirmDialog(
                title = "Remove ${s.name}?",
                body = "Remove ${s.name} from ${Brand.name}? The server itself is not touched. " +
                    "You can add it again later.",
                confirmLabel = "Remove",
                onConfirm = { removeMoved(hub, moved, confirmDelete) },
                onDismiss = { confirmDelete.value = false },
            )
        }
        return
    }
    val running = hub.active()?.takeIf { it.aId == s.id }
    // Nothing is drawn when a move from this server is running or canMove rejects it.
    if (running != null || !hub.canMove(s)) return
    LpCard {
        EntryBox(
            modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) {
                if (running != null) {
                    c.screen = Screen.MoveServer(s.id)
                } else {
                    hub.open(s)
                }
            },
            highlight = false,
        ) {
            Text(
                text = running?.let { "Move in progress, step ${minOf(it.step + 1, 3)} of 3" }
                    ?: "Move this service to another server",
                color = Lp.fgSec, fontSize = FontSize.caption,
            )
            Icon(LpIcons.arrowRight, null, tint = Lp.fgTertiary, modifier = Modifier.size(Dim.chevSize))
        }
    }
}
