/*
 * Compose UI for the Activity area: a compact task strip, and a screen that switches between
 * notifications and background tasks. Every part reads live state from the Controller: c.activity
 * for tasks, c.notices for notifications, and c.domains.moves for phases. The chosen view lives in
 * ActivityTab.tasks and the server filter in ActivityFilter.server. These are shared objects, so
 * the strip can preselect the Tasks view before it changes c.screen. TasksBody builds its finished
 * list by merging each server's task list with hub.finishedSeen, and TaskBox draws each row.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen

/** The compact "what is running" strip, shown while a task is running or a
    finished result is still waiting to be seen. It re-reads the moves whenever
    their phases change. Tapping it goes to Activity on the Tasks view; a result
    can be dismissed without opening anything. Renders nothing when there is
    nothing to say. */
@Composable
fun TaskStrip(c: Controller) {
    val hub = c.activity
    val phases = c.domains.moves.values.map { it.phase }
    // The list of phases is the effect key, so the effect restarts and calls watchMoves only when
    // some move's phase changes, or the number or order of moves changes.
    LaunchedEffect(phases) { hub.watchMoves() }
    val running = hub.running()
    val finished = hub.finished()
    // With nothing running and nothing finished, the function returns before emitting any layout,
    // so the strip takes no space.
    if (running.isEmpty() && finished.isEmpty()) return
    // Running work wins: the tone is cyan while anything runs, even if finished results also
    // exist.
    val tone = if (running.isNotEmpty()) Lp.cyan else Lp.green
    val box = RoundedCornerShape(16.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .iconBoxFill(tone, box)
            .clickable(role = Role.Button) {
                // Pending results are dismissed first, then the Tasks view is selected, so the
                // destination opens on Tasks rather than Notifications.
                hub.dismissFinished(); ActivityTab.tasks = true; c.screen = Screen.Notices
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (running.isNotEmpty()) {
            // Only the first running entry is named. The rest are folded into a count.
            val (srv, title) = running.first()
            Icon(LpIcons.refresh, null, Modifier.size(18.dp).spin(true), tint = chipInk(tone, Look.palette))
            Spacer(Modifier.width(10.dp))
            // With three running, this reads "title · +2". With exactly one, the server's name
            // follows the title instead.
            val more = if (running.size > 1) " · +${running.size - 1}" else " · ${srv.name}"
            Text(title + more, Modifier.weight(1f), color = Lp.strong, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.muted)
        } else {
            // This branch is reached only when nothing runs, and the early return guarantees at
            // least one finished entry.
            val (_, title) = finished.first()
            Icon(LpIcons.check, null, Modifier.size(18.dp), tint = chipInk(tone, Look.palette))
            Spacer(Modifier.width(10.dp))
            // A single finished result shows its title alone. Two or more add "· +N" for the
            // others.
            val more = if (finished.size > 1) " · +${finished.size - 1}" else ""
            Text(title + more, Modifier.weight(1f), color = Lp.strong, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // This inner clickable takes the tap itself, so dismissing a result does not also
            // trigger the row's navigation.
            Box(
                Modifier.size(32.dp).clip(RoundedCornerShape(10.dp))
                    .clickable(role = Role.Button) { hub.dismissFinished() }, contentAlignment = Alignment.Center
            ) { Icon(LpIcons.x, "Dismiss", Modifier.size(16.dp), tint = Lp.muted) }
        }
    }
}

/** Activity: notifications and background tasks. Two views, one choose-one row
    for which. The notifications view can be filtered by server when there is
    more than one. */
@Composable
fun ActivityScreen(c: Controller) {
    val hub = c.activity
    val tasks = ActivityTab.tasks

    // Refresh every 8 seconds, only while the Tasks view is shown.
    LaunchedEffect(tasks) {
        // With tasks as the key, switching views cancels this coroutine even mid-delay. While
        // false, the loop body never runs. The first refresh happens at once, not after 8 seconds.
        while (tasks) { hub.refresh(); delay(8_000) }
    }

    val unread = c.notices.unread()

    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                title = "Activity",
                subtitle = if (unread > 0) "$unread new" else null,
                onBack = { c.screen = Screen.Home },
                icon = LpIcons.activity,
                actions = {
                    // The bell opens notification settings, which are a separate screen.
                    TouchIconButton({ c.screen = Screen.Alerts }) {
                        Icon(
                            if (c.notices.paused) LpIcons.bellOff else LpIcons.bell,
                            contentDescription = "Alert settings", tint = Lp.cyan
                        )
                    }
                    InfoButton(
                        title = "Activity",
                        body = "Notifications are things your servers want you to know, such as an update or an app that needs a look. Tasks are what is running or has just run on your servers, with the step each is on."
                    )
                }
            )
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap)
            ) {
                // The two views as a rich picker; counts are shown in the labels.
                val runningCount = hub.running().size
                // The Boolean value is what DropRow hands back: false selects Notifications and
                // true selects Tasks. Both labels carry live counts.
                val screens = listOf(
                    PickOption(
                        value = false, label = "Notifications" + if (unread > 0) " · $unread new" else "",
                        icon = LpIcons.bell, line = "What your servers want you to know"
                    ),
                    PickOption(
                        value = true, label = "Tasks" + if (runningCount > 0) " · $runningCount running" else "",
                        icon = LpIcons.refresh, line = "What is running or has just run"
                    )
                )
                DropRow(LpIcons.bell, null, "Show", screens, tasks, { ActivityTab.tasks = it })
                // A per-server filter, for the notifications view of a multi-server account.
                if (!tasks) {
                    val all = c.notices.servers()
                    if (all.size > 1) {
                        // An empty id stands for "All servers" and is always the first option.
                        val keys = buildList {
                            add(PickOption("", label = "All servers", icon = LpIcons.server))
                            all.forEach { srv ->
                                add(
                                    PickOption(
                                        value = srv.id, label = srv.name, icon = LpIcons.server,
                                        lead = { ServerIcon(srv, 22.dp) }
                                    )
                                )
                            }
                        }
                        // A stored id that matches none of the current servers, or a null, is
                        // shown as the "All servers" option. For example, a filter for a removed
                        // server displays as "All servers".
                        val chosen = ActivityFilter.server.takeIf { id -> all.any { it.id == id } }.orEmpty()
                        DropRow(LpIcons.server, null, "Server", keys, chosen, { ActivityFilter.server = it })
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PillButton("Mark all read", LpIcons.check, { c.notices.markAllRead() }, style = PillStyle.OUTLINED, compact = true)
                        PillButton("Clear everything", LpIcons.x, { c.notices.clearEverything() }, style = PillStyle.OUTLINED, compact = true)
                    }
                    // Only the third component of undoAll is used, as the number of notices
                    // cleared. The undo row appears only while undoAll is non-null.
                    c.notices.undoAll?.let { (_, _, n) ->
                        PageRow(LpIcons.x, plural(n, "notice") + " cleared",
                            end = { PillButton("Undo", LpIcons.refresh, { c.notices.undoEverything() }, style = PillStyle.OUTLINED, compact = true) })
                    }
                }
                // The notices view gets the raw ActivityFilter.server value, not the display
                // fallback computed above.
                if (tasks) TasksBody(c) else NoticesBody(c, ActivityFilter.server)
            }
        }
    }
}

