/*
 * Draws three admin views in Compose: the progress of a vault copy run, the removal of a server
 * with choices for when it does not answer, and standby cards for a server and for a backup
 * server. The two screens read state from hubs on the Controller (c.vaultCopy and c.removal) and
 * turn it into a status message, a numbered list of steps and action buttons. Both screens call
 * the hub's leave() from their back and Done buttons, and again when they leave composition. The
 * standby cards give each copy a green, amber or red mark from its state, lateness and leftover
 * status. The backup card removes leftovers in a coroutine, keeping its busy flag and any reported
 * problems in remembered state.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.RemoveStep
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.CopyOutcome
import org.zalvotix.admin.app.RemoveOutcome
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.StandbyInfo
import org.zalvotix.admin.app.VaultCopyRun
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt

// ============================================================================
// VAULT COPY
// ============================================================================

@Composable
fun VaultCopyScreen(c: Controller, serverId: String) {
    // When no server has this id, the screen switches to Home during composition and draws
    // nothing.
    val server = c.servers.firstOrNull { it.id == serverId }
    if (server == null) {
        c.screen = Screen.Home
        return
    }
    // The hub is read once, so the dispose callback and the back handler both call leave() on the
    // same object.
    val hub = c.vaultCopy
    // The hub is left whenever this screen goes away.
    DisposableEffect(serverId) { onDispose { hub.leave() } }

    Column(Modifier.fillMaxSize()) {
        Page {
            // The back handler calls leave() itself, and the dispose effect calls it again as the
            // screen goes away.
            Header(
                title = "Vault copy",
                subtitle = server.name,
                onBack = {
                    hub.leave()
                    c.goBack()
                },
                accent = LpIcons.LibreVault,
            )
            // weight(1f) gives this scrolling column all the height left under the header.
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(
                        horizontal = Spacing.pagePadding,
                        vertical = 12.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                // Only a run for this server is shown here.
                val run = hub.run
                // A run for another server is passed on as null, so this screen shows the idle
                // state instead of another server's progress.
                VaultCopyBody(c, if (run != null && run.serverId == serverId) run else null)
            }
        }
    }
}

/**
 * Shows a status message chosen by the run's outcome, the card of steps, and a Done button once
 * the run has finished. A null run shows only the idle message and its Done button, then returns
 * early.
 */
