/*
 * Draws the first-run page for a server this device has just joined, built from the plan that the
 * controller's firstRun gives for that server and stamp. The plan's phase picks the page's tint
 * and hero icon. Its rows become a numbered list of steps, each with a state mark and, when it has
 * one, a button. Vault actions are picked by the button's wording, both in each row and in
 * firstRunAction.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.FirstMark
import org.zalvotix.admin.app.FirstPhase
import org.zalvotix.admin.app.FirstRow
import org.zalvotix.admin.app.FirstStep
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.model.Server

@Composable
fun FirstRunPage(c: Controller, s: Server, stamp: Long) {
    // When firstRun returns no plan for this server and stamp, nothing is drawn, not even the
    // PageState header.
    val plan = c.firstRun.plan(s, stamp) ?: return
    // The page is tinted by the phase the first run is in.
    val tint = when (plan.phase) {
        FirstPhase.READY -> Lp.green
        FirstPhase.STUCK -> Lp.amber
        FirstPhase.WORKING -> Lp.cyan
    }
    val heroIcon = when (plan.phase) {
        FirstPhase.READY -> LpIcons.checkCircle
        FirstPhase.STUCK -> LpIcons.alert
        // Only in the working phase does the icon depend on the device: a kind of exactly
        // "android" gets the phone, any other kind gets the server.
        FirstPhase.WORKING -> if (c.p.device.kind == "android") LpIcons.phone else LpIcons.server
    }

    PageState(
        heroIcon, plan.title, plan.line, tint,
        info = "This ${if (c.p.device.kind == "android") "phone" else "computer"} has just joined " +
                "${s.name}. Its private connection comes up, the app reads how the " +
                "server is doing and signs in with this device's own key. Questions and offers wait until this is done."
    )
    LpCard {
        CardTitle(LpIcons.list, "Steps", plan.summary)
        Spacer(Modifier.height(Dim.headerGap))
        // Rows are numbered in list order, and only the first row's box has underline set.
        plan.rows.forEachIndexed { i, row ->
            EntryBox(underline = i == 0) { FirstRunRowContent(row, i, c) }
        }
    }
}

/** Runs the action of a vault step, picked by the wording of its button. */
internal fun firstRunAction(c: Controller, row: FirstRow) {
    // Steps other than VAULT are ignored, whatever their action.
    if (row.step != FirstStep.VAULT) return
    // A null action becomes empty, matches neither test and falls through to unlock, as does any
    // other wording.
    val how = row.action.orEmpty()
    if (how.startsWith("Install")) LibreVaultNeeded.install(c)
    else if (how.startsWith("Set up") || how == "Get my Keyring") LibreVaultNeeded.setUp(c)
    else LibreVaultNeeded.unlock(c)
}

/** The little disc at the left of each step: an icon for its state, a loading dot, or the number. */
@Composable
internal fun FirstRunMark(mark: FirstMark, number: Int) {
    val color = when (mark) {
        FirstMark.DONE -> Lp.green
        FirstMark.ACTION -> Lp.orange
        FirstMark.FAILED -> Lp.amber
        // WORKING and WAITING share the muted colour and differ only in what the disc shows.
        FirstMark.WORKING, FirstMark.WAITING -> Lp.muted
    }
    Box(
        Modifier.size(32.dp).clip(CircleShape).iconBoxFill(color, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        when (mark) {
            FirstMark.DONE -> Icon(LpIcons.check, "Done", Modifier.size(16.dp), tint = chipInk(color, Look.palette))
            FirstMark.ACTION -> Icon(LpIcons.wrench, "To finish", Modifier.size(15.dp), tint = chipInk(color, Look.palette))
            FirstMark.FAILED -> Icon(LpIcons.alert, "Stopped", Modifier.size(16.dp), tint = chipInk(color, Look.palette))
            FirstMark.WORKING -> LoadingDot(size = 18.dp)
            // Only a waiting step shows its number. For example, the third row (i = 2) shows 3.
            FirstMark.WAITING -> Text(
                number.toString(), color = Lp.muted,
                style = chipText(13.sp, FontWeight.Bold)
            )
        }
    }
}

/** One step of the first run: its mark and number, its title and line, and its action when it has one. */
@Composable
private fun FirstRunRowContent(row: FirstRow, i: Int, c: Controller) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The number is one-based, so index 0 shows 1.
        FirstRunMark(row.mark, i + 1)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(row.title, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
            // A blank line is left out, so a step with only a title takes one line of text.
            if (row.line.isNotBlank()) Text(row.line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        // Rows without an action get neither a button nor its spacer.
        row.action?.let { action ->
            Spacer(Modifier.width(8.dp))
            PillButton(action, LpIcons.arrowRight, {
                // Labels are matched whole here, not by prefix as in firstRunAction. Only these
                // two exact labels call the controller, and every other label goes to
                // LibreVaultNeeded.setUp.
                when (action) {
                    "Install LibreVault" -> c.installLibreVault()
                    "Unlock LibreVault" -> c.openVaultUnlock()
                    // Both Keyring actions are done in LibreVault.
                    else -> LibreVaultNeeded.setUp(c)
                }
            }, Modifier, PillStyle.FILLED, compact = true)
        }
    }
}
