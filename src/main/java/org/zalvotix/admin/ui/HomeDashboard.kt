package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.api.ExtWhere
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.TabStatus
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

@Composable
fun DashboardScreen(c: Controller) {
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                "Dashboard",
                "Your servers at a glance",
                { c.goBack() },
                LpIcons.home,
            )
            // The weight comes before the scroll, so the scroll area gets the height left under
            // the header and stays bounded.
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                HomeDashboard(c)
            }
        }
    }
}

/** The cards Home renders: the glance strip, quick actions, then every
 *  non-empty block laid out in up to three columns. */
@Composable
fun HomeDashboard(c: Controller) {
    // Keyed on Unit, so notices load once each time Home enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { c.notices.loadAll() }

    // The column count follows the width of this pane, not the screen:
    //   <780  one column
    //   <1280 two columns
    //   else  three columns
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        LoadDashboards(c)
        // Width 780 exactly gives two columns and 1280 exactly gives three. For example, a 1000dp
        // pane gets two.
        val cols = when { maxWidth >= 1280.dp -> 3; maxWidth < 780.dp -> 1; else -> 2 }
        // Only blocks that have something to show take a slot.
        val cards = buildList<@Composable () -> Unit> {
            // Each block also returns early when empty. These checks keep an empty block from
            // taking a slot, which would shift the round-robin placement of the cards after it.
            if (c.pair.allDashboards().isNotEmpty()) add { DashboardsBlock(c) }
            if (NeedsYou.rows(c).isNotEmpty()) add { NeedsBlock(c) }
            if (Board.upcoming(c).isNotEmpty()) add { UpcomingBlock(c) }
            if (Board.recent(c).isNotEmpty()) add { RecentBlock(c) }
            if (Board.activity(c).isNotEmpty()) add { ActivityBlock(c) }
            if (Board.space(c).isNotEmpty()) add { SpaceBlock(c) }
            c.ext.cardsFor(ExtWhere.HOME, null).forEach { card -> add { ExtCardView(c, card, null) } }
        }
        // The slot count is capped by the number of cards, so a wide pane with two cards gets two
        // columns instead of leaving a third, empty weighted column. The floor of one keeps a
        // single column when no block qualifies.
        val columns = cols.coerceAtMost(cards.size).coerceAtLeast(1)
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            GlanceStrip(c)
            QuickActions(c)

            // The columns split the width equally through weight, and Top keeps columns of
            // different heights aligned at their first card.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (col in 0 until columns) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        // Round-robin: card i goes into column i % columns.
                        cards.forEachIndexed { i, card -> if (i % columns == col) card() }
                    }
                }
            }
        }
    }
}

/** Shared card chrome for the blocks below: a titled LpCard. */
@Composable
private fun Block(title: String, icon: androidx.compose.ui.graphics.vector.ImageVector, sub: String? = null, content: @Composable ColumnScope.() -> Unit) {
    LpCard {
        CardTitle(icon, title, sub)
        VSpace(8)
        content()
    }
}

/** One line inside a block: a leading icon (or the server's icon), title and
 *  subtitle, an optional trailing slot; clickable when [onClick] is set. */
@Composable
private fun DashRow(
    first: Boolean,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    tint: Color,
    title: String,
    line: String,
    onClick: (() -> Unit)? = null,
    server: Server? = null,
    end: (@Composable () -> Unit)? = null,
) {
    EntryBox(first) {
        // Clipping before clickable keeps the press ripple inside the rounded corners.
        val click = if (onClick != null) {
            Modifier.clip(RoundedCornerShape(10.dp)).clickable(role = Role.Button, onClick = onClick)
        } else Modifier
        Box(Modifier.fillMaxWidth().then(click)) {
            RowLayout(
                false,
                true,
                {
                    if (server != null) ServerIcon(server, size = 28.dp)
                    else Icon(icon, null, Modifier.size(20.dp), tint)
                },
                {
                    CardText(title, line, emphasisOn = false, mutedBody = true)
                },
                end,
            )
        }
    }
}