@Composable
fun ColumnScope.VaultCopyBody(c: Controller, run: VaultCopyRun?) {
    // With no run there are no steps to list, so the body stops after the idle state and its Done
    // button.
    if (run == null) {
        PageState(
            null,
            title = "Nothing is happening",
            message = "Open LibreVault and choose Keep a copy to start.",
            accent = Lp.Cyan,
        )
        PillButton("Done", icon = LpIcons.Check, onClick = {
            c.vaultCopy.leave()
            c.goBack()
        }, modifier = Modifier.fillMaxWidth(), tone = PillStyle.POSITIVE)
        return
    }
    // turningOn picks the wording for the in-progress titles, the DONE title and the meta line of
    // the steps card.
    val turningOn = run.turningOn
    val outcome = run.outcome

    // The branches are checked in order: a waiting note is only considered while the outcome is
    // NONE, so it has to come before the plain NONE branch.
    when {
        // A NONE outcome with a waiting note means the copy has not started yet, because setup is
        // still running on the server.
        outcome == CopyOutcome.NONE && run.waitingNote != null ->
            PageState(
                null,
                title = "Waiting for setup to finish",
                message = "The copy starts by itself as soon as ${run.serverName} is set up.",
                accent = Lp.Cyan,
            )
        // NONE with no waiting note is the run in progress, worded for turning the copy on or off.
        outcome == CopyOutcome.NONE ->
            PageState(
                null,
                title = if (turningOn) "Setting up the copy…" else "Turning the copy off…",
                message = if (turningOn)
                    "A read-only copy of your passwords is being kept on ${run.backupName}, so you can still reach them if ${run.serverName} is switched off. If anything fails, everything goes back."
                else
                    "The copy on ${run.backupName} is being deleted.",
                accent = Lp.Cyan,
            )
        // For DONE the title follows turningOn, while the text comes from run.message.
        outcome == CopyOutcome.DONE ->
            PageState(
                null,
                title = if (turningOn) "The copy is on" else "The copy is off",
                message = run.message,
                accent = Lp.Green,
            )
        // DONE_LEFTOVER always reads as "off", whatever turningOn is.
        outcome == CopyOutcome.DONE_LEFTOVER ->
            PageState(
                null,
                title = "The copy is off, one thing left",
                message = run.message,
                accent = Lp.Amber,
            )
        // ROLLED_BACK and STOPPED are both amber; the titles tell the maintainer whether the copy
        // ended up unchanged or still on.
        outcome == CopyOutcome.ROLLED_BACK ->
            PageState(
                null,
                title = "Stopped · nothing was changed",
                message = run.message,
                accent = Lp.Amber,
            )
        outcome == CopyOutcome.STOPPED ->
            PageState(
                null,
                title = "Stopped · the copy is still on",
                message = run.message,
                accent = Lp.Amber,
            )
        else -> // CopyOutcome.ROLLBACK_FAILED
            PageState(
                null,
                title = "Stopped · needs a look",
                message = run.message,
                accent = Lp.Red,
            )
    }

    // The meta line says "In this order" when turning on and "Two steps" when turning off,
    // whatever the actual size of run.steps.
    LpCard {
        CardTitle(
            icon = LpIcons.LibreVault,
            title = "Steps",
            meta = if (turningOn) "In this order" else "Two steps",
        )
        Spacer(Modifier.height(Dim.headerGap))
        // The index marks the first entry for EntryBox and gives the number shown on steps that
        // are still waiting.
        run.steps.forEachIndexed { i, step ->
            EntryBox(first = i == 0) {
                VaultCopyStepEntry(step = step, index = i)
            }
        }
    }

    // The Done button only appears once run.finished is true; until then the header's back button
    // is the only way out.
    if (run.finished) {
        PillButton("Done", icon = LpIcons.Check, onClick = {
            c.vaultCopy.leave()
            c.goBack()
        }, modifier = Modifier.fillMaxWidth(), tone = PillStyle.POSITIVE)
    }
}

/** One step of a vault copy run: its mark, then what it does. */
@Composable
private fun VaultCopyStepEntry(step: VaultCopyRun.Step, index: Int) {
    // Every mark is 22dp wide, and a waiting step's number is held to the same width, so the
    // labels line up. Index 0 shows "1", index 1 shows "2".
    Row(verticalAlignment = Alignment.CenterVertically) {
        when (step.state) {
            VaultCopyRun.State.DONE -> Icon(LpIcons.checkCircle, "Done", Modifier.size(22.dp), tint = Lp.green)
            VaultCopyRun.State.FAILED -> Icon(LpIcons.warn, "Failed", Modifier.size(22.dp), tint = Lp.red)
            VaultCopyRun.State.NOW -> LoadingDot(size = 22.dp)
            VaultCopyRun.State.WAITING -> Text("${index + 1}", Modifier.width(22.dp), color = Lp.faint, style = MaterialTheme.typography.bodyLarge)
        }
        Spacer(Modifier.width(12.dp))
        // Waiting steps get a muted label, and every other state uses the normal ink colour.
        Text(step.label, color = if (step.state == VaultCopyRun.State.WAITING) Lp.muted else Lp.ink, style = MaterialTheme.typography.bodyLarge)
    }
}

// ────────────────────────────────────────────────────────────────────────────
// REMOVE A SERVER
// ────────────────────────────────────────────────────────────────────────────

@Composable
fun RemoveServerScreen(c: Controller) {
    // The hub is read once so the dispose callback calls leave() on the same object that was
    // shown.
    val hub = c.removal
    // The hub is left whenever this screen goes away.
    DisposableEffect(Unit) { onDispose { hub.leave() } }

    Column(Modifier.fillMaxSize()) {
        Page {
            // The subtitle comes straight from hub.serverName, because this screen looks up no
            // server.
            Header(
                title = "Remove server",
                subtitle = hub.serverName,
                onBack = {
                    hub.leave()
                    c.goBack()
                },
                accent = LpIcons.Trash,
            )
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(
                        horizontal = Spacing.pagePadding,
                        vertical = 12.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                RemoveServerBody(c)
            }
        }
    }
}

