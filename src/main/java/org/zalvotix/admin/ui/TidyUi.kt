/*
 * Draws the tidy-backups page of one server and the card that opens it, using only state held in
 * the controller's tidy hub. TidyScreen finds the server and asks the hub to open a view if none
 * exists yet. TidyBody then shows one of these, depending on hub.runs and the view's phase: a tidy
 * run, placeholder checks, an update prompt, a retry note, or the answer, checks, keep and match
 * cards. Choosing a keep rule, pressing Tidy, confirming and toggling matching all go back through
 * hub calls such as setKeep, apply and setMatch. The confirm sheet is driven by a per-server flag
 * in hub.confirm: the button sets it and cancel removes it. tidyTime turns backup times, given in
 * seconds, into local "Today", "Yesterday" or dated labels.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.TidyStepState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.TimeZone

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.TidyBsState
import org.zalvotix.admin.app.TidyCli
import org.zalvotix.admin.app.TidyHub
import org.zalvotix.admin.app.TidyPhase
import org.zalvotix.admin.app.TidyPlan
import org.zalvotix.admin.app.TidyRun
import org.zalvotix.admin.app.TidyView
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt

/** A backup time (seconds) as "Today", "Yesterday" or a date, followed by the local clock time. */
fun tidyTime(sec: Long, nowMs: Long, offsetMs: Long): String {
    // Converts seconds to milliseconds and shifts them by the zone offset, so the day maths below
    // works in local time. For example, sec 86_400 with offset 3_600_000 gives 90_000_000.
    val stamp = sec * 1000L + offsetMs
    // floorDiv rather than "/" keeps stamps before the epoch in the earlier day instead of
    // rounding them toward zero.
    val day = Math.floorDiv(stamp, 86_400_000L)
    // Today's day number is worked out from nowMs with the same offset, so the two day numbers can
    // be compared directly.
    val today = Math.floorDiv(nowMs + offsetMs, 86_400_000L)
    // floorMod keeps the remainder non-negative, so this is always the number of minutes since
    // local midnight. With 90_000_000 the remainder is 3_600_000, which is 60 minutes, formatted
    // below as "01:00".
    val mins = (Math.floorMod(stamp, 86_400_000L) / 60_000L)
    val time = "%02d:%02d".format(mins / 60, mins % 60)
    // Only the exact current day and the day before get words. Every other day, including future
    // ones, goes to moveDate, which is given the stamp with the offset already added.
    return when (day) {
        today -> "Today $time"
        today - 1 -> "Yesterday $time"
        else -> "${moveDate(stamp)} $time"
    }
}

/** The device's offset from UTC right now; 0 if it can't be read. */
private fun localZoneOffset(c: Controller): Long =
    runCatching { TimeZone.getDefault().getOffset(c.p.now()) }.getOrDefault(0).toLong()


// The tidy backups page for one server.

@Composable
fun TidyScreen(c: Controller, serverId: String) {
    val hub = c.tidy
    // When the id is no longer in c.servers, the page sends the user Home and returns before it
    // reads any view.
    val server = c.servers.firstOrNull { it.id == serverId } ?: run {
        c.screen = Screen.Home; return
    }
    // Stays null until hub.open has stored a view for this id, and the body is drawn in its
    // checking state until then.
    val v = hub.views[serverId]
    // Keyed on serverId, so this runs once per server shown. It checks hub.views again inside the
    // effect, so a view created since the first read is not opened a second time.
    LaunchedEffect(serverId) { if (hub.views[serverId] == null) hub.open(server) }
    Column(Modifier.fillMaxSize()) {
        Page {
            // The subtitle adds "· with <name>" only when the view has a paired bsServer. Back
            // drops the run record only when hub.tidying is false, so a run in progress is still
            // there when the user returns.
            Header(
                "Tidy backups",
                server.name + (v?.bsServer?.let { " · with ${it.name}" } ?: ""),
                { if (!hub.tidying(serverId)) hub.runs.remove(serverId); c.goBack() },
                LpIcons.drive,
            )
            // weight(1f) gives the scrolling column all the height left below the header.
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) { TidyBody(c, server, v) }
        }
    }
}

