/*
 * Compose UI for copying a server's passwords between Vaultwarden and LibreVault, driven entirely
 * by the controller's vaultMove state. VaultMoveRows offers the move only for an app with a known
 * direction that canMove allows, and its button calls ask. That sets asking, so VaultMoveAsk shows
 * the confirmation, whose confirm button calls start. VaultMoveScreen shows the current run only
 * if it belongs to the shown server, and VaultMoveBody draws its outcome, steps and kept-data
 * note. Leaving the screen, by back, Done or disposal, calls leave.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.Alignment
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.VaultMoveCli
import org.zalvotix.admin.app.VaultMoveRun
import org.zalvotix.admin.model.Server

/**
 * What the passwords screen looks like while, and after, the move runs.
 */
@Composable
fun VaultMoveScreen(c: Controller, serverId: String) {
    // An unknown server id sends the controller back to Home and draws nothing, so the rest can
    // rely on a non-null server.
    val server = c.servers.firstOrNull { it.id == serverId }
    if (server == null) {
        c.screen = Screen.Home
        return
    }
    val move = c.vaultMove
    // Keyed on serverId, so leave runs when this screen leaves composition or switches to another
    // server, not on every recomposition.
    DisposableEffect(serverId) { onDispose(move::leave) }

    Column(Modifier.fillMaxSize()) {
        Page {
            // A run that belongs to a different server is ignored, so the title falls back to
            // "Move passwords".
            Header(title = move.run?.takeIf { it.serverId == serverId }?.let { "Move to " + it.d.toName } ?: "Move passwords",
                subtitle = server.name, onBack = { move.leave(); c.goBack() },
                icon = LpIcons.libreVault)
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap)
            ) {
                // The same server filter as the title, so a run for another server shows the idle
                // page below.
                VaultMoveBody(c, move.run?.takeIf { it.serverId == serverId })
            }
        }
    }
}

