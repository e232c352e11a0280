/*
 * Compose UI for a server's power actions: a foldable actions card, a row of restart, update and
 * shut-down buttons, a live restart card, step timelines, the confirmation dialogs and a list of
 * running tasks. Every piece reads its state from the Controller passed in, such as status, busy
 * verb, reach, the quick dialog slot and the restart panel. Taps go back to the Controller as
 * calls such as askRestart, askShutdown, askOvh, confirmRestart or closeRestart. QuickDialogs
 * draws whatever the single shared quickDialog slot holds, but only on the server whose id it
 * carries, and RestartCard draws the RestartPanel's phase and steps. The only state kept here is
 * local UI state: the fold, the overflow menu, the blink and clock ticks, and the typed
 * confirmation name.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.material3.MaterialTheme
import org.zalvotix.admin.app.RestartPanel
import org.zalvotix.admin.app.RestartPhase
import org.zalvotix.admin.model.Reach
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.JobStep
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.style.TextOverflow
import org.zalvotix.admin.app.QuickKind
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.app.RestartReadiness
import org.zalvotix.admin.app.ServerSection
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.MutableState

/**
 * Foldable card whose whole title row toggles `expanded`. Only while it is open does it show a
 * Restart button and, unless the server updates on its own, an Update button. Restart turns FILLED
 * when the status says a restart is needed, and it shows its loading text while the busy verb is
 * exactly "Restarting".
 */