/** Shared row for both task lists: an icon, a title, a detail line, an optional
    progress bar, and a right slot (percentage or chevron for running, result
    icon for finished). */
@Composable
private fun TaskBox(
    icon: ImageVector, title: String, line: String, tail: @Composable () -> Unit,
    bar: Boolean = false, pct: Int? = null, selected: Boolean = false
) {
    // Icon, title, detail and optional bar go in the centre column, while tail fills the trailing
    // slot supplied by the caller.
    EntryBox(selected = selected, padded = true) {
        RowLayout(
            false, true,
            leading = { IconBadge(icon, Lp.cyan, size = 40.dp) },
            center = {
                Text(title, maxLines = 1, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
                Text(line, color = Lp.faint, maxLines = 2, style = MaterialTheme.typography.bodySmall)
                if (bar) {
                    // A known percentage gives a determinate bar at pct/100, so 40 fills 0.4 of
                    // the width. With no percentage, the bar is indeterminate and animates.
                    if (pct != null) {
                        LinearProgressIndicator(
                            progress = { pct / 100f }, modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                            color = Lp.cyan, trackColor = Lp.cyan.copy(alpha = 0.2f)
                        )
                    } else {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                            color = Lp.cyan, trackColor = Lp.cyan.copy(alpha = 0.2f)
                        )
                    }
                }
            },
            trailing = tail
        )
    }
}

