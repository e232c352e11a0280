package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.DashboardAt
import org.zalvotix.admin.oneapp.DashboardLink
import org.zalvotix.admin.oneapp.Dashboards

// Dashboards, the landing screen, their pick, and the app starting open on one.

/** The dashboards on [s], read from what's been loaded, so nothing waits. */
fun dashboardsOn(c: Controller, s: Server): List<DashboardLink> =
    c.pair.allDashboards().filter { it.server.id == s.id }.map { it.dash }

/** The one dashboard across every server, as [Dashboards.lone] picks it. */
fun loneDashboard(c: Controller): DashboardAt? =
    Dashboards.lone(c.servers, c.pair.allDashboards())

/** Loads every server's dashboards whenever the list of servers changes. */
@Composable
fun LoadDashboards(c: Controller) {
    val ids = c.servers.map { it.id }
    // ids is the key, so the load reruns only when the server ids or their order change, not on
    // every recomposition or on a rename.
    LaunchedEffect(ids) { c.pair.loadAllDashboards() }
}

/** One dashboard as a tappable chip: its glyph, its name, one tap to open. */
@Composable
fun DashboardChip(c: Controller, s: Server, d: DashboardLink) {
    MetaChip(
        label = d.name,
        icon = dashboardIcon(d.icon),
        color = Lp.cyan,
        onClick = { c.pair.openDashboard(s, d) },
        height = 36.dp,
    )
}

/** The dashboards one server offers, as chips. Nothing when there are none. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DashboardStrip(c: Controller, s: Server, list: List<DashboardLink>, modifier: Modifier = Modifier) {
    // Returning early leaves no empty, labelled row behind.
    if (list.isEmpty()) return
    FlowRow(
        modifier.fillMaxWidth().semantics { contentDescription = "Dashboards on ${s.name}" },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { list.forEach { link -> DashboardChip(c, s, link) } }
}

/** The dashboards one server offers, one tappable line each. */
@Composable
fun DashboardLines(c: Controller, s: Server, list: List<DashboardLink>, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        list.forEach { link ->
            Row(
                Modifier.fillMaxWidth().heightIn(min = 46.dp).clip(RoundedCornerShape(12.dp))
                    .background(Lp.cyan.copy(alpha = 0.12f))
                    .clickable(onClickLabel = "Open ${link.name}", role = Role.Button) { c.pair.openDashboard(s, link) }
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative. The row's click label already carries the dashboard's name.
                Icon(dashboardIcon(link.icon), null, Modifier.size(18.dp), tint = Lp.cyan)
                Spacer(Modifier.width(10.dp))
                Text(
                    link.name, Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.cyan)
            }
        }
    }
}

/** The one dashboard, as a card naming where it's going. The whole card
 *  opens the dashboard, and so does its button. */
@Composable
fun LoneDashboardCard(c: Controller, at: DashboardAt) {
    LpCard {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .clickable(role = Role.Button, onClickLabel = "Open ${at.dash.name}") { c.pair.openDashboard(at.server, at.dash) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ServerAppIcon(at.server.id, "dashy", 56.dp) {
                Icon(dashboardIcon(at.dash.icon), null, tint = Lp.cyan)
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(at.dash.name, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("Your dashboard on ${at.server.name}", style = MaterialTheme.typography.bodySmall,
                    color = Lp.muted, maxLines = 2)
            }
        }
        VSpace(14)
        // The button repeats the card's own click, so either target opens the same dashboard.
        PrimaryButton("Open ${at.dash.name}", LpIcons.arrowRight, { c.pair.openDashboard(at.server, at.dash) },
            Modifier.fillMaxWidth())
    }
}

/** Every dashboard, grouped by server, naming the server when there are
 *  several. Nothing when there are none. */
@Composable
fun AllDashboardsCard(c: Controller, title: String = "Your dashboards") {
    val list = c.pair.allDashboards()
    if (list.isEmpty()) return
    // groupBy keeps servers in the order they first appear, and never makes an empty group, so
    // group.first() always has an element.
    val byServer = list.groupBy { it.server.id }
    PageCard(LpIcons.grid, title, plural(list.size, "dashboard")) {
        byServer.values.forEach { group ->
            val s = group.first().server
            // The server heading only earns its row when there is more than one.
            if (byServer.size > 1) {
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    ServerIcon(s, size = 24.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(s.name, style = MaterialTheme.typography.titleSmall, color = Lp.muted,
                        maxLines = 1)
                }
            }
            DashboardRows(c, s, group.map { it.dash })
        }
    }
}

/** The dashboards screen: a header and every dashboard on every server. */
@Composable
fun DashboardsScreen(c: Controller) {
    LoadDashboards(c)
    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Your dashboards", "On all your servers", { c.goBack() }, LpIcons.grid)
            // weight(1f) bounds the height below the header, which verticalScroll needs in order
            // to scroll.
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // With none at all, a setup note; with some, the list is the whole screen.
                if (c.pair.allDashboards().isEmpty()) LpCard { SetupLine(manual = true, noun = "a dashboard") }
                else AllDashboardsCard(c, "Dashboards")
            }
        }
    }
}