@Composable
fun QuickActionsCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
    // Null when no status exists for this id yet; `needsUpdate` then stays false and the subtitle
    // falls back to its plain text.
    val status = c.status[s.id]
    val needsUpdate = status?.restartNeeded == true
    val automatic = NeedsCount.automaticUpdates(c, s)
    val restarting = c.busyVerb(s) == "Restarting"
    val menuExpanded = remember { mutableStateOf(false) }
    // Keyed by the server id, so moving to another server starts folded again.
    var expanded by remember(s.id) { mutableStateOf(false) }
    LpCard(modifier) {
        // overflow menu shown in the title row
        val more: @Composable () -> Unit = { ServerActionsMenu(c, s, menuExpanded) }
        // The clip comes before clickable so the press ripple stays inside the rounded corners,
        // and the click label names the action the next tap will do.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    onClickLabel = if (expanded) "Fold Server actions" else "Open Server actions",
                    role = Role.Button,
                ) { expanded = !expanded },
        ) {
            // Subtitle priority: a busy verb wins and gets "…" appended unless it starts with
            // "Waiting"; otherwise, if a restart is needed, the reason from restartWhy or a
            // generic line; otherwise "Restart, update". For example, a busy verb "Updating" shows
            // "Updating…".
            CardTitle(
                icon = LpIcons.power,
                title = "Server actions",
                subtitle = (c.busyVerb(s)?.let { if (it.startsWith("Waiting")) it else "$it…" })
                    ?: if (needsUpdate) (restartWhy(c, s) ?: "A restart is needed") else "Restart, update",
                trailing = { quickActionsMenu(more, expanded) },
            )
        }
        // The buttons are only composed while the card is open, so nothing below here exists in
        // the folded state.
        if (expanded) {
        VSpace(14)
        // The wide check comes before the font scale check, so a wide layout keeps the buttons
        // side by side at any font scale, and only this layout uses the longer "Update now" label.
        if (c.wide) {
            // wide: the two buttons sit side by side on one line
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                PillButton("Restart", LpIcons.power, onClick = { c.askRestart(s) },
                    modifier = Modifier.weight(1f), style = if (needsUpdate) PillStyle.FILLED else PillStyle.OUTLINED,
                    loading = restarting, loadingText = "Restarting…")
                if (!automatic) {
                    PillButton("Update now", LpIcons.update, onClick = { c.updateAll.ask(s) },
                        modifier = Modifier.weight(1f), style = PillStyle.OUTLINED)
                }
            }
        } else if (LocalDensity.current.fontScale > 1.15f) {
            // large font scale: stack and let each button fill the card width
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // In a Column, weight would not spread the width, so each button fills the card
                // width instead.
                PillButton("Restart", LpIcons.power, onClick = { c.askRestart(s) },
                    modifier = Modifier.fillMaxWidth(), style = if (needsUpdate) PillStyle.FILLED else PillStyle.OUTLINED,
                    loading = restarting, loadingText = "Restarting…")
                if (!automatic) {
                    PillButton("Update", LpIcons.update, onClick = { c.updateAll.ask(s) },
                        modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
                }
            }
        } else {
            // Default narrow layout: the same weighted side-by-side Row as the wide one, with the
            // shorter "Update" label.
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

// Row of restart, update and shut-down buttons for one server.
@Composable
fun QuickActionsRow(controller: Controller, server: Server, modifier: Modifier = Modifier) {
    // The buttons share the width equally through weight(1f) with a 48dp minimum height; when
    // updates run automatically, the Update slot is left out and Restart and Shut down split the
    // row in two.
    val h = controller.status[server.id]
    h?.restartNeeded
    // True only while the busy verb is exactly "Restarting"; it drives the Restart button's busy
    // label.
    val catchingUp = controller.busyVerb(server) == "Restarting"
    // The pairing or the health report says the device is behind an update.
    val updateWaiting = (server.paired?.updateAvailable == true) ||
        (controller.health.doc(server)?.updatesWaiting ?: 0) > 0
    // Top alignment keeps the buttons level even if one label wraps and grows taller.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        PillButton("Restart", LpIcons.power, { controller.askRestart(server) },
            Modifier.weight(1f).heightIn(min = 48.dp), style = PillStyle.FILLED,
            busy = catchingUp, busyLabel = "Restarting\u2026")
        // Updates on its own? Then there is nothing to Update by hand.
        if (!NeedsCount.automaticUpdates(controller, server))
            // The Box wraps the button so the amber dot can be layered over its top-end corner
            // without changing the button's size.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // With an update waiting, the button uses the update icon and POSITIVE style;
                // otherwise it uses a check icon and the plain outlined style.
                PillButton("Update", if (updateWaiting) LpIcons.update else LpIcons.check,
                    { controller.updateAll.ask(server) },
                    Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    style = if (updateWaiting) PillStyle.POSITIVE else PillStyle.OUTLINED)
                if (updateWaiting)
                    // A 10dp amber dot, inset 2dp from the top and 4dp from the end, marks a
                    // waiting update.
                    Box(Modifier.align(Alignment.TopEnd).padding(top = 2.dp, end = 4.dp)
                        .size(10.dp).clip(CircleShape).background(Lp.amber))
            }
        // Shut down is drawn by hand as a red gradient pill with a lighter red border;
        // RoundedCornerShape(50) means 50 percent corners, and the clip before background keeps
        // the gradient inside the pill.
        Row(Modifier.weight(1f).heightIn(min = 48.dp).clip(RoundedCornerShape(50))
                .background(Brush.linearGradient(listOf(Color(0xFFE5534B), Color(0xFFB3261E))))
                .border(1.5.dp, Color(0xFFFF8A80), RoundedCornerShape(50))
                .clickable(onClickLabel = "Shut down " + server.name, role = Role.Button) {
                    controller.askShutdown(server)
                }
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically) {
            // A null content description, since the text next to it already names the action.
            Icon(LpIcons.power, null, Modifier.size(18.dp), Color.White)
            Spacer(Modifier.width(6.dp))
            // softWrap off and maxLines 1 keep the label on one line within its third of the row.
            Text("Shut down", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                softWrap = false, maxLines = 1)
        }
    }
}

/**
 * Draws one RestartPanel for a server, choosing the subtitle and the body from panel.phase. BUSY
 * asks first, with Wait and Restart anyway. Every other phase shows the step timeline plus actions
 * tied to the phase: FAILED gets the message, an optional Unlock button and Close; CHECKING with a
 * missing disk password offers to save it; WAITING_VAULT offers to restart without it;
 * WAITING_UNLOCK shows a hint; ONLINE shows Done. The round close button in the title calls
 * closeRestart in every phase.
 */