/**
 * The state of a server removal, its steps, and the choices that fit the outcome: when the server did not answer,
 * Try again, Remove from this device anyway, or Keep it; once done, Done.
 */
@Composable
fun ColumnScope.RemoveServerBody(c: Controller) {
    // The name is read once and used in the titles and in the Keep button.
    val hub = c.removal
    val name = hub.serverName

    // Each outcome gets its own title and colour, and for every outcome except WORKING the text
    // comes from hub.message.
    when (hub.outcome) {
        RemoveOutcome.WORKING -> PageState(
            null,
            title = "Removing $name…",
            message = "This computer is signed out of it first, then it is forgotten here.",
            accent = Lp.Cyan,
        )
        RemoveOutcome.ASK -> PageState(
            null,
            title = "$name did not answer",
            message = hub.message,
            accent = Lp.Amber,
        )
        RemoveOutcome.DONE -> PageState(
            null,
            title = "$name was removed",
            message = hub.message,
            accent = Lp.Green,
        )
        RemoveOutcome.DONE_LEFT -> PageState(
            null,
            title = "Removed here, one thing left",
            message = hub.message,
            accent = Lp.Amber,
        )
    }

    // Unlike the vault copy card, the meta line here is always "In this order".
    LpCard {
        CardTitle(icon = LpIcons.List, title = "Steps", meta = "In this order")
        Spacer(Modifier.height(Dim.headerGap))
        hub.steps.forEachIndexed { i, step ->
            EntryBox(first = i == 0) {
                RemoveStepEntry(step = step, index = i)
            }
        }
    }

    // ASK offers three choices, DONE and DONE_LEFT offer Done, and WORKING shows no button, so
    // while work runs only the header's back button leaves.
    when (hub.outcome) {
        RemoveOutcome.ASK -> {
            // This body only reads hub.outcome and hub.steps, so whatever retry, removeAnyway and
            // cancel lead to is whatever the hub sets there.
            PillButton("Try again", icon = LpIcons.Refresh, onClick = { hub.retry() }, modifier = Modifier.fillMaxWidth(), tone = PillStyle.PRIMARY)
            PillButton(
                "Remove from this device anyway",
                icon = LpIcons.Trash,
                onClick = { hub.removeAnyway() },
                modifier = Modifier.fillMaxWidth(),
                tone = PillStyle.DANGER,
            )
            // Keep uses the PRIMARY tone, like Try again, and leaves the danger colour to the
            // forced removal.
            PillButton(
                "Keep $name",
                icon = LpIcons.X,
                onClick = { hub.cancel() },
                modifier = Modifier.fillMaxWidth(),
                tone = PillStyle.PRIMARY,
            )
        }
        RemoveOutcome.DONE, RemoveOutcome.DONE_LEFT -> {
            // Done leaves the hub before going back, and the dispose effect calls leave() again as
            // the screen goes away.
            PillButton("Done", icon = LpIcons.Check, onClick = {
                hub.leave()
                c.goBack()
            }, modifier = Modifier.fillMaxWidth(), tone = PillStyle.POSITIVE)
        }
        else -> {}
    }
}

