package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.ServerMove

// Shown once a move has finished; closing it marks the move as seen.
@Composable
private fun MovedSheet(controller: Controller, move: ServerMove) {
    val hub = controller.serverMove
    // Keyed on hub and move so the lambda records the current move's id rather than one captured
    // earlier.
    val close = remember(hub, move) {
        {
            hub.celebrate = false
            hub.shownDone = move.id
        }
    }
    LpSheet(
        "${move.name} is moved",
        "Nice one!",
        close,
        icon = LpIcons.CheckCircle,
    ) {
        Fact(hub.movedWords(), LpIcons.CheckCircle, Lp.green)
        Fact(
            "The old server is kept until ${moveDate(move.keptUntil)}, in case you want to move back",
            LpIcons.Clock,
        )
        // Shares the sheet's dismiss action, so either way of closing clears celebrate and records
        // the id.
        PillButton("Carry on", LpIcons.Check, close, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}