@Composable
fun RestartCard(c: Controller, s: Server, panel: RestartPanel, modifier: Modifier = Modifier) {
    LpCard(modifier, true) {
        // Phases not listed here, such as CHECKING, WAITING_VAULT and WAITING_UNLOCK, share the
        // "minute or two" subtitle.
        val subtitle = when (panel.phase) {
            RestartPhase.FAILED -> "It didn't work"
            RestartPhase.ONLINE -> "Online"
            RestartPhase.BUSY -> "Something is running"
            else -> "This takes a minute or two"
        }
        // Title with a round close button on the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight gives the title all the width the 36dp close button leaves over.
            Box(Modifier.weight(1f)) {
                CardTitle(LpIcons.power, "Restarting ${s.name}", subtitle)
            }
            // A 36dp round hit area; the clip before clickable keeps the ripple circular.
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
                // Each entry is trimmed, stripped of trailing periods and given a lowercase first
                // letter, then joined: ["A backup.", "An update"] gives "a backup and an update",
                // three entries give "x, y and z", and an empty list gives an empty string.
                val what = when {
                    list.size <= 1 -> list.firstOrNull().orEmpty()
                    else -> list.dropLast(1).joinToString(", ") + " and " + list.last()
                }
                NoteLine(
                    uncertain?.drop(1)?.plus(".") ?: "Restarting now would interrupt $what.",
                )
                VSpace(12)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Wait only closes the panel; nothing is restarted.
                    PillButton("Wait", LpIcons.clock, { c.closeRestart() }, Modifier, PillStyle.FILLED)
                    PillButton("Restart anyway", LpIcons.power, { c.restartAnyway(s) }, Modifier, PillStyle.DANGER)
                }
            }
            else -> {
                // The Controller-based timeline, which ticks its own clock for per-step durations.
                StepTimeline(c, panel)
                if (panel.phase == RestartPhase.FAILED) {
                    // The failure text comes from panel.message, drawn in red with a warning icon.
                    VSpace(12); NoteLine(panel.message, Lp.red, LpIcons.warn)
                    VSpace(12)
                    // If the server now waits for its disk password, offer to unlock it right here.
                    if (s.unlock != null && c.reach[s.id] == Reach.WAITING_UNLOCK) {
                        // Shown only when the server has an unlock setup and its reach is
                        // WAITING_UNLOCK; the panel is closed first, then the unlock starts.
                        PillButton("Unlock ${s.name}", LpIcons.unlock, { c.closeRestart(); c.unlockNow(s) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
                        VSpace(8)
                    }
                    // Close is the one way out of a failed restart besides the title's close
                    // button.
                    PillButton("Close", LpIcons.x, { c.closeRestart() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
                }
                // No disk password is saved for this server yet: offer to save one first,
                // or to restart without it.
                if (panel.needsDiskPassword && panel.phase == RestartPhase.CHECKING) {
                    VSpace(12)
                    NoteLine(
                        "Save the disk password for ${s.name} first, so it can unlock by itself after the restart. Nothing has been restarted.",
                        Lp.amber,
                        LpIcons.key,
                    )
                    VSpace(8)
                    // "Save it" opens the save flow for the disk password; the note above says
                    // nothing was restarted, because this branch is the CHECKING phase.
                    PillButton(
                        "Save it",
                        LpIcons.key,
                        { c.diskUnlock.openSave(s) },
                        Modifier.fillMaxWidth(),
                        PillStyle.FILLED,
                    )
                    VSpace(8)
                    // The alternative is to go on and restart without a saved password.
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
                    // WAITING_VAULT gets its own way to go on without the vault.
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
                    // When the vault is locked, the hint starts with "Or", since the panel also
                    // offers other ways on.
                    VSpace(12)
                    Text("Or type its disk password in the Unlock card below.", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                } else if (panel.phase == RestartPhase.WAITING_UNLOCK && !c.canOneTapUnlock(s)) {
                    // Otherwise the hint appears only when one-tap unlock isn't possible; with a
                    // one-tap unlock available, no hint is drawn.
                    VSpace(10)
                    Text("Type its disk password in the Unlock card below.", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                }
                // ONLINE ends the flow with a Done button that closes the panel.
                if (panel.phase == RestartPhase.ONLINE) {
                    VSpace(12)
                    PillButton("Done", LpIcons.check, { c.closeRestart() }, Modifier.fillMaxWidth(), PillStyle.TONAL)
                }
            }
        }
    }
}

/**
 * Lists the panel's steps one per row: an icon for the step's state, the label colored by state,
 * and the running time from the step's took(now) at the end of the row.
 */
@Composable
fun StepTimeline(c: Controller, panel: RestartPanel) {
    // Tick once a second while working so the per-step running time updates live.
    val now = remember { mutableStateOf(c.p.now()) }
    // Keyed on the phase, so the effect restarts on each phase change. It ticks every second while
    // panel.working is true, then takes one last stamp, so finished durations settle on the time
    // the work stopped.
    LaunchedEffect(panel.phase) {
        while (panel.working) { now.value = c.p.now(); delay(1000) }
        now.value = c.p.now()
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The name `s` here is the step, shadowing nothing in this function.
        for (s in panel.steps) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                    when (s.state) {
                        org.zalvotix.admin.app.JobStep.DONE -> Icon(LpIcons.checkCircle, null,
                            Modifier.size(20.dp), tint = Lp.green)
                        org.zalvotix.admin.app.JobStep.FAILED -> Icon(LpIcons.warn, null,
                            Modifier.size(20.dp), tint = Lp.red)
                        // With reduced motion on, the spinner becomes a static cyan dot.
                        org.zalvotix.admin.app.JobStep.ACTIVE -> if (reducedMotion()) {
                            Box(Modifier.size(10.dp).clip(CircleShape).background(Lp.cyan))
                        } else {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp), color = Lp.cyan, strokeWidth = 2.dp)
                        }
                        // Pending steps get a faint dot tinted from the palette's wash color at 20
                        // percent alpha.
                        org.zalvotix.admin.app.JobStep.PENDING ->
                            Box(Modifier.size(10.dp).clip(CircleShape)
                                .background(Look.palette.wash.copy(alpha = 0.2f)))
                    }
                }
                Spacer(Modifier.width(12.dp))
                // Weight lets the label take the free width, which pushes the duration to the end
                // of the row.
                Text(s.label, Modifier.weight(1f),
                    color = when (s.state) {
                        org.zalvotix.admin.app.JobStep.PENDING -> Lp.faint
                        org.zalvotix.admin.app.JobStep.FAILED -> Lp.red
                        else -> Lp.ink
                    },
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp))
                // took returns null when there is no time to show, and the spacer is skipped with
                // it.
                val took = s.took(now.value)
                if (took != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(took, color = Lp.muted, maxLines = 1,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Inline, compact step timeline for the Quick Actions reveal. */
@Composable
private fun StepTimeline(
    mutedText: String,
    idleText: String,
    liveText: String,
    errorText: String,
    current: Int?,
    succeeded: Boolean = false,
    error: String? = null,
) {
    // A horizontal timeline of four fixed stops in the order given. `current` is the index in
    // flight and `succeeded` fills every stop; `error` stops the spinner and the blink. Each stop
    // takes a quarter of the width, holding a dot between two half-width connector lines.
    val names = listOf(mutedText, idleText, liveText, errorText)
    val count = names.size
    // Read once so the spinner and the blinking dot agree on reduced motion.
    val reduce = reducedMotion()
    var blink by remember { mutableStateOf(true) }
    // The blink flips every 750ms and is reset to visible whenever `current` changes, so a new
    // step always starts lit; the loop runs for as long as this is composed.
    LaunchedEffect(current) { blink = true; while (true) { delay(750); blink = !blink } }
    Column(Modifier.fillMaxWidth()) {
        // Trailing the ring while a step is actively in flight.
        if (current != null && error == null && !succeeded) {
            // Reduced motion shows a static 8dp cyan dot instead of the 14dp spinner.
            if (reduce) {
                Box(Modifier.padding(start = 8.dp, bottom = 4.dp).size(8.dp).background(StepPalette.cyan, CircleShape))
            } else {
                CircularProgressIndicator(
                    Modifier.padding(start = 8.dp, bottom = 4.dp).size(14.dp),
                    color = StepPalette.cyan, strokeWidth = 2.dp,
                )
            }
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Each stop gets a quarter of the width, for example 320dp gives 80dp; the labels
            // below use the same width so each one sits under its dot.
            val cw = maxWidth / count
            Row(Modifier.fillMaxWidth()) {
                for (i in 0 until count) {
                    // Trace for current = 2: column 0 has a cyan right half; column 1 has both
                    // halves cyan; column 2 has a cyan left half and a grey right half; column 3
                    // is all grey. So the line is cyan exactly up to the current dot.
                    val prev = if (i > 0) (succeeded || (current != null && i < current)) else false
                    val next = succeeded || (current != null && i < current)
                    // A dot counts as done through the current index, so the current dot is cyan
                    // whenever it is not blinking.
                    val done = succeeded || (current != null && i <= current)
                    Row(
                        Modifier.width(cw).height(20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The first and last columns put an empty spacer on their outer side, so
                        // the line starts and ends at a dot.
                        if (i == 0) Spacer(Modifier.weight(1f))
                        else Box(Modifier.weight(1f).height(1.dp).background(if (prev) StepPalette.cyan else StepPalette.line))
                        // The current dot alternates between ink and cyan with the blink, but only
                        // with no error and reduced motion off.
                        Box(
                            Modifier.size(8.dp)
                                .background(
                                    if (i == current && error == null && blink && !reduce) StepPalette.ink
                                    else if (done) StepPalette.cyan else StepPalette.line,
                                    CircleShape,
                                )
                        )
                        // The last column mirrors the first, with no connector after its dot.
                        if (i == count - 1) Spacer(Modifier.weight(1f))
                        else Box(Modifier.weight(1f).height(1.dp).background(if (next) StepPalette.cyan else StepPalette.line))
                    }
                }
            }
            Row(Modifier.fillMaxWidth()) {
                for (i in 0 until count) {
                    val done = succeeded || (current != null && i <= current)
                    Text(
                        names[i],
                        modifier = Modifier.width(cw),
                        style = MaterialTheme.typography.bodySmall,
                        color = when {
                            // Index 3 is the errorText stop, so reaching it as the current step
                            // paints its label red.
                            i == current && i == 3 -> DangerRed
                            i == current -> StepPalette.ink
                            done -> StepPalette.cyan
                            else -> StepPalette.faint
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

// Vertical step list: finished steps get a green check, the current step a
// spinner, the rest a faint dot.
@Composable
fun StepList(
    names: List<String>,
    current: Int,
    succeeded: Boolean,
) {
    // A step counts as done when it is before `current` or when everything succeeded. For current
    // = 1: step 0 gets a check, step 1 a spinner, the rest faint dots. With current equal to the
    // list size, every step shows a check and none shows a spinner.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        names.forEachIndexed { i, name ->
            val done = i < current || succeeded
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                    if (done) {
                        Icon(LpIcons.CheckCircle, null, Modifier.size(20.dp), tint = Lp.green)
                    } else if (i == current) {
                        // Falls back to a solid cyan dot when reduced motion is on.
                        if (reducedMotion()) {
                            Box(Modifier.size(10.dp).clip(CircleShape).background(Lp.cyan))
                        } else {
                            CircularProgressIndicator(Modifier.size(18.dp), color = Lp.cyan, strokeWidth = 2.dp)
                        }
                    } else {
                        Box(Modifier.size(10.dp).clip(CircleShape).background(Look.palette.wash.copy(alpha = 0.2f)))
                    }
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    name,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                    color = if (done || i == current) Lp.ink else Lp.faint,
                )
            }
        }
    }
}

/** The confirmation dialogs. Shown only while the quick dialog is open for this server. */
@Composable
fun QuickDialogs(c: Controller, s: Server) {
    // The one dialog slot is shared by all servers, so only the server it was opened on shows it.
    val dialog = c.quickDialog ?: return
    // Each server's screen calls this, so the id check keeps the dialog from showing on every
    // server at once.
    if (dialog.serverId != s.id) return

    // One branch per QuickKind; the RESTART branch picks between two dialogs, and every dialog
    // dismisses through cancelQuick.
    when (dialog.kind) {
        QuickKind.RESTART -> {
            // Readiness decides between a plain confirmation and a dialog that explains why the
            // disk can't be unlocked afterwards.
            val ready = c.restartReadiness(s)
            val why = restartWhy(c, s)
            if (ready.ready) {
                // The action lambdas are held with remember(c, s), so the same lambda is passed to
                // the button across recompositions.
                LpDialog(title = "Restart ${s.name}?", onDismiss = { c.cancelQuick() },
                    actions = {
                        val restart = remember(c, s) { { c.confirmRestart(s) } }

                        PillButton(text = "Restart", icon = LpIcons.power, onClick = restart,
                            style = PillStyle.PRIMARY)
                    },
                    icon = LpIcons.power) {
                    if (why != null) Fact(why, LpIcons.refresh, Lp.amber)
                    Fact("Offline for a minute or two", LpIcons.clock)
                    Fact("Checks first that no backup or update is running", LpIcons.check)
                    // The extra fact appears only for an encrypted server that is ready to be
                    // unlocked with the saved password.
                    if (ready.encrypted) Fact("Unlocked with the disk password in LibreVault", LpIcons.lock, Lp.green)
                }
            } else {
                // Not ready: the primary action is "Fix first", which closes the dialog and then
                // routes through fixBeforeRestart, while restarting anyway is a separate danger
                // button in the body that passes true to confirmRestart.
                LpDialog(title = "Restart ${s.name}?", onDismiss = { c.cancelQuick() },
                    actions = {
                    val quick = remember(c, s, ready) { { c.cancelQuick(); fixBeforeRestart(c, s, ready) } }

                        PillButton(text = "Fix first", icon = LpIcons.key, onClick = quick,
                            style = PillStyle.PRIMARY)
                }) {
                    Fact("Can't unlock it yet", LpIcons.warn, Lp.red)
                    if (ready.keyMissing) {
                        Fact("This phone has no unlock key for ${s.name}, so it can't open the disk after the restart",
                            LpIcons.key)
                    }
                    // A locked secret store takes precedence, so a missing password is only
                    // mentioned when the store is ready.
                    if (ready.secretsLocked) {
                        Fact("LibreVault is not ready, so the saved disk password can't be used", LpIcons.lock)
                    } else if (ready.passwordMissing) {
                        Fact("The disk password isn't kept in LibreVault", LpIcons.key)
                    }
                    Fact("If you restart now, ${s.name} will stay off until you unlock it from another way in",
                        LpIcons.power)
                    if (why != null) Fact(why, LpIcons.refresh, Lp.amber)
                    // The lambda is keyed only on the controller and the server, since it does not
                    // use the readiness values.
                    val restartAnyway = remember(c, s) { { c.confirmRestart(s, true) } }

                    PillButton(text = "Restart anyway", icon = LpIcons.power, onClick = restartAnyway,
                        modifier = Modifier.fillMaxWidth(), style = PillStyle.DANGER)
                }
            }
        }

        QuickKind.OVH_OFF -> {
            // The typed text lives only while this branch is composed, so the field starts empty
            // each time the dialog opens.
            var typed by remember { mutableStateOf("") }
            // The button only works once the server's name has been typed.
            val match = typed.trim().equals(s.name, ignoreCase = true)
            // This action closes the dialog first, then asks OVH to power off.
            LpDialog(title = "Turn off ${s.name}?", onDismiss = { c.cancelQuick() },
                actions = {
                    val off = remember(c, s) { { c.cancelQuick(); c.ovh.powerOff(s) } }

                    LpTextButton(
                        onClick = off,
                        icon = LpIcons.power,
                        accent = Lp.red,
                        enabled = match
                    ) {
                        Text("Turn off")
                    }
                },
                icon = LpIcons.power) {
                Fact("Everything on it stops until you turn it on again", LpIcons.power, Lp.amber)
                Fact("You can do that here, from this page", LpIcons.check)
                LpField(label = "Type \"${s.name}\" to confirm", value = typed,
                    onValue = { typed = it })
            }
        }

        // Same typed-name guard as the OVH power-off, but the action calls confirmShutdown
        // directly, without cancelQuick first.
        QuickKind.SHUTDOWN -> {
            var typed by remember { mutableStateOf("") }
            // The button only works once the server's name has been typed.
            val match = typed.trim().equals(s.name, ignoreCase = true)
            LpDialog(title = "Shut down ${s.name}?", onDismiss = { c.cancelQuick() },
                actions = {
                    val confirmShutdown = remember(c, s) { { c.confirmShutdown(s) } }

                    LpTextButton(
                        onClick = confirmShutdown,
                        icon = LpIcons.power,
                        accent = Lp.red,
                        enabled = match
                    ) {
                        Text("Shut down")
                    }
                },
                icon = LpIcons.power) {
                // The wording depends on whether OVH can act for this server, which decides
                // whether this page can power it on again.
                if (c.ovh.canAct(s)) {
                    Fact("You can turn it on again from this page, through OVH", LpIcons.power, Lp.amber)
                    Fact("If you only want it to come back, use Restart instead", LpIcons.refresh)
                } else {
                    // The company name from the hosting info goes into the text: a company named X
                    // gives "X's panel", and no company gives "your provider's panel".
                    Fact("It stays off until started again from ${c.hostingOf(s).company?.name?.let { "$it's panel" } ?: "your provider's panel"} or by power on",
                        LpIcons.warn, Lp.red)
                    Fact("Nothing in ZalvoTix can start it again", LpIcons.power)
                    Fact("If you only want it to come back, use Restart instead", LpIcons.refresh)
                }
                LpField(label = "Type \"${s.name}\" to confirm", value = typed,
                    onValue = { typed = it })
            }
        }

        // Unlike power-off and shut down, this hard reset needs no typed name; one tap on Restart
        // does it.
        QuickKind.OVH_RESTART -> {
            LpDialog(title = "Restart ${s.name} through OVH?", onDismiss = { c.cancelQuick() },
                actions = {
                    val confirmRestart = remember(c, s) { { c.cancelQuick(); c.ovh.restart(s) } }

                    LpTextButton(onClick = confirmRestart, icon = LpIcons.power,
                        accent = Lp.red) {
                        Text("Restart")
                    }
                },
                icon = LpIcons.power) {
                Fact("This is like pressing the reset button", LpIcons.power, Lp.amber)
                Fact("It does not check whether a backup or an update is running", LpIcons.warn, Lp.amber)
                Fact("Use it when SSH doesn't answer", LpIcons.terminal)
                Fact("When the server does answer, Restart in Quick actions is the careful way", LpIcons.check)
                // The unlock reminder appears only for servers that have an unlock setup.
                if (s.unlock != null) Fact("It will need its unlock password", LpIcons.lock, Lp.amber)
            }
        }

        // Rescue on closes the dialog, then calls the OVH rescueOn action.
        QuickKind.OVH_RESCUE_ON -> {
            LpDialog(title = "Start ${s.name} in rescue mode?", onDismiss = { c.cancelQuick() },
                actions = {
                    val confirmRescue = remember(c, s) { { c.cancelQuick(); c.ovh.rescueOn(s) } }

                    LpTextButton(onClick = confirmRescue, icon = LpIcons.power,
                        accent = Lp.red) {
                        Text("Start in rescue mode")
                    }
                },
                icon = LpIcons.power) {
                Fact("${s.name} restarts into a temporary system, so everything on it stops until rescue mode is switched off",
                    LpIcons.power, Lp.amber)
                Fact("OVH emails you a one-time root password", LpIcons.key)
                // This fact tells the user that a failed restart switches rescue mode off again.
                Fact("If the restart does not happen, rescue mode is switched off again and you are told", LpIcons.check)
            }
        }

        // The matching exit: switching rescue off also restarts the server into its own system.
        QuickKind.OVH_RESCUE_OFF -> {
            LpDialog(title = "Switch rescue mode off for ${s.name}?", onDismiss = { c.cancelQuick() },
                actions = {
                    val confirmRescueOff = remember(c, s) { { c.cancelQuick(); c.ovh.rescueOff(s) } }

                    LpTextButton(onClick = confirmRescueOff, icon = LpIcons.power,
                        accent = Lp.red) {
                        Text("Switch it off and restart")
                    }
                },
                icon = LpIcons.power) {
                Fact("${s.name} restarts into its own system", LpIcons.power, Lp.amber)
                // As with the OVH restart, servers with an unlock setup are reminded that they
                // will need the password.
                if (s.unlock != null) Fact("It will need its unlock password", LpIcons.lock, Lp.amber)
            }
        }
    }
}

/** Why this server's restart light is on, if it is: the status's restart
 *  reason while a restart is needed, otherwise null. */
fun restartWhy(c: Controller, s: Server): String? =
    c.status[s.id]
        ?.takeIf { it.restartNeeded }?.restartReason
        ?.let { "Restart needed · $it" }

/** The fix the readiness check points at: a missing key goes to the
 *  unlock-key fix, anything else to the Setup section. */
private fun fixBeforeRestart(c: Controller, s: Server, r: RestartReadiness) = when {
    // A missing unlock key goes to the key fix; any other reason, such as a locked vault or a
    // missing password, opens the server's Setup section.
    r.keyMissing -> NeedsYou.fixUnlockKey(c, s)
    else -> c.openSection(s, ServerSection.SETUP)
}

/** The running tasks of the given server, or of every server when none is
 *  given. Shows nothing while no task runs. */
@Composable
fun RunningTasksCard(c: Controller, server: Server?) {
    // Each task is paired with its server, so the entries keep the order of the servers list and
    // then the order of each server's tasks.
    val entries = (if (server != null) listOf(server) else c.servers.toList())
        .flatMap { s -> c.runningTasks(s).map { s to it } }
    // Returning before LpCard means no card or title is drawn when nothing runs.
    if (entries.isEmpty()) return
    LpCard {
        CardTitle(LpIcons.clock, "Running tasks",
            if (entries.size == 1) "1 task" else "${entries.size} tasks")
        // EntryBox gets true only for the first entry.
        entries.forEachIndexed { i, entry -> EntryBox(i == 0) { RunningTasksCardEntry(entry) } }
    }
}

/** The overflow of the server actions: restart and shut down, and the OVH power actions where OVH runs it. */
@Composable
private fun ServerActionsMenu(c: Controller, s: Server, open: MutableState<Boolean>) {
    // The Box anchors the dropdown to the icon button.
    Box {
        TouchIconButton({ open.value = true }, 36.dp) {
            Icon(LpIcons.more, "More server actions", Modifier.size(18.dp), tint = Lp.muted)
        }
        LpDropdownMenu(open.value, { open.value = false }) {
            // Wraps each action so the menu closes before the action runs.
            val pick: (() -> Unit) -> () -> Unit = { act -> { open.value = false; act() } }
            // Restart and Shut down are always listed; the OVH items below appear only when OVH
            // can act for this server.
            DropdownMenuItem(text = { Text("Restart", color = Lp.strong) }, onClick = pick { c.askRestart(s) })
            DropdownMenuItem(text = { Text("Shut down", color = Lp.strong) }, onClick = pick { c.askShutdown(s) })
            if (c.ovh.canAct(s)) {
                // The rescue flag is looked up by the provider's service name; a missing entry
                // counts as not in rescue, so the menu then offers to start rescue mode.
                val rescue = c.ovh.remote[s.provider.serviceName]?.inRescue == true
                DropdownMenuItem(text = { Text("Restart through OVH", color = Lp.strong) },
                    onClick = pick { c.askOvh(s, QuickKind.OVH_RESTART) })
                DropdownMenuItem(text = { Text("Turn off through OVH", color = Lp.strong) },
                    onClick = pick { c.askOvh(s, QuickKind.OVH_OFF) })
                // One item toggles between entering and leaving rescue mode, choosing the matching
                // QuickKind.
                DropdownMenuItem(text = { Text(if (rescue) "Leave rescue mode" else "Start in rescue mode", color = Lp.strong) },
                    onClick = pick { c.askOvh(s, if (rescue) QuickKind.OVH_RESCUE_OFF else QuickKind.OVH_RESCUE_ON) })
            }
        }
    }
}

/** The title row's end: the overflow menu, then whether the card is open. */
@Composable
private fun quickActionsMenu(more: @Composable () -> Unit, expanded: Boolean) {
    // Center alignment keeps the menu icon and the chevron on one line with the title.
    Row(verticalAlignment = Alignment.CenterVertically) {
        more()
        Chevron(expanded)
    }
}

/** The tint of a step that failed. */
private val DangerRed: Color get() = Lp.red

/** One running task: what it is, where, and the step it is on. */
@Composable
private fun RunningTasksCardEntry(entry: Pair<Server, Controller.RunningTask>) {
    // The Pair is split into the server and its task.
    val (s, task) = entry
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 16dp loading dot marks each task as still running.
        LoadingDot(16.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(task.title, color = Lp.strong, style = MaterialTheme.typography.bodyMedium)
            // Blank parts are dropped before joining with a middle dot, so a server "web1" with a
            // blank step shows just "web1" rather than a trailing separator.
            Text(listOf(s.name, task.step).filter { it.isNotBlank() }.joinToString(" \u00b7 "),
                color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}