@Composable
fun ColumnScope.VaultMoveBody(c: Controller, run: VaultMoveRun?) {
    // No run for this server: an explanatory page and a Done button that only goes back, without
    // calling leave.
    if (run == null) {
        PageState(icon = null, title = "Nothing is happening",
            text = "Open Vaultwarden or LibreVault server on a server and choose a move to start.",
            color = Lp.cyan)
        PillButton(label = "Done", icon = LpIcons.check, onAction = { c.goBack() },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
        return
    }
    val to = run.d.toName
    val from = run.d.fromName
    // NONE is shown as the in-progress page. Every other outcome shows the run's own message,
    // green for DONE and ALREADY and amber for the rest.
    when (run.outcome) {
        VaultMoveRun.Outcome.NONE -> PageState(icon = null,
            title = "Moving to " + to + "…",
            text = "The passwords on " + run.serverName + " are being copied from " + from +
                ". If anything fails, everything goes back. Nothing is deleted on either side.",
            color = Lp.cyan)
        VaultMoveRun.Outcome.DONE -> PageState(icon = null,
            title = "Moved to " + to, text = run.message, color = Lp.green)
        VaultMoveRun.Outcome.ALREADY -> PageState(icon = null,
            title = "Already moved", text = run.message, color = Lp.green)
        VaultMoveRun.Outcome.ROLLED_BACK -> PageState(icon = null,
            title = "Stopped · nothing was changed", text = run.message, color = Lp.amber)
        VaultMoveRun.Outcome.REFUSED -> PageState(icon = null,
            title = "Not moved", text = run.message, color = Lp.amber)
        VaultMoveRun.Outcome.OLD -> PageState(icon = null,
            title = "This server needs an update", text = run.message, color = Lp.amber)
        VaultMoveRun.Outcome.UNKNOWN -> PageState(icon = null,
            title = "Check where it stands", text = run.message, color = Lp.amber)
    }

    if (run.steps.isNotEmpty()) {
        LpCard {
            CardTitle(icon = LpIcons.list, title = "Steps",
                subtitle = if (run.total > 0) "${run.steps.size} of ${run.total}" else "In this order")
            Spacer(Modifier.height(Dim.headerGap))
            run.steps.forEachIndexed { i, line ->
                // Only the last step can have failed, and only once the run has finished without success.
                val failed = i == run.steps.lastIndex && run.finished &&
                    run.outcome != VaultMoveRun.Outcome.DONE &&
                    run.outcome != VaultMoveRun.Outcome.ALREADY
                // Only the first entry gets a divider.
                EntryBox(divider = i == 0) {
                    // Only the last step can show the spinner, and only while running. With four
                    // steps logged during a run, steps 0 to 2 show ticks and step 3 spins. After a
                    // ROLLED_BACK finish, step 3 shows the stop mark instead.
                    StepBody(failed = failed, active = i == run.steps.lastIndex && run.running, text = line)
                }
            }
        }
    }

    // Shown only when the run reports a location where the target's earlier data was kept.
    run.keptData?.let {
        LpCard {
            NoteLine(text = to + "'s own data from before was kept in " + it + ".",
                color = Lp.cyan, icon = LpIcons.infoCircle)
        }
    }

    // Done appears only once the run has finished. Like the header's back action, it calls leave
    // before goBack.
    if (run.finished) {
        PillButton(label = "Done", icon = LpIcons.check, onAction = { c.vaultMove.leave(); c.goBack() },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
    }
}

/**
 * The row offering the move for the given app: one line, one button.
 */
@Composable
fun VaultMoveRows(c: Controller, server: Server, app: String, close: () -> Unit) {
    // Apps with no move direction get no row at all.
    val direction = VaultMoveCli.directionOf(app) ?: return
    if (!c.vaultMove.canMove(server, app)) return
    ListRowItem(LpIcons.libreVault, Lp.cyan, false,
        trail = {
            PillButton(label = "Move", icon = null, onAction = { c.vaultMove.ask(server, app) },
                modifier = Modifier, style = PillStyle.TONAL, enabled = !c.vaultMove.busy)
        }) {
        // The exact app string "librevault" means a move back to Vaultwarden. Any other app with a
        // direction is offered as a move to LibreVault.
        OneLine(text = if (app == "librevault") "Move back to Vaultwarden"
            else "Move to LibreVault", style = MaterialTheme.typography.bodyLarge)
        Text(text = "Copy the passwords to " + direction.toName +
            "; nothing is deleted", color = Lp.faint,
            style = MaterialTheme.typography.bodySmall)
    }
}

/** The one confirmation, named for the direction of the copy. */
@Composable
fun VaultMoveAsk(c: Controller) {
    // The dialog exists only while asking holds a server and app pair. Dismissing clears it
    // through dismiss.
    val (server, app) = c.vaultMove.asking ?: return
    val direction = VaultMoveCli.directionOf(app) ?: return
    LpDialog(title = "Move to " + direction.toName + "?",
        onDismiss = { c.vaultMove.dismiss() },
        confirm = { PillButton(label = "Move", icon = null, onAction = { c.vaultMove.start(server, app) },
            style = PillStyle.PRIMARY) }) {
        Facts(direction.toName + " on " + server.name + " must have no " +
            "accounts yet. " + direction.fromName + " is backed up first, then stopped " +
            "(not removed) while its data is copied. If anything fails it is started again " +
            "and nothing moves. Nothing is deleted on either side.")
    }
}

/** One step of a move: a tick once past, a spinner while it runs, a note mark if it stopped there. */
@Composable
private fun StepBody(failed: Boolean, active: Boolean, text: VaultMoveRun.Step) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The failed mark takes precedence over the spinner, and a step that is neither shows a
        // tick.
        when {
            failed -> Icon(LpIcons.infoCircle, "Stopped here", Modifier.size(18.dp), Lp.amber)
            active -> LoadingDot(size = 18.dp)
            else -> Icon(LpIcons.check, "Done", Modifier.size(18.dp), Lp.green)
        }
        Spacer(Modifier.width(10.dp))
        Text(text.label, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}
