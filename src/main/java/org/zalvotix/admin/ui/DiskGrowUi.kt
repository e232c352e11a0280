/*
 * Shows the disk-grow flow for one server and drives it through the controller's diskGrow hub.
 * DiskGrowScreen finds the server and may ask the hub to refresh. It then hands a scrolling area
 * to DiskGrowBody, which picks one view from the hub's per-server maps in a fixed order. ReadyBody
 * draws a status by its state string and starts a run with the typed password. GrowRunBody lists a
 * run's steps through GrowRunStep and offers follow-up buttons once the run has finished. Server
 * state is shared only through the hub's runs, statuses, phases and notes maps, keyed by server
 * id.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DiskGrowCli
import org.zalvotix.admin.app.DiskGrowStatus
import org.zalvotix.admin.app.GrowPhase
import org.zalvotix.admin.app.GrowRun
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.app.GrowStep
import org.zalvotix.admin.app.GrowStepState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment

/**
 * Use the new disk space, for the server whose disk has grown. The server is
 * checked first; the page then shows whether the grown disk can be used, and
 * the button starts the grow and shows its steps as they run.
 */
@Composable
fun DiskGrowScreen(c: Controller, serverId: String) {
    // If the id is no longer in the controller's list, the screen switches to Home and draws
    // nothing.
    val server = c.servers.firstOrNull { it.id == serverId }
    if (server == null) {
        c.screen = Screen.Home
        return
    }
    val hub = c.diskGrow
    // Keyed on serverId, so this runs again only when the server changes. A refresh is skipped
    // only when a status already exists and a grow is running, so a live run keeps the status it
    // started from.
    LaunchedEffect(serverId) {
        if (hub.statuses[serverId] == null || !hub.growing(serverId)) hub.refresh(server)
    }
    Column(Modifier.fillMaxSize()) {
        Page {
            // On back, the run entry is dropped unless a grow is still going. A running grow stays
            // in the map so it can be rejoined; a finished one does not reappear on the next
            // visit.
            Header("Use the new disk space", server.name, onBack = {
                if (!hub.growing(serverId)) hub.runs.remove(serverId)
                c.goBack()
            }, icon = LpIcons.drive)
            // weight(1f) gives the body the height left under the header, and the body scrolls
            // inside that space.
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) { DiskGrowBody(c, server) }
        }
    }
}