/** Compact pill-shaped action button. */
@Composable
fun RowButton(text: String, onClick: () -> Unit) {
    Box(
        Modifier.heightIn(min = 36.dp)
            .primaryFill(RoundedCornerShape(50))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
private fun CalmLine(text: String, icon: androidx.compose.ui.graphics.vector.ImageVector = LpIcons.checkCircle, tint: Color = Lp.green) {
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) {
        Icon(icon, null, Modifier.size(20.dp), tint)
        Spacer(Modifier.width(10.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Summary row for everything that needs the user; hidden when nothing does. */
@Composable
internal fun NeedsBlock(controller: Controller) {
    val needs = NeedsYou.rows(controller)
    if (needs.isEmpty()) return
    // The summary shows the total across all servers, not the number of rows.
    NeedsSummaryRow(controller, NeedsCount.totalAll(controller))
}

/** One "needs you" line. When [NeedRow.button] is set it is shown inline;
 *  otherwise an arrow marks that tapping the row opens it. */
@Composable
fun NeedRowView(first: Boolean, n: NeedRow, showServer: Boolean = false) {
    EntryBox(first,
        Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button, onClick = n.go)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(n.icon, n.tint, 36.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    n.title,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp, lineHeight = 20.sp),
                )
                // Falls back to the server's name only when asked to show it.
                val detail = n.detail ?: if (showServer) n.server.name else null
                if (detail != null) {
                    Spacer(Modifier.height(titleGap))
                }
                if (detail != null) {
                    Text(
                        detail,
                        color = Lp.muted,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // A row has either an inline button or the arrow, never both.
            if (n.button != null) {
                // Compact buttons apply only to this inline button, not to the rest of the row.
                CompositionLocalProvider(LocalCompactButtons provides true) {
                    needRowButton(n)
                }
            } else {
                Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
            }
        }
    }
}

@Composable
internal fun UpcomingBlock(controller: Controller) {
    val up = Board.upcoming(controller)
    if (up.isEmpty()) return
    Block("Coming up", LpIcons.calendar) {
        up.forEachIndexed { i, e ->
            DashRow(i == 0, e.icon, e.tint, e.title, e.line, e.go,
                end = { Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint) })
        }
    }
}

/** Every dashboard on every paired server, each opening on tap. */
@Composable
internal fun DashboardsBlock(controller: Controller) {
    val all = controller.pair.allDashboards()
    if (all.isEmpty()) return
    Block("Your dashboards", LpIcons.grid) {
        all.forEachIndexed { i, a ->
            DashRow(i == 0, dashboardIcon(a.dash.icon), Lp.cyan, a.dash.name, "On ${a.server.name}",
                onClick = { controller.pair.openDashboard(a.server, a.dash) },
                end = { Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint) })
        }
    }
}

/** A server's own dashboards, using the same rows as the Home block. */
@Composable
fun ServerDashboardsSection(c: Controller, s: Server) {
    val links = dashboardsOn(c, s)
    if (links.isEmpty()) {
        LpCard {
            Text("No dashboards on this server yet", color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
        }
        return
    }
    Block("Dashboards", LpIcons.grid) {
        links.forEachIndexed { i, link ->
            DashRow(i == 0, dashboardIcon(link.icon), Lp.cyan, link.name, "Opens signed in",
                onClick = { c.pair.openDashboard(s, link) },
                end = { Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint) })
        }
    }
}

@Composable
internal fun RecentBlock(controller: Controller) {
    val recent = Board.recent(controller)
    // Read once so every row's "ago" text is measured from the same instant.
    val now = controller.p.now()
    if (recent.isEmpty()) return
    Block("Recently opened", LpIcons.clock) {
        // The screen is switched to Home before the server is selected.
        recent.forEachIndexed { i, (server, at) ->
            DashRow(i == 0, LpIcons.server, Lp.cyan, server.name, Board.ago(at, now),
                onClick = { controller.screen = Screen.Home; controller.select(server.id) },
                server = server,
                end = { Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint) })
        }
    }
}

@Composable
internal fun ActivityBlock(controller: Controller) {
    val entries = Board.activity(controller)
    val now = controller.p.now()
    if (entries.isEmpty()) return
    Block("Recent activity", LpIcons.activity) {
        entries.forEachIndexed { i, e ->
            DashRow(i == 0, e.icon, e.tint, e.line, "${e.title} \u00b7 ${Board.ago(e.at, now)}")
        }
    }
}

@Composable
internal fun SpaceBlock(controller: Controller) {
    /** Disk use per server as percentage bars; each row opens that server's
     *  health section. */
    val used = Board.space(controller)
    val space = used
    if (used.isEmpty()) return
    Block("Space", LpIcons.drive) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            space.forEach { pct ->
                val color = when { pct.pct >= 90 -> Lp.red; pct.pct >= 80 -> Lp.amber; else -> Lp.green }
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button) { controller.openSection(pct.server, ServerSection.HEALTH) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OneLine(
                            pct.server.name,
                            MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp, lineHeight = 20.sp),
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            "${pct.pct}%",
                            color = if (color == Lp.green) Lp.ink else color,
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Box(Modifier.fillMaxWidth().height(8.dp).clip(androidx.compose.foundation.shape.CircleShape)
                        .background(Skin.inset)) {
                        // At least 2% so a nearly empty disk still draws a sliver.
                        Box(Modifier.fillMaxWidth((pct.pct.coerceIn(2, 100)) / 100f).fillMaxHeight()
                            .clip(androidx.compose.foundation.shape.CircleShape).background(color))
                    }
                }
            }
        }
    }
}