/** Tasks: running work, then the most recent finished results. */
@Composable
private fun TasksBody(controller: Controller) {
    val hub = controller.activity
    val running = hub.running()
    // Finished tasks from each server's list, plus seen results not already among them, newest first.
    val fromTasks = hub.tasks.entries.flatMap { (sid, list) ->
        list.filter { !it.running }.map { task -> controller.servers.firstOrNull { it.id == sid } to task }
    }.filter { it.first != null }
    // Seen results are appended only if their id is not already in fromTasks, so the same task
    // never appears twice. Their server comes from task.serverId.
    val finished = (fromTasks + hub.finishedSeen.values.filter { t -> fromTasks.none { it.second.id == t.id } }
        .map { task -> controller.servers.firstOrNull { it.id == task.serverId } to task })
        .filter { it.first != null }
        .sortedByDescending { it.second.finishedAt }
        .take(12)

    // The empty state says "Looking at your servers" while loading or before any load has
    // completed (loadedAt is 0). Otherwise it reports that nothing ran.
    if (running.isEmpty() && finished.isEmpty()) {
        StatusCard(
            Tone.PLAIN,
            title = if (hub.loading || hub.loadedAt == 0L) "Looking at your servers" else "Nothing has run lately",
            icon = if (hub.loading) LpIcons.clock else LpIcons.check, infoTitle = "Tasks",
            info = "Tasks are read from each server's own task list over SSH, only while this page is open. A server this app can't log in to isn't listed."
        )
        return
    }

    if (running.isNotEmpty()) {
        SetupGroup(Tone.PLAIN, LpIcons.refresh, "Running", running.size) {
            // Each running entry destructures to server, title and app. A blank app adds no detail
            // segment, so the line is just the server name.
            running.forEach { (srv, title, app) ->
                val detail = app.ifBlank { null }
                TaskBox(
                    LpIcons.refresh, title,
                    listOfNotNull(srv.name, detail).joinToString(" · "),
                    tail = {
                        val p = hub.pctOf(srv, title)
                        if (p != null) Tag("${p}%", Lp.cyan) else Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
                    },
                    bar = true, pct = hub.pctOf(srv, title)
                )
            }
        }
    }

    if (finished.isNotEmpty()) {
        SetupGroup(Tone.GOOD, LpIcons.check, "Finished", finished.size) {
            finished.forEach { (srv, task) ->
                val failed = task.failed
                val icon = if (failed) LpIcons.alert else LpIcons.check
                // The first 16 characters are kept and 'T' becomes a space, so a
                // "YYYY-MM-DDThh:mm:ss" value reads "YYYY-MM-DD hh:mm". A blank value becomes null
                // and is left out of the line.
                val timeDate = task.finishedAt.take(16).replace('T', ' ').takeIf { it.isNotBlank() }
                TaskBox(
                    icon, task.title,
                    listOfNotNull(srv!!.name, timeDate).joinToString(" · "),
                    tail = {
                        Icon(
                            if (failed) LpIcons.x else LpIcons.check, if (failed) "Failed" else "Done",
                            Modifier.size(20.dp), tint = if (failed) Lp.red else Lp.green
                        )
                    }
                )
            }
        }
    }
}