@Composable
fun ColumnScope.DiskGrowBody(c: Controller, server: Server) {
    val hub = c.diskGrow
    val run = hub.runs[server.id]
    val st = hub.statuses[server.id]
    val phase = hub.phases[server.id]
    // Order matters here. A run, even a finished one, wins over a status so its result stays
    // visible until cleared. A status wins over the phase. With no entry at all, the loading state
    // is shown.
    when {
        run != null -> GrowRunBody(c, server, run)
        st != null -> ReadyBody(c, server, st)
        phase == GrowPhase.OLD -> {
            PageState(
                LpIcons.update, "Update ZalvoTix on this server to use this",
                "This version of ZalvoTix can't use new disk space yet. Updating keeps all your apps and data as they are.",
                Lp.amber,
            )
            // The update itself is handed to the controller's updateAll, which is shown for this
            // server.
            PillButton("Update ZalvoTix", LpIcons.update, { c.updateAll.showFor(server) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
        }
        phase == GrowPhase.FAILED -> {
            NoteLine("${server.name} didn't answer. Check that it is on, then try again.", Lp.amber, LpIcons.warn)
            PillButton("Try again", LpIcons.refresh, { hub.refresh(server) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
        else -> PageState(null, "Looking at the disk…", "Nothing is changed.", Lp.cyan)
    }
}

@Composable
private fun ColumnScope.ReadyBody(c: Controller, server: Server, st: DiskGrowStatus) {
    val hub = c.diskGrow
    // Keyed on server.id, so switching servers starts the field empty. Plain remember keeps the
    // value only while this composable stays in composition.
    var password by remember(server.id) { mutableStateOf("") }
    // Who looks after this is chosen on the status card's chip.
    val who = WhoSpec(st.stepMode, { m -> hub.setMode(server, m) }, true)
    // "grow" means there is unused space to take and "refused" means the server declined. Any
    // other value falls to the last branch, which shows either the last grow or that there is
    // nothing unused.
    when (st.state) {
        "grow" -> {
            StatusCard(
                tone = Tone.FINISH,
                title = DiskGrowCli.size(st.unusedBytes) + " of new disk space",
                line = "${st.mount} can use it now · no restart",
                infoTitle = "New disk space",
                info = "The chip says who looks after this: Automatic keeps it right by itself, Check only just tells you when something is off, and I'll do it myself leaves it entirely to you. Using new disk space is always checked first: a recent backup has to exist, and each step only ever adds room.",
                who = who,
            )
            LpCard {
                CardTitle(LpIcons.drive, "What happens", "${st.steps.size} steps, one after the other") { }
                Spacer(Modifier.height(Dim.headerGap))
                // Each step is a pair, and only its second part, the text, is shown. The first row
                // is marked through i == 0.
                st.steps.forEachIndexed { i, (_, s) ->
                    SRow(LpIcons.arrowRight, s, null, i == 0, Lp.cyan)
                }
            }
            LpCard {
                // The backup age is worded from backupAgeDays: 0 or less gives "from today", 1
                // gives "1 day old", and 3 gives "3 days old".
                CardTitle(
                    LpIcons.shield, "Backup first",
                    if (st.backupRecent) "The newest backup is ${when {
                        st.backupAgeDays <= 0 -> "from today"
                        else -> "${st.backupAgeDays} day${if (st.backupAgeDays == 1) "" else "s"} old"
                    }}" else "No recent backup",
                )
                if (!st.backupRecent) {
                    Spacer(Modifier.height(Dim.headerGap))
                    // Uses the status's own blocker text when it has one, otherwise a general
                    // hint.
                    NoteLine(st.blocker.ifBlank { "Back up first, then use the new space." }, Lp.amber, LpIcons.warn)
                }
            }
            // The disk password is not asked once a copy is saved.
            val saved = st.needsPassword && hub.saved(server)
            if (st.needsPassword && !saved) {
                LpCard { LpField(
                    "The disk password for ${server.name}",
                    password, { password = it },
                    hint = "Used only to add a second way to open the disk. The one that is kept now still opens it.",
                    secret = true,
                ) }
            } else if (st.needsPassword) {
                NoteLine("The disk password kept in LibreVault is used.", Lp.green, LpIcons.check)
            }
            hub.notes[server.id]?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
            // blocked returns null when a start is allowed. Any other text disables the button and
            // is shown under it, except "Working…", which only disables it.
            val hint = hub.blocked(server, password)
            // The typed password is copied and the field is cleared before start is called, so the
            // field is empty once the run begins.
            PillButton(
                text = "Use the new disk space",
                icon = LpIcons.drive,
                onClick = {
                    val p = password
                    password = ""
                    hub.start(server, p)
                },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.POSITIVE,
                enabled = hint == null,
            )
            if (hint != null && hint != "Working…") {
                Text(hint, color = Lp.muted, fontSize = 13.sp)
            }
        }
        "refused" -> {
            StatusCard(
                tone = Tone.WARN,
                title = "New disk space can't be used yet",
                line = st.mount.ifBlank { null },
                infoTitle = "New disk space",
                info = "The chip says who looks after this: Automatic keeps it right by itself, Check only just tells you when something is off, and I'll do it myself leaves it entirely to you. Using new disk space is always checked first: a recent backup has to exist, and each step only ever adds room.",
                who = who,
            )
            // Falls back to a general line when the server gave no reason.
            NoteLine(st.why.ifBlank { "The server wouldn't touch the disk." }, Lp.amber, LpIcons.warn)
            PillButton("Check again", LpIcons.refresh, { hub.refresh(server) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
        else -> {
            // The last result counts only if it actually grew the disk. Otherwise the card reads
            // "No unused disk space".
            val grown = st.last?.takeIf { it.grown }
            // The line adds the day only when at is above 0. For example, at = 0 shows the words
            // alone.
            StatusCard(
                tone = Tone.GOOD,
                title = if (grown != null) "Disk grown" else "No unused disk space",
                line = if (grown == null) "Everything the host gave this server is in use."
                    else grown.words + if (grown.at > 0) " · ${DiskGrowCli.day(grown.at)}" else "",
                infoTitle = "New disk space",
                info = "The chip says who looks after this: Automatic keeps it right by itself, Check only just tells you when something is off, and I'll do it myself leaves it entirely to you. Using new disk space is always checked first: a recent backup has to exist, and each step only ever adds room.",
                who = who,
            )
            PillButton("Check again", LpIcons.refresh, { hub.refresh(server) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
    }
}

@Composable
private fun ColumnScope.GrowRunBody(c: Controller, server: Server, run: GrowRun) {
    val hub = c.diskGrow
    // Each step of the run, then the closing word once it has finished.
    LpCard {
        // The title is "Done" or "Stopped" after the run, depending on failure, and the progress
        // text while it runs. The subtitle shows only while running.
        CardTitle(
            LpIcons.drive,
            if (run.finished) { if (run.failure == null) "Done" else "Stopped" }
            else "Using the new disk space…",
            if (run.finished) null else "You can leave this page",
        )
        // first = i == 0 lets EntryBox treat the top step differently from the rest.
        run.steps.forEachIndexed { i, st ->
            EntryBox(first = i == 0) { GrowRunStep(st, i) }
        }
    }
    if (run.finished) {
        // A run counts as ok only when it finished with no failure text. That also chooses green
        // or amber for the closing box.
        val ok = run.failure == null
        val tone = if (ok) Lp.green else Lp.amber
        Column(
            Modifier.fillMaxWidth().iconBoxFill(tone, RoundedCornerShape(22.dp))
                .padding(16.dp),
        ) {
            // Shows the result's words only when the result state is "grown". A successful run
            // that grew nothing reads "Nothing more to use".
            Text(
                if (ok) run.result?.takeIf { it.state == "grown" }?.words ?: "Nothing more to use"
                else "The new disk space isn't in use yet",
                // Marked as a heading for screen readers.
                Modifier.semantics { heading() },
                color = Lp.strong,
                fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(2.dp))
            // orEmpty only satisfies the nullable type; this branch is reached only when failure
            // is set.
            Text(
                if (ok) "Ready to use. Nothing was restarted and the apps kept running."
                else run.failure.orEmpty(),
                color = chipInk(tone, Look.palette), fontSize = 13.sp,
            )
        }
        // A stopped run can be tried again or left.
        if (ok) PillButton("Done", LpIcons.check, {
            // The run is removed before leaving, so the next visit shows a status instead of this
            // finished run.
            hub.runs.remove(server.id); c.goBack()
        }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
        else ButtonRow(listOf(
            Btn("Try again", LpIcons.refresh, PillStyle.PRIMARY) {
                // Removing the run lets DiskGrowBody fall back to the status view, and the refresh
                // fetches a new status for it.
                hub.runs.remove(server.id); hub.refresh(server)
            },
            Btn("Done", LpIcons.check, PillStyle.POSITIVE) {
                hub.runs.remove(server.id); c.goBack()
            },
        ))
    }
}

/** One step of a run: its state as an icon, then its label. */
@Composable
private fun GrowRunStep(st: GrowStep, i: Int) {
    // The when covers all four states. WORKING and WAIT share the clock icon and differ only by
    // tint.
    val (icon, tint) = when (st.state) {
        GrowStepState.DONE -> LpIcons.checkCircle to Lp.green
        GrowStepState.FAILED -> LpIcons.warn to Lp.red
        GrowStepState.WORKING -> LpIcons.clock to Lp.cyan
        GrowStepState.WAIT -> LpIcons.clock to Lp.faint
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint)
        Spacer(Modifier.width(10.dp))
        // Steps are numbered from 1. Waiting steps use muted text so the ones already reached
        // stand out.
        Text("${i + 1}. ${st.label}", color = if (st.state == GrowStepState.WAIT) Lp.muted else Lp.strong, fontSize = 14.sp)
    }
}