/** Whether the app starts open on a dashboard, and which one. `wide` only
 *  changes the wording of what back does. */
@Composable
fun DashboardStartCard(c: Controller) {
    val list = c.pair.allDashboards()
    val st = c.settings
    val on = c.pair.startShownOn()
    // Null both when nothing has been chosen and when the chosen key matches no loaded dashboard.
    // The notes below tell those two apart.
    val remembered = Dashboards.startChoice(st.startDashboard, list)
    LpCard {
        CardTitle(LpIcons.home, "When the app starts", when {
            // The title names a dashboard only when the switch is on and the choice still
            // resolves.
            on && remembered != null -> remembered.dash.name
            else -> "Home"
        })
        SwitchRow(LpIcons.home, "Open my dashboard when the app starts",
            if (c.wide) "It opens as a tab of its server" else "Back from it leaves the app",
            on, { c.pair.setDashboardAtStart(it) }, enabled = list.isNotEmpty() || on)
        if (on && list.size > 1) {
            // Names carry their server when the dashboards come from more than one.
            val qualify = list.map { it.server.id }.distinct().size > 1
            PickRow(
                LpIcons.grid, "Which dashboard", "The one that opens",
                options = buildList {
                    // The placeholder exists only when nothing resolves, so current "" always
                    // matches a listed option.
                    if (remembered == null) add(PickOption("", "Choose one", LpIcons.grid))
                    list.forEach { at ->
                        val name = if (qualify) "${at.dash.name} · ${at.server.name}" else at.dash.name
                        add(PickOption(at.key, name, dashboardIcon(at.dash.icon)))
                    }
                },
                current = remembered?.key ?: "",
                onPick = { if (it.isNotEmpty()) c.updateSettings(c.settings.copy(startDashboard = it)) },
            )
        }
        if (on && remembered == null && list.isNotEmpty()) {
            // Either nothing was chosen yet, or the chosen one is no longer there.
            if (st.startDashboard == null)
                NoteLine("Choose which dashboard opens. Until you do, the app opens on Home.",
                    Lp.cyan, LpIcons.infoCircle)
            else
                NoteLine("The dashboard you chose is gone, so the app opens on Home. Pick another above.",
                    Lp.amber, LpIcons.infoCircle)
        }
        // Shown whether or not the switch is on.
        if (list.isEmpty())
            NoteLine("None of your servers has a dashboard for you yet.", Lp.muted, LpIcons.infoCircle)
    }
}

/**
 * The app opening on a dashboard at start: once the way in is clear, loads the
 * dashboards and retries the open until it succeeds, marking the wait while
 * it lasts.
 */
@Composable
fun DashboardAtStart(c: Controller) {
    // Keyed on Unit, so this runs once while the composable stays in place. Leaving the
    // composition cancels it, and the finally below still clears startOpening.
    LaunchedEffect(Unit) {
        // When no start dashboard is wanted, the decision is marked made at once and nothing is
        // loaded or opened.
        if (!c.pair.startWanted()) { c.pair.startDecided = true; return@LaunchedEffect }
        // Wait for the intro, the terms and the VPN offer to be done first.
        while (c.introStage != Controller.IntroStage.NONE || c.termsGate || c.vpnGateShown)
            // The gate fields are polled every 300 ms rather than observed, so the open can begin
            // up to 300 ms after the last gate clears.
            delay(300)
        c.pair.loadAllDashboards()
        // Taken once, before any retry, so every openAtStart call gets this same instant rather
        // than a later one.
        val stale = c.p.now()
        c.pair.startOpening = true
        try {
            // Retries every 250 ms for as long as openAtStart returns false. The try/finally drops
            // startOpening whether the loop ends by success or by cancellation.
            while (!c.pair.openAtStart(stale)) delay(250)
        } finally { c.pair.startOpening = false }
    }
}

/** The full screen shown while the app opens on its start dashboard, with a
 *  text button that skips the wait. */
@Composable
fun StartOpening(c: Controller) {
    // Taps are swallowed while this screen stands.
    Box(Modifier.fillMaxSize().background(Lp.night)
        .pointerInput(Unit) { detectTapGestures(onTap = { }) },
        contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            LoadingDot(size = 28.dp)
            Text("Opening your dashboard", color = Lp.ink, fontSize = 15.sp)
            // Clears startOpening here directly as well as marking the start decided, rather than
            // waiting for the retry loop's finally.
            TextButton(onClick = { c.pair.startDecided = true; c.pair.startOpening = false }) {
                Text("Show the app instead", color = Lp.muted)
            }
        }
    }
}

/** The note shown while there is nothing yet: where [noun] comes from, set up by you when [manual]. */
@Composable
private fun SetupLine(manual: Boolean, noun: String) {
    NoteLine(
        if (manual) "Nothing here yet. Set up $noun on one of your servers and it shows here."
        else "Nothing here yet. The app sets up $noun on your server and it shows here.",
        Lp.muted, LpIcons.infoCircle,
    )
}