/**
 * This is a ColumnScope extension so that RunBody, which also needs ColumnScope, can be called
 * from it.
 */
@Composable
fun ColumnScope.TidyBody(c: Controller, s: Server, v: TidyView?) {
    val hub = c.tidy
    val run = hub.runs[s.id]
    // The first matching branch wins. Each branch after the null check can use v as non-null,
    // because the null case is taken by the CHECKING branch.
    when {
        // A run takes over the page unless this server needs an update.
        run != null && v?.phase != TidyPhase.OLD -> RunBody(c, s, v, run)
        // A missing view and the CHECKING phase both draw the headline and the check lines with
        // null, which shows their waiting texts.
        v == null || v.phase == TidyPhase.CHECKING -> {
            TidyAnswer(c, s, null)
            ChecksCard(c, s, null)
        }
        // The update applies to this server itself, so it hands this server to
        // c.updateAll.showFor.
        v.phase == TidyPhase.OLD -> UpdateCard(
            c, s, "Update ZalvoTix on this server to use this",
            "This version of ZalvoTix can't tidy backups yet",
            "Tidying backups needs a newer ZalvoTix on ${s.name}. Updating keeps " +
                "all your apps and data as they are.", "Update ZalvoTix",
        ) { c.updateAll.showFor(s) }

        // A blank message from the hub falls back to a fixed retry text.
        v.phase == TidyPhase.FAILED -> {
            NoteLine(
                v.message.ifBlank { "Couldn't check the backups. Try again." },
                Lp.amber, LpIcons.warn,
            )
            // Retry calls hub.check, so fresh results arrive in the same view rather than through
            // open.
            PillButton("Try again", LpIcons.refresh, { hub.check(s) },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }

        else -> {
            TidyAnswer(c, s, v)
            ChecksCard(c, s, v)
            val bsServer = v.bsServer
            // bsServer is copied into a local val so that the smart cast to non-null also holds
            // inside the click lambda below.
            if (v.bsState == TidyBsState.OLD && bsServer != null) {
                UpdateCard(
                    c, s, "Update ${bsServer.name} to use this",
                    "This version of the LibreBackup can't tidy yet",
                    "Tidying both needs a newer LibreBackup. ${bsServer.name} updates " +
                        "itself; updating keeps every backup it holds.",
                    "Update ${bsServer.name}",
                ) {
                    // Asks the update flow to show for the LibreBackup server. When
                    // c.updateAll.open stays false, it opens that server's overview section
                    // instead.
                    c.updateAll.showFor(bsServer)
                    if (!c.updateAll.open) c.openSection(bsServer, ServerSection.OVERVIEW)
                }
            } else {
                KeepCard(c, s, v)
            }
            // The match card appears only once the paired copy has been checked, which is state
            // DONE.
            if (v.bsState == TidyBsState.DONE && v.bsServer != null) MatchCard(c, s, v)
        }
    }
}

// The headline: still checking, blocked, or safe to tidy.
@Composable
private fun TidyAnswer(c: Controller, server: Server, v: TidyView?) {
    // Builds the headline: a title, a subtitle and a tone, all taken from the same view.
    val hub = c.tidy
    val now = c.p.now()
    val bs = v?.bsServer?.name
    // Counts as still checking when there is no view, no core result, a bs check WORKING, or a
    // paired bs WAITING with both messages blank. For example, with a core result, WAITING, and a
    // non-blank message, this is false and the headline moves on to safe or not.
    val checking = v == null || v.core == null ||
        (v.bsState == TidyBsState.WORKING) ||
        (v.bsState == TidyBsState.WAITING && v.bsServer != null &&
            v.message.isBlank() && v.bsMessage.isBlank())
    val old = v?.bsState == TidyBsState.OLD
    // The blocked reason is asked for only when a view exists, and it is used as the subtitle when
    // the tidy is not allowed.
    val blocked = if (v != null) hub.blocked(server.id) else null
    // Muted while checking or when an update is needed, green when v.safe is true, amber
    // otherwise.
    val tone = when {
        checking || old -> Lp.muted
        v != null && v.safe -> Lp.green
        else -> Lp.amber
    }
    // newestTime is in seconds and now is in milliseconds. A backup 10 hours old gives 36_000_000,
    // which is under 86_400_000, so the title says "a fresh backup". A null time counts as not
    // fresh.
    val fresh = v?.core?.newestTime?.let { now - it * 1000 < 24 * 3_600_000L } == true
    PageState(
        null,
        when {
            checking -> "Checking your backups…"
            old -> "Can't tidy both yet"
            // The !! here is reached only when checking is false, and that already needs a
            // non-null v. The title starts with "Both have" when paired, otherwise with the
            // server's name.
            v!!.safe -> "${bs?.let { "Both have " } ?: "${server.name} has "}" +
                (if (fresh) "a fresh backup" else "a recent backup")
            else -> "Not safe to tidy yet"
        },
        when {
            // While checking, the subtitle shows which side is being looked at: this server until
            // the core result exists, then the paired server.
            checking -> if (v?.core == null) "Looking at the newest backup here"
                else "Now the same backup on $bs"
            old -> "$bs needs an update first"
            // Fmt.ago is given the view's checkedAt and the same now that is used for freshness.
            v!!.safe -> "Checked ${Fmt.ago(v.checkedAt, now)} · safe to tidy"
            else -> blocked ?: "Something didn't check out"
        },
        tone,
    )
}

/**
 * A row of the checks card. step is the number shown in its mark, and waiting makes that mark
 * busy.
 */
private data class CheckLine(
    val tone: MoveTone, val title: String, val detail: String,
    val step: Int, val waiting: Boolean = false,
)

/** What the checks have seen, line by line. */
private fun checkLines(c: Controller, s: Server, v: TidyView?): List<CheckLine> {
    /**
     * Returns the core line, then a paired-copy line only when there is a bsServer, then the
     * restore line. So the list holds two or three entries.
     */
    val now = c.p.now()
    /**
     * Read once and passed to every tidyTime call in this list.
     */
    val offset = localZoneOffset(c)
    val core = v?.core
    val bs = v?.bsServer?.name
    return buildList {
        // The order of these branches decides which fault is shown when several apply: no result,
        // pass, no backup, unreadable, and then failed restore.
        add(
            when {
                core == null -> CheckLine(
                    MoveTone.GREY, "Newest backup here", "Looking…", 1, waiting = true,
                )

                // For a pass with newestTime at 09:05 today and newestApps 1, this gives "Today
                // 09:05 · 1 app · opened and read". An app count of 0 is dropped by takeIf.
                core.pass -> CheckLine(
                    MoveTone.GREEN, "Newest backup here",
                    listOfNotNull(
                        core.newestTime?.let { tidyTime(it, now, offset) },
                        core.newestApps.takeIf { it > 0 }?.let {
                            "$it " + (if (it == 1) "app" else "apps")
                        }, "opened and read",
                    ).joinToString(" · "), 1,
                )

                // The core's own why text takes priority over each fixed fallback in these amber
                // rows.
                core.newestTime == null -> CheckLine(
                    MoveTone.AMBER, "Newest backup here",
                    core.why ?: "No backup was found on ${s.name}", 1,
                )

                !core.newestRead -> CheckLine(
                    MoveTone.AMBER, "Newest backup here",
                    core.why ?: "The newest backup couldn't be opened and read", 1,
                )

                // Reading succeeded even though the restore failed, so this line stays green and
                // the restore line below carries the failure. newestTime is non-null here because
                // of the earlier branch.
                core.restorePass == false -> CheckLine(
                    MoveTone.GREEN, "Newest backup here",
                    listOf(tidyTime(core.newestTime, now, offset), "opened and read")
                        .joinToString(" · "), 1,
                )

                else -> CheckLine(
                    MoveTone.AMBER, "Newest backup here",
                    core.why ?: "The newest backup is too old", 1,
                )
            },
        )
        // The paired-copy line is added only when a LibreBackup is paired.
        if (v?.bsServer != null) add(
            when (v.bsState) {
                TidyBsState.WORKING -> CheckLine(
                    MoveTone.GREY, "Same backup on $bs", "Asking $bs…", 2, waiting = true,
                )

                // The DONE state relies on v.bs being set. Only the "Today " prefix is removed, so
                // today's arrival reads "Arrived 09:05" while older ones keep "Yesterday" or a
                // date.
                TidyBsState.DONE -> v.bs!!.let { b ->
                    if (b.pass) CheckLine(
                        MoveTone.GREEN, "Same backup on $bs",
                        listOfNotNull(
                            b.newestTime?.let {
                                "Arrived " + tidyTime(it, now, offset).removePrefix("Today ")
                            }, "opened and read",
                        ).joinToString(" · "), 2,
                    )
                    else CheckLine(
                        MoveTone.AMBER, "Same backup on $bs",
                        b.why ?: "The copy on $bs didn't pass its check", 2,
                    )
                }

                // An OLD LibreBackup gets a grey line with no result; the update card elsewhere on
                // the page gives the action.
                TidyBsState.OLD -> CheckLine(
                    MoveTone.GREY, "Same backup on $bs", "Update $bs to check this", 2,
                )

                // A blank bsMessage falls back to saying the paired server couldn't be asked.
                TidyBsState.FAILED -> CheckLine(
                    MoveTone.AMBER, "Same backup on $bs",
                    v.bsMessage.ifBlank { "$bs couldn't be asked" }, 2,
                )

                else -> CheckLine(
                    MoveTone.GREY, "Same backup on $bs",
                    v.message.ifBlank { "Checked after the newest backup here" }, 2,
                )
            },
        )
        // The restore line is numbered after whatever lines come before it, so the steps stay
        // consecutive: 3 when paired, 2 when not.
        val restoreStep = if (v?.bsServer != null) 3 else 2
        add(
            when {
                // The restore row depends only on core.restorePass: grey before any result, then
                // green for true, amber for false, and grey for null.
                core == null -> CheckLine(
                    MoveTone.GREY, "A file restores",
                    "One file from each app put back in a test folder", restoreStep,
                )
                core.restorePass == true -> CheckLine(
                    MoveTone.GREEN, "A file restores",
                    "One file from each app put back in a test folder", restoreStep,
                )
                // Names at most three failed entries. With a, b, c, d and e failed, it reads
                // "Didn't restore: a, b, c…". An empty list falls back to core.why and then to a
                // fixed text.
                core.restorePass == false -> CheckLine(
                    MoveTone.AMBER, "A file restores",
                    core.restoreFailed.takeIf { it.isNotEmpty() }?.let { failed ->
                        "Didn't restore: " + failed.take(3).joinToString(", ") +
                            if (failed.size > 3) "…" else ""
                    } ?: core.why ?: "A file couldn't be put back",
                    restoreStep,
                )
                else -> CheckLine(
                    MoveTone.GREY, "A file restores",
                    "Tried once the newest backup reads", restoreStep,
                )
            },
        )
    }
}

@Composable
private fun ChecksCard(c: Controller, s: Server, v: TidyView?) {
    // The lines are built once, and their count also sets the wording "three" or "two" in the
    // subtitle.
    val lines = checkLines(c, s, v)
    LpCard {
        CardTitle(
            LpIcons.checkCircle, "Checked first",
            "Nothing is removed unless all ${if (lines.size == 3) "three" else "two"} pass",
        ) {
            // The info dialog's bullets are fixed text and are not filtered by whether a
            // LibreBackup is paired.
            UpdateInfo {
                Bullet("The newest backup here has to open and read. That is what restore uses.")
                Bullet("With LibreBackup paired, its copy has to arrive and read too.")
                Bullet("One file from each app is put back in a test folder, so a 'fresh' backup that can't restore fails here, not when it matters.")
                Bullet("A failed check names the backup and the reason, and stops the tidy.")
            }
        }
        // Only the first row's EntryBox gets true, which marks it as the first in the card.
        lines.forEachIndexed { i, line ->
            EntryBox(i == 0) {
                CheckLineRow(line)
            }
        }
    }
}

/** An (i) button whose dialog holds [content]. */
@Composable
private fun UpdateInfo(content: @Composable ColumnScope.() -> Unit) {
    // Remembered per call site, so each info button opens its own dialog.
    var open by remember { mutableStateOf(false) }
    TouchIconButton({ open = true }, 36.dp) {
        Icon(LpIcons.infoCircle, "More about this", Modifier.size(18.dp), tint = Lp.faint)
    }
    // The dialog has no action buttons, so dismissing it is the only way to close it.
    if (open) LpDialog("About this", onDismiss = { open = false }, actions = null) { content() }
}

/** An (i) button whose dialog says [text]. */
@Composable
private fun UpdateInfo(text: String) {
    // Wraps a plain string in the muted body style and reuses the content overload.
    UpdateInfo { Text(text, color = Lp.muted, style = MaterialTheme.typography.bodyMedium) }
}

/** A bulleted line. */
@Composable
private fun Bullet(text: String) {
    Row {
        // The bullet has a fixed 16dp width, so the text beside it starts at the same offset on
        // every line.
        Text("\u2022", Modifier.width(16.dp), color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
        Text(text, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/** One check: its numbered mark in its tone, its title and what it found. */
@Composable
private fun CheckLineRow(line: CheckLine) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The mark uses the line's tone and step number, and it spins while the line is waiting.
        StepMark(line.tone, line.step, busy = line.waiting)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(line.title, color = Lp.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(line.detail, color = Lp.muted, fontSize = 13.sp)
        }
    }
}

/** One step of a tidy run: its mark, numbered while it waits, then its name. */
@Composable
private fun TidyStepRow(state: TidyStepState, i: Int, name: String) {
    // DONE is green, FAILED is red, and WAIT and WORKING are both grey. Only WORKING is shown
    // busy. The zero-based index i is shown as i + 1.
    Row(verticalAlignment = Alignment.CenterVertically) {
        StepMark(
            when (state) {
                TidyStepState.DONE -> MoveTone.GREEN
                TidyStepState.FAILED -> MoveTone.RED
                TidyStepState.WAIT, TidyStepState.WORKING -> MoveTone.GREY
            },
            i + 1, busy = state == TidyStepState.WORKING,
        )
        Spacer(Modifier.width(12.dp))
        // The step's name stays muted until the step leaves WAIT.
        Text(name, color = if (state == TidyStepState.WAIT) Lp.muted else Lp.ink, style = MaterialTheme.typography.bodyLarge)
    }
}

/** What tidying does on [s], and on the LibreBackup that keeps its copies when there is one. */
@Composable
private fun TidyBackupsInfo(s: Server, source: Server?) {
    // The sentence about copies on the LibreBackup is added only when a source server is given.
    UpdateInfo(
        "Old backups of ${s.name} are removed by the keep rule, only after the newest one has been opened and read." +
            (source?.let { " The copies on ${it.name} are tidied the same way." } ?: ""),
    )
}

// The keep rule, what it would remove on each side, and the tidy button.
@Composable
private fun KeepCard(c: Controller, server: Server, v: TidyView) {
    val hub = c.tidy
    // The keep rule comes from the hub, and the chip below both shows and changes this value.
    val keep = hub.keepOf(server.id)
    val bs = v.bsServer?.name
    // A non-null blocked reason disables the tidy button.
    val message = hub.blocked(server.id)
    val freed = hub.totalFrees(server.id)
    // "Nothing to remove" applies only when nothing is blocking and the hub counts zero removals.
    val nothingToDo = message == null && hub.removes(server.id) == 0
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.clock, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "Keep", Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                )
                Text("The newest is always kept", style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(8.dp))
            // Each option is a triple of the rule, its words and its hint, built from
            // TidyCli.KEEPS. The lambda's keep hides the outer keep only inside the map. The chip
            // is disabled while a tidy runs, and a pick goes to hub.setKeep.
            ChoiceChip(
                "Keep", TidyCli.keepWords(keep), keep,
                TidyCli.KEEPS.map { keep ->
                    Triple(keep, TidyCli.keepWords(keep), TidyCli.keepHint(keep))
                },
                enabled = !hub.tidying(server.id),
            ) { hub.setKeep(server, it) }
        }
        // Both plan rows share the single planning flag for this server id.
        PlanRow(hub, "This server", hub.corePlans[server.id], true, hub.planning[server.id] == true)
        // The LibreBackup plan row appears only after its copy has been checked.
        if (bs != null && v.bsState == TidyBsState.DONE) {
            PlanRow(hub, bs, hub.bsPlans[server.id], false, hub.planning[server.id] == true)
        }
        Spacer(Modifier.height(Spacing.rowGap + 4.dp))
        // The freed bytes are added to the label only when above zero. The button is enabled only
        // when nothing blocks and something would be removed, and pressing it only raises the
        // confirm flag.
        PillButton(
            when {
                nothingToDo -> "Nothing to remove"
                bs != null -> "Tidy both" + if (freed > 0L) " · ${TidyCli.words(freed)}" else ""
                else -> "Tidy this server" + if (freed > 0L) " · ${TidyCli.words(freed)}" else ""
            },
            LpIcons.sparkle, { hub.confirm[server.id] = true }, Modifier.fillMaxWidth(),
            PillStyle.FILLED, message == null && !nothingToDo,
        )
    }
    // A note from the hub, if any, is drawn under the card in amber.
    hub.notes[server.id]?.let {
        NoteLine(it, Lp.amber, LpIcons.warn)
    }
    // The sheet is shown for as long as the flag is true, and the cancel callback removes the
    // flag.
    if (hub.confirm[server.id] == true) {
        TidyConfirm(c, server, v) { hub.confirm.remove(server.id) }
    }
}