/** Compact icon + short text pill; the icon carries the color so the meaning
 *  isn't color-alone. */
@Composable
private fun StatPill(icon: androidx.compose.ui.graphics.vector.ImageVector, text: String, color: Color) {
    Row(
        Modifier.chipFill(color).padding(start = 8.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), color)
        Spacer(Modifier.width(7.dp))
        Text(text, Modifier.chipLift(), color = Lp.ink, maxLines = 1, style = chipText(13.sp, FontWeight.Medium))
    }
}

/** One at-a-glance row of pills: servers online, updates waiting, failures
 *  and other things that need the user. [FlowRow] so it wraps onto more lines
 *  on a narrow screen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GlanceStrip(controller: Controller) {
    val servers = controller.liveServers()
    // Servers the user is only a member of are left out of the update count.
    val updating = servers.filter { it.paired?.isMember != true }
    // Counts servers whose reach is ONLINE. The pill is green only when every live server counts,
    // so zero servers reads "0 of 0 online" in green.
    val down = servers.count { controller.reach[it.id] == Reach.ONLINE }
    // A server counts once if either its pairing flags an update or its health doc reports waiting
    // updates. A missing health doc counts as none.
    val outdated = updating.count { (it.paired?.let { p -> p.updateAvailable == true } ?: false) ||
        (controller.health.doc(it)?.updatesWaiting ?: 0) > 0 }
    // Failures get their own pill and are taken out of the "needs you" figure;
    // both are only counted on a device that can run SSH.
    val q = controller.p.device
    val runnable = q.canRunSsh
    // Failures are subtracted so they are not counted twice. For example, 5 needing the user with
    // 2 failures shows "2 failed" plus needWords(3). On a device that cannot run SSH, both figures
    // are 0 and neither pill appears.
    val questionsOnly = if (runnable) NeedsCount.totalAll(controller) - NeedsCount.failuresAll(controller) else 0
    val failedCount = if (runnable) NeedsCount.failuresAll(controller) else 0
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        StatPill(LpIcons.server, "$down of ${servers.size} online", if (down == servers.size) Lp.green else Lp.amber)
        StatPill(LpIcons.update,
            if (outdated == 0) "No updates waiting" else "${plural(outdated, "update")} waiting",
            if (outdated == 0) Lp.green else Lp.amber)
        if (failedCount > 0) StatPill(LpIcons.warn, "$failedCount failed", Lp.red)
        if (questionsOnly > 0) StatPill(LpIcons.alert, NeedsCount.needWords(questionsOnly), Lp.amber)
    }
}

/** Add a server (or invite, for members), open backups, and update all. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun QuickActions(controller: Controller) {
    // Only the first backup server is used. Without one, the second pill is left out.
    val backupServer = controller.backupServers.backupServers().firstOrNull()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Members get an invite button in place of "Add a server".
        if (controller.memberMode) InviteButton(controller)
        else PillButton("Add a server", LpIcons.plus, { controller.installer.open() }, kind = PillStyle.FILLED)
        if (backupServer != null && !controller.memberMode) PillButton("Open backups", LpIcons.drive,
            { controller.openSection(backupServer, ServerSection.BACKUPS) }, kind = PillStyle.OUTLINED)
        // While a sweep is running this stays as a live indicator.
        if (controller.updateAll.count() > 0 || controller.updateAll.running) {
            val label = if (controller.updateAll.running) "Updating…" else "Update all"
            PillButton(label, LpIcons.update, { controller.updateAll.show() }, kind = PillStyle.OUTLINED)
        }
    }
    if (controller.updateAll.open) UpdateAllSheet(controller)
}

/** One compact line while tasks are running or finished ones are unseen.
 *  Tapping it opens the task's tab. */