/** One step of a server removal: its mark, what it does, and its note when it has one. */
@Composable
private fun RemoveStepEntry(step: RemoveStep, index: Int) {
    // SKIPPED shares the warning icon with FAILED but is tinted amber and labelled "Left for
    // later".
    Row(verticalAlignment = Alignment.CenterVertically) {
        when (step.state) {
            RemoveStep.State.DONE -> Icon(LpIcons.checkCircle, "Done", Modifier.size(22.dp), tint = Lp.green)
            RemoveStep.State.FAILED -> Icon(LpIcons.warn, "Failed", Modifier.size(22.dp), tint = Lp.red)
            RemoveStep.State.SKIPPED -> Icon(LpIcons.warn, "Left for later", Modifier.size(22.dp), tint = Lp.amber)
            RemoveStep.State.WORKING -> LoadingDot(size = 22.dp)
            RemoveStep.State.WAITING -> Text("${index + 1}", Modifier.width(22.dp), color = Lp.faint, style = MaterialTheme.typography.bodyLarge)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) keeps the label and note inside the room left after the mark, so long text
        // wraps there.
        Column(Modifier.weight(1f)) {
            Text(step.label, color = if (step.state == RemoveStep.State.WAITING) Lp.muted else Lp.ink, style = MaterialTheme.typography.bodyLarge)
            // A blank note adds no second line.
            if (step.note.isNotBlank()) Text(step.note, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// ────────────────────────────────────────────────────────────────────────────
// VAULT STANDBYS
// ────────────────────────────────────────────────────────────────────────────

/** The one sentence the card header closes on: how many copies, and the most important thing about them. */
fun standbySummary(list: List<StandbyInfo>): String {
    // An empty list gives "None yet". Otherwise the first non-green entry in list order decides:
    // RED reads "not working" and any other non-green mark reads "behind". For example [GREEN,
    // AMBER host "a" app "b", RED] gives "a (b) is behind". When every entry is green, one gives
    // "1 standby, up to date" and three give "3 standbys, all up to date".
    if (list.isEmpty()) return "None yet"
    val problem = list.firstOrNull { it.mark != StandbyInfo.Mark.GREEN }
    if (problem != null) {
        val what = if (problem.mark == StandbyInfo.Mark.RED) "not working" else "behind"
        return "${problem.hostName} (${problem.appLabel}) is $what"
    }
    return if (list.size == 1) "1 standby, up to date" else "${list.size} standbys, all up to date"
}

/** The head of a standby entry: the machine's name, then its address. */
@Composable
private fun EntryBoxHeader(title: String, subtitle: String) {
    // Both lines are cut to one line with an ellipsis, and a blank subtitle is left out.
    Text(title, color = Lp.strong, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    if (subtitle.isNotBlank()) Text(subtitle, color = Lp.faint, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** A coloured status dot. */
@Composable
private fun Dot(tint: Color) {
    Box(Modifier.size(10.dp).background(tint, CircleShape))
}

/** One copy's state in a word or two; an ok copy that is late reads Late. */
private fun vcCopyStateWord(state: String, late: Boolean): String = when (state) {
    "stale" -> "Old"
    "failing" -> "Cannot reach the server"
    "older-refused" -> "Holds newer data than the server"
    "version-skew" -> "Vault engine older than the server's"
    else -> if (late) "Late" else "Up to date"
}

/** The dot's colour for a mark. */
private fun standbyTint(mark: StandbyInfo.Mark): Color = when (mark) {
    StandbyInfo.Mark.GREEN -> Lp.Green
    StandbyInfo.Mark.AMBER -> Lp.Amber
    StandbyInfo.Mark.RED -> Lp.Red
}

/**
 * The word put before the meta line of each standby in StandbysCard: GREEN reads "Up to date",
 * AMBER "Behind" and RED "Needs a look".
 */
private fun standbyWord(mark: StandbyInfo.Mark): String = when (mark) {
    StandbyInfo.Mark.GREEN -> "Up to date"
    StandbyInfo.Mark.AMBER -> "Behind"
    StandbyInfo.Mark.RED -> "Needs a look"
}

/**
 * Lists the standbys that c.vaultCopy.standbysOf gives for server s. Each entry shows the host,
 * the row's address, a dot with its word and meta line, an error count when there is one, and a
 * fixed explanation. The header button sets vaultCopySheet to s.id on LocalController.current, or
 * on c when that is null.
 */
@Composable
fun StandbysCard(c: Controller, s: Server) {
    // Nothing is shown on a server without standbys.
    val standbys = c.vaultCopy.standbysOf(s)
    if (standbys.isEmpty()) return
    // now is read once per composition, so every "checked" age on this card is measured from the
    // same moment.
    val now = c.p.now()
    LpCard {
        CardTitle(
            icon = LpIcons.LibreVault,
            title = "Vault standbys",
            meta = standbySummary(standbys),
            action = {
                val controller = LocalController.current ?: c
                PillButton(
                    label = "Manage LibreVaults",
                    icon = LpIcons.LibreVault,
                    onClick = { controller.vaultCopySheet = s.id },
                )
            },
        )
        standbys.forEachIndexed { i, standby ->
            EntryBox(first = i == 0) {
                Column(Modifier.fillMaxWidth()) {
                    EntryBoxHeader(
                        title = standby.hostName,
                        subtitle = standby.row?.address.orEmpty(),
                    )
                    // The parts are joined with " · ", for example "<app label> · checked <age>".
                    // If Fmt.ago gives null, the "checked" part is dropped as well.
                    val meta = buildList {
                        add(standby.appLabel)
                        // With no fetch time, the meta line is just the app label, with no
                        // "checked" part.
                        standby.row?.fetchedMs?.let { Fmt.ago(it, now) }?.let { add("checked $it") }
                    }.joinToString(" · ")
                    Row(
                        Modifier.fillMaxWidth(),
                        Arrangement.spacedBy(10.dp),
                        Alignment.CenterVertically,
                    ) {
                        Dot(standbyTint(standby.mark))
                        // The full line is the mark's word and then the meta line, for example
                        // "Behind · <app label> · checked <age>", cut to one line.
                        Text(
                            text = "${standbyWord(standby.mark)} · $meta",
                            modifier = Modifier.weight(1f),
                            color = Lp.Muted,
                            fontSize = FontSize.Meta,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // A missing row counts as zero errors. The plural follows the count: 1 gives
                    // "1 thing" and 2 gives "2 things".
                    if ((standby.row?.errors ?: 0) > 0) {
                        Text(
                            text = "It has been complaining about ${standby.row?.errors} thing${if (standby.row?.errors == 1) "" else "s"}.",
                            color = Lp.Red,
                            fontSize = FontSize.Meta,
                        )
                    }
                    // Every standby entry shows this same text.
                    Text(
                        "Keeps a read-only copy of your passwords, so you can still reach them if this one goes down. Copying them is one-way, so it can never change them.",
                        color = Lp.Faint,
                        fontSize = FontSize.Meta,
                    )
                }
            }
        }
    }
}

// ────────────────────────────────────────────────────────────────────────────
// BACKUP STANDBYS
// ────────────────────────────────────────────────────────────────────────────

@Composable
fun BackupStandbysCard(c: Controller, bs: Server) {
    // Only active rows on backup server bs are listed, and with none the card draws nothing.
    val rows = c.vaultCopy.rows[bs.id]
        .orEmpty()
        .filter { it.active }
    if (rows.isEmpty()) return
    val now = c.p.now()
    // Copies the server no longer has a record of; they can be removed from here.
    val leftovers = c.vaultCopy.leftovers(bs)
    // The scope belongs to this card's composition, so leaving it cancels a running removal; the
    // finally block still runs then and clears removing.
    val scope = rememberCoroutineScope()
    // removing drives the button's label and busy state. badly holds the last problems reported,
    // joined with spaces, and an empty string hides the note.
    val removing = remember { mutableStateOf(false) }
    val badly = remember { mutableStateOf("") }
    LpCard {
        CardTitle(
            icon = LpIcons.LibreVault,
            title = "LibreVault standbys",
            meta = if (rows.size == 1) "1 copy kept here" else "${rows.size} copies kept here",
            action = {
                val controller = LocalController.current ?: c
                PillButton(
                    label = "Keep it off this device",
                    icon = LpIcons.LibreVault,
                    onClick = { controller.vaultCopySheet = bs.id },
                )
            },
        )
        // A row counts as faulted when some leftover pair carries a row with the same id as its
        // second element.
        rows.forEachIndexed { i, row ->
            val faulted = leftovers.any { (_, r) -> r.id == row.id }
            // Faulted wins over everything and gives AMBER, even for a failing row. Next, failing,
            // older-refused or version-skew give RED. Then a late or stale row gives AMBER, and
            // anything else is GREEN.
            val mark = if (faulted) StandbyInfo.Mark.AMBER else when {
                row.state == "failing" ||
                    row.state == "older-refused" ||
                    row.state == "version-skew" -> StandbyInfo.Mark.RED
                row.late || row.state == "stale" -> StandbyInfo.Mark.AMBER
                else -> StandbyInfo.Mark.GREEN
            }
            EntryBox(first = i == 0) {
                Column(Modifier.fillMaxWidth()) {
                    EntryBoxHeader(
                        title = row.serverName,
                        subtitle = row.address,
                    )
                    val meta = buildList {
                        // The meta line starts with the state word: "stale" reads "Old", and any
                        // state outside vcCopyStateWord's list reads "Late" or "Up to date" by
                        // row.late.
                        add(vcCopyStateWord(row.state, row.late))
                        // A row never fetched leaves out the "checked" part.
                        row.fetchedMs?.let { Fmt.ago(it, now) }?.let { add("checked $it") }
                    }.joinToString(" · ")
                    Row(
                        Modifier.fillMaxWidth(),
                        Arrangement.spacedBy(10.dp),
                        Alignment.CenterVertically,
                    ) {
                        // The same mark-to-colour mapping as standbyTint, written inline.
                        Dot(if (mark == StandbyInfo.Mark.RED) Lp.Red else if (mark == StandbyInfo.Mark.AMBER) Lp.Amber else Lp.Green)
                        // No maxLines here, unlike StandbysCard, so a long meta line wraps.
                        Text(
                            text = meta,
                            modifier = Modifier.weight(1f),
                            color = Lp.Muted,
                            fontSize = FontSize.Meta,
                        )
                    }
                    // The error count is amber on this card but red on StandbysCard.
                    if (row.errors > 0) {
                        Text(
                            text = "It has been complaining about ${row.errors} thing${if (row.errors == 1) "" else "s"}.",
                            color = Lp.Amber,
                            fontSize = FontSize.Meta,
                        )
                    }
                    Text(
                        when {
                            // Faulted rows explain the leftover in place of the usual one-way
                            // mirror text.
                            faulted -> "Turned off, but the server has no record of it. Removing stops it keeping a copy."
                            else ->
                                "Sends a changed vault here within a few minutes, one-way: it becomes a read-only mirror, so it can never change your passwords."
                        },
                        color = Lp.Faint,
                        fontSize = FontSize.Meta,
                    )
                }
            }
        }
        // The note sits under the list and stays until a later removal replaces badly.
        if (badly.value.isNotBlank()) NoteLine(
            text = badly.value,
            color = Lp.Amber,
            icon = LpIcons.Warn,
        )
        // The button only shows when there are leftovers. Its label counts them: one reads "Remove
        // the old copy", three read "Remove 3 old copies".
        if (leftovers.isNotEmpty()) {
            Spacer(Modifier.height(Dim.headerGap))
            PillButton(
                label = when {
                    removing.value -> "Removing…"
                    leftovers.size == 1 -> "Remove the old copy"
                    else -> "Remove ${leftovers.size} old copies"
                },
                icon = LpIcons.Trash,
                modifier = Modifier.fillMaxWidth(),
                tone = PillStyle.DANGER,
                busy = removing.value,
                onClick = {
                    removing.value = true
                    // Asks for the old copies to be removed; a refusal is shown as a note under the list.
                    scope.launch {
                        try {
                            // What could not be done is shown as a note under the list.
                            val problems = c.vaultCopy.removeLeftovers(bs)
                            badly.value = problems.joinToString(" ")
                        } finally {
                            // Runs on success, on an exception and on cancellation, so the button
                            // never stays stuck on "Removing…".
                            removing.value = false
                        }
                    }
                },
            )
        }
    }
}