@Composable
private fun PlanRow(hub: TidyHub, name: String, plan: TidyPlan?, first: Boolean, working: Boolean) {
    EntryBox(first) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    name,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = Lp.strong, fontWeight = FontWeight.SemiBold,
                    ),
                )
                Text(
                    when {
                        // With no plan, the working flag tells "still working" apart from
                        // "couldn't work it out".
                        plan == null -> if (working) "Working out what goes…"
                            else "Couldn't work it out"

                        // A plan that removes nothing shows only the current number of copies.
                        plan.removes == 0 ->
                            "${TidyCli.copies(plan.copies)} now · nothing to remove"

                        else -> "${TidyCli.copies(plan.copies)} now → ${plan.after}"
                    },
                    style = MaterialTheme.typography.bodySmall, color = Lp.faint,
                )
            }
            // The freed size is shown only when something is removed, with "about" in front when
            // the plan is an estimate.
            if (plan != null && plan.removes > 0) {
                Spacer(Modifier.width(8.dp))
                Text(
                    "frees " + (if (plan.estimate) "about " else "") +
                        TidyCli.words(plan.freesBytes),
                    color = Lp.strong,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun TidyConfirm(
    c: Controller, server: Server, v: TidyView, cancel: () -> Unit,
) {
    val hub = c.tidy
    val keep = hub.keepOf(server.id)
    val core = hub.corePlans[server.id]
    val bs = hub.bsPlans[server.id]
    val both = v.bsServer != null
    // The !! holds because both is true only when bsServer is non-null.
    val where = if (both) "this server and on ${v.bsServer!!.name}" else "this server"
    // Only "newest" and "7d" are matched; any other keep value is described as 30 days.
    val rule = when (keep) {
        "newest" -> "Keeps only the newest backup on "
        "7d" -> "Keeps the last 7 days on "
        else -> "Keeps the last 30 days on "
    } + where + "."
    val removes = hub.removes(server.id)
    // Takes the after counts of the plans that exist, with duplicates removed. For example, 4 and
    // 6 give "4 and 6 copies", while 4 and 4 give TidyCli.copies(4). When neither plan exists, it
    // uses 1.
    val remaining = listOfNotNull(core?.after, bs?.after).distinct()
        .let { list ->
            if (list.size > 1) list.joinToString(" and ") + " copies"
            else TidyCli.copies(list.firstOrNull() ?: 1)
        }
    // keptFrom is in seconds. Zero or below is treated as absent, and the fact then shows the keep
    // rule's words instead.
    val keptFrom = core?.keptFrom?.takeIf { it > 0L }
    // The body text picks "is" or "are" from removes == 1. Confirming calls cancel first, which
    // clears the flag, and then hub.apply.
    ConfirmSheet(
        if (both) "Tidy both?" else "Tidy this server?",
        "$rule ${plural(removes, "older copy", "older copies")} " +
            "${if (removes == 1) "is" else "are"} removed for good, " +
            "${TidyCli.words(hub.totalFrees(server.id))}.",
        if (both) "Tidy both" else "Tidy this server", "Cancel",
        { cancel(); hub.apply(server) }, cancel,
        icon = LpIcons.sparkle,
    ) {
        EntryBox(false, Modifier, false) {
            FactLine(
                if (both) "Left on each" else "Left on this server",
                remaining, Lp.green,
            )
        }
        EntryBox(false, Modifier, false) {
            FactLine(
                "Oldest kept",
                keptFrom?.let { moveDate(it * 1000L) } ?: TidyCli.keepWords(keep), Lp.ink,
            )
        }
    }
}

@Composable
private fun FactLine(left: String, right: String, tone: Color) {
    // The label takes the remaining width, and the value is end-aligned in the given tone.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(left, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium,
            color = Lp.ink)
        Spacer(Modifier.width(8.dp))
        Text(right, fontSize = 12.sp, color = tone, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End)
    }
}