@Composable
fun TasksStrip(c: Controller) {
    val running = c.tasksRunning()
    val unseen = c.tasksUnseen()
    if (running == 0 && unseen.isEmpty()) return
    // An unseen finished task wins over the running count. Either way the row
    // leads to that tab.
    val tab = unseen.firstOrNull() ?: c.phoneTabs.last { it.task && it.status == TabStatus.RUNNING }
    // An id with no matching server gives an empty name, so the text ends in "on ".
    val server = c.servers.firstOrNull { it.id == tab.serverId }?.name.orEmpty()
    // With one running task the title and server are named. With more, only the count is given.
    val verb = if (unseen.isNotEmpty()) {
        val word = if (tab.status == TabStatus.FAILED) "failed" else "finished"
        "${tab.title} $word on $server"
    } else if (running == 1) "${tab.title} is running on $server"
    else "$running tasks running"
    val tint = if (unseen.isNotEmpty()) {
        if (tab.status == TabStatus.FAILED) Lp.red else Lp.green
    } else Lp.cyan
    Row(
        Modifier.fillMaxWidth().chipFill(tint)
            .clickable(role = Role.Button) { c.openTab(tab) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val icon = if (unseen.isNotEmpty()) {
            if (tab.status == TabStatus.FAILED) LpIcons.x else LpIcons.checkCircle
        } else LpIcons.refresh
        // The icon spins only while no finished task is unseen, that is, while the refresh icon
        // shows the running state.
        Icon(icon, null, Modifier.size(16.dp).spin(unseen.isEmpty()), tint)
        Spacer(Modifier.width(8.dp))
        Text(verb, color = tint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            modifier = Modifier.weight(1f))
        Icon(LpIcons.arrowRight, null, Modifier.size(16.dp), tint)
    }
}

/** A card's words: [title] over [line]; [emphasisOn] makes the title stronger, [mutedBody] the line quieter. */
@Composable
private fun CardText(title: String, line: String?, emphasisOn: Boolean, mutedBody: Boolean) {
    Column {
        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium.copy(color = Lp.strong,
                fontWeight = if (emphasisOn) FontWeight.Bold else FontWeight.SemiBold))
        if (!line.isNullOrBlank()) Text(line, maxLines = 2, overflow = TextOverflow.Ellipsis,
            color = if (mutedBody) Lp.muted else Lp.ink, style = MaterialTheme.typography.bodySmall)
    }
}

/** Whether the buttons inside are drawn compact. */
private val LocalCompactButtons = compositionLocalOf { false }

/** The inline button of a "needs you" line; it does what tapping the line does. */
@Composable
private fun needRowButton(n: NeedRow) {
    PillButton(n.button.orEmpty(), null, n.go, Modifier, PillStyle.FILLED, compact = LocalCompactButtons.current)
}
