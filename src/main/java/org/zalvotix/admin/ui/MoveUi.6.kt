package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.ServerMoveHub
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.plural

@Composable
private fun MovingPage(scope: ColumnScope, controller: Controller, server: Server, move: ServerMove) {
    val hub = controller.serverMove
    val running = hub.running && move.state == "running"
    val confirmRemoveOld = remember { mutableStateOf(false) }

    Column(
        with(scope) { Modifier.weight(1f) }
            .verticalScroll(rememberPaneScroll())
            .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
    ) {
        ProcessCards(controller = controller, move = move)

        if (move.state == "failed") {
            StatusCard(
                tone = Tone.BAD,
                title = "Stopped at step ${move.failStep.coerceAtLeast(1)}",
                text = move.failText.ifBlank { "Something went wrong." },
                icon = LpIcons.warn,
                body = "Nothing is lost. Try again carries on from this step. " +
                    "Move back starts ${move.oldName.ifBlank { move.name }}'s apps again and " +
                    "puts everything where it was.",
            ) {
                ButtonRow(buttons = listOf(
                    Btn("Try again", LpIcons.refresh, PillStyle.PRIMARY) {
                        hub.tryAgain(move.id)
                    }.busy(hub.running),
                    Btn(
                        if (hub.oldMayBeStopped(move)) "Move back" else "Cancel the move",
                        LpIcons.arrowLeft, PillStyle.OUTLINED, !hub.running,
                    ) {
                        if (hub.oldMayBeStopped(move)) hub.moveBack(move.id) else hub.cancel(move.id)
                    },
                ))
            }
        }

        if (move.state == "done") {
            // The app check card appears only when the hub has result rows.
            if (hub.rows.isNotEmpty()) {
                LpCard {
                    CardTitle(
                        icon = LpIcons.checkCircle,
                        title = "Every app checked",
                        subtitle = if (hub.toFinish == 0) "All fine"
                            else plural(hub.toFinish, "thing") + " to finish",
                    )
                    Column(
                        Modifier.padding(top = Dim.headerGap),
                        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                    ) {
                        for (row in hub.rows) {
                            MoveFact(tone = row.tone, title = row.title, line = row.detail)
                        }
                    }
                }
            }
            if (move.dnsManual.isNotEmpty()) {
                LpCard {
                    CardTitle(
                        icon = LpIcons.globe,
                        title = "Change these by hand",
                        subtitle = "Their company is not linked",
                    )
                    Column(
                        Modifier.padding(top = Dim.headerGap),
                        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                    ) {
                        for (name in move.dnsManual) {
                            // Names that must be changed by hand are always amber and have no
                            // detail line.
                            MoveFact(tone = MoveTone.AMBER, title = name, line = "")
                        }
                    }
                }
            }

            PageBlock(topPad = true) {
                MoveDoneActions(hub, move, confirmRemoveOld)
            }
        }

        // Blank messages are not shown.
        hub.message.takeIf { it.isNotBlank() }?.let { message ->
            NoteLine(message, Lp.red, LpIcons.warn)
        }
    }

    if (confirmRemoveOld.value) {
        // The old server may already be gone from the list, so both texts fall back to the move's
        // own name.
        val old = controller.servers.firstOrNull { it.id == hub.oldIdOf(move) }
        ConfirmDialog(
            title = "Remove ${old?.name ?: move.name}?",
            message = "Remove ${old?.name ?: move.name} from ${Brand.name}? The server itself is not touched. You can add it again later.",
            confirmLabel = "Remove",
            onConfirm = {
                controller.removeServer(hub.oldIdOf(move) ?: return@ConfirmDialog)
                hub.discard(move.id)
                confirmRemoveOld.value = false
            },
            onDismiss = { confirmRemoveOld.value = false },
        )
    }
}