// Whether the LibreBackup follows this server's keep rule after each copy.
@Composable
private fun MatchCard(c: Controller, s: Server, v: TidyView) {
    val hub = c.tidy
    // A missing entry in matchOn counts as off.
    val on = hub.matchOn[s.id] == true
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.bolt, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "Keep them matched", Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    v.bsServer!!.name + if (on)
                        " follows this server's keep rule" else
                        " keeps what it keeps until you tidy",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Disabled while a match change is busy or a tidy runs. A pick goes to hub.setMatch
            // with true or false.
            ChoiceChip(
                "Keep them matched", if (on) "On" else "Off", on, listOf(
                    Triple(
                        true, "On",
                        "After each nightly copy, ${v.bsServer!!.name} tidies the same way",
                    ),
                    Triple(false, "Off", "Only when you press Tidy"),
                ),
                enabled = hub.matchBusy[s.id] != true && !hub.tidying(s.id),
            ) { hub.setMatch(s, it) }
        }
    }
}

// A run, or its finished result.
@Composable
private fun ColumnScope.RunBody(
    c: Controller, server: Server, v: TidyView?, run: TidyRun,
) {
    val hub = c.tidy
    LpCard {
        // The title reads Tidied, Stopped or Tidying… from finished and failure, and the subtitle
        // appears only while the run is going.
        CardTitle(
            LpIcons.sparkle,
            if (run.finished)
                (if (run.failure == null) "Tidied" else "Stopped") else "Tidying…",
            if (run.finished) null else "You can leave this page",
        )
        // Each step is taken apart into its name and state and drawn in order, with the first one
        // marked as first.
        run.steps.forEachIndexed { i, (name, state) ->
            EntryBox(i == 0) { TidyStepRow(state, i, name) }
        }
    }
    // The result panel and its buttons appear only after the run has finished.
    if (run.finished) {
        val bad = run.failure != null
        val tone = if (bad) Lp.amber else Lp.green
        Column(
            Modifier.fillMaxWidth().iconBoxFill(tone, RoundedCornerShape(22.dp)).padding(16.dp),
        ) {
            Text(
                if (bad) "Tidying stopped" else
                    "Tidied · ${TidyCli.words(run.freed)} freed",
                Modifier.semantics { heading() },
                color = Lp.strong, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(2.dp))
            // On failure, it shows the failure text plus what was freed so far or that nothing was
            // removed. On success, it shows run.kept.
            Text(
                if (bad) (run.failure ?: "") + (if (run.freed > 0)
                    " · ${TidyCli.words(run.freed)} freed so far" else " · nothing was removed")
                else run.kept,
                color = chipInk(tone, Look.palette), fontSize = 13.sp,
            )
        }
        // Each button removes the run first. TidyBody shows RunBody whenever a run exists, so
        // without this Check again would still show the old result.
        if (bad) ButtonRow(listOf(
            Btn("Check again", LpIcons.refresh, PillStyle.PRIMARY) {
                hub.runs.remove(server.id)
                hub.check(server)
            },
            Btn("Done", LpIcons.check, PillStyle.POSITIVE) {
                hub.runs.remove(server.id)
                c.goBack()
            },
        )) else PillButton("Done", LpIcons.check, {
            hub.runs.remove(server.id)
            c.goBack()
        }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}

// The shared "needs a newer ZalvoTix / LibreBackup" card.
@Composable
private fun UpdateCard(
    c: Controller, server: Server, title: String, sub: String, info: String,
    action: String, go: () -> Unit,
) {
    LpCard {
        // The info text sits behind the (i) button in the card title.
        CardTitle(LpIcons.update, title, sub) { UpdateInfo(info) }
        Spacer(Modifier.height(Dim.headerGap))
        PillButton(action, LpIcons.update, go,
            Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}

// An inline value chooser: a chip showing the current value that opens a
// menu of the options.
@Composable
private fun <T> ChoiceChip(
    label: String, value: String, current: T,
    options: List<Triple<T, String, String>>, enabled: Boolean, onPick: (T) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // A 50 percent corner radius rounds the ends fully, which gives the pill shape.
    val shape = RoundedCornerShape(50)
    Box {
        // The semantics describe the label and the current value for screen readers. While enabled
        // is false, clicks are ignored and the menu can't open.
        Row(
            Modifier.heightIn(min = 34.dp)
                .iconBoxFill(Lp.cyan, shape)
                .semantics { contentDescription = "$label: $value. Tap to change." }
                .clickable(enabled = enabled, role = Role.Button) { open = true }
                .padding(start = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(value, color = Lp.strong, fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold, maxLines = 1)
            Icon(LpIcons.chevronDown, null, Modifier.size(16.dp), tint = chipInk(Lp.cyan, Look.palette))
        }
        LpDropdownMenu(open, { open = false }) {
            // Each triple is the value, its words and a supporting line. The current option is
            // found with ==, then drawn bold and given a check.
            options.forEach { (option, optionValue, supporting) ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(
                                optionValue,
                                fontWeight = if (option == current) FontWeight.Bold else FontWeight.Normal,
                            )
                            Text(supporting, style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    onClick = { open = false; onPick(option) },
                    trailingIcon = {
                        if (option == current) Icon(LpIcons.check, null, Modifier.size(16.dp))
                    },
                )
            }
        }
    }
}

/** The card on a server's page that opens the tidy backups page. */
@Composable
fun TidyBackupsCard(c: Controller, s: Server) {
    // The card is not drawn at all when the hub says this server can't be opened.
    if (!c.tidy.canOpen(s)) return
    // Only the first part of sourceFor's result is used: the server that keeps copies, which is
    // shown in the info text.
    val source = c.backupServers.sourceFor(s)?.first
    LpCard {
        CardTitle(LpIcons.sparkle, "Tidy backups", "Remove old copies safely") {
            TidyBackupsInfo(s, source)
        }
        Spacer(Modifier.height(Dim.headerGap))
        // hub.open starts the checks from here, and TidyScreen's effect calls it only when no view
        // exists yet.
        PillButton(
            "Tidy backups", LpIcons.sparkle, { c.tidy.open(s) },
            Modifier.fillMaxWidth(), PillStyle.PRIMARY,
        )
    }
}
