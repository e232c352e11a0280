package org.zalvotix.admin.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TabKind
import org.zalvotix.admin.app.TermTab
import org.zalvotix.admin.app.WebTabRules
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/** The tab row: a Server tab, one tab per open pane tab, then New tab; a web
 * tab adds a toggle for its address strip. */
@Composable
fun ServerTabRow(c: Controller) {
    val tabs = c.paneTabs()
    // With no pane tabs the whole row is skipped, Server tab and New tab included.
    if (tabs.isEmpty()) return
    val selected = c.paneTab()
    val strip: @Composable () -> Unit = {
        StripTab(
            title = "Server",
            kind = TabKind.APP,
            selected = selected == null,
            onClick = { c.showTab(null) },
        )
        for (t in tabs) {
            StripTab(
                title = t.title,
                kind = t.kind,
                tab = t,
                selected = selected == t,
                onClick = { c.showTab(t) },
                onClose = { c.closeAnyTab(t) },
                ended = t.ended,
                menu = { done -> TabMenu(c, t, done, tabs) },
            )
        }
        NewTabButton(c)
    }
    Column(
        Modifier.fillMaxWidth().background(
            Brush.verticalGradient(listOf(Look.palette.dim, Look.palette.bg3)),
        ),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The tabs take the leftover width and scroll, so the address toggle at the end keeps
            // its place.
            Row(
                Modifier.weight(1f).horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { strip() }
            // Selecting the Server tab leaves selected null, so the address toggle appears only
            // while a web tab is on screen.
            if (selected?.kind == TabKind.WEB) {
                run {
                    // Shows or hides the web tab's address strip.
                    val webStrip = c.settings.webStrip
                    // The label names the action a tap performs, not the current state.
                    val label = if (webStrip) "Hide address" else "Show address"
                    PillButton(
                        label,
                        if (webStrip) LpIcons.chevronUp else LpIcons.chevronDown,
                        { c.updateSettings(c.settings.copy(webStrip = !webStrip)) },
                        Modifier.padding(end = 12.dp), PillStyle.TONAL,
                        compact = true,
                    )
                }
            }
        }
        // A 1 dp rule separates the tab row from the content below.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Lp.cardBorder))
    }
}

/**
 * The phone's tab strip: a Dashboard tab, then one tab per open terminal or web
 * page, in a row that scrolls; New tab sits outside the scrolling row so it
 * stays reachable. Tap switches, x closes, long-press opens a menu. When the
 * current tab changes, the strip scrolls just enough to bring it into view,
 * keeping a margin.
 */
@Composable
fun PhoneTabStrip(c: Controller) {
    val tabs = c.openTabs()
    // With no open tabs the strip is not drawn, so New tab isn't shown here either.
    if (tabs.isEmpty()) return
    val scroll = rememberScrollState()
    val selected = c.currentTab()
    // Pixel span (start, end) of the selected tab inside the scrolling row, and
    // the row's visible width, filled in by onGloballyPositioned / onSizeChanged.
    var span by remember { mutableStateOf(0 to 0) }
    var viewWidth by remember { mutableStateOf(0) }
    // Scroll values are in pixels, so the 32 dp margin is converted once for the current density.
    val pad = with(LocalDensity.current) { 32.dp.roundToPx() }
    // When the current tab, its span or the visible width changes, scroll just
    // enough to bring the tab into view, keeping a margin of `pad`.
    LaunchedEffect(selected, span, viewWidth) {
        val (left, right) = span
        // The span stays 0 to 0 until a selected tab reports it, and viewWidth stays 0 until the
        // row is measured; scrolling before both are known would aim at nothing.
        if (viewWidth <= 0 || right <= left) return@LaunchedEffect
        // Example: with pad 64 px, a row 600 px wide at scroll 0 and the tab at 500..700, right +
        // pad = 764 passes 600, so the target is 764 - 600 = 164. A tab at 100..250 with scroll at
        // 200 gives 100 - 64 = 36.
        val target = when {
            left - pad < scroll.value -> left - pad // nudge even a tab near the edge fully into view
            right + pad > scroll.value + viewWidth -> right + pad - viewWidth
            else -> return@LaunchedEffect // already visible
        }
        // The first tab's target is negative (left - pad below 0) and the last tab's can pass the
        // end, so the target is clamped into the scrollable range.
        scroll.animateScrollTo(target.coerceIn(0, scroll.maxValue))
    }
    // No background of its own; it pads past the status bar.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tabs scroll in their own container; the New tab button stays
        // outside it, at the right, so it is always reachable. The row's
        // visible width is measured into `viewWidth`.
        Row(
            Modifier.weight(1f).onSizeChanged { viewWidth = it.width }
                .scrollFadeX(scroll)
                .horizontalScroll(scroll)
                .padding(start = 16.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StripTab(
                "Dashboard", TabKind.APP, selected = selected == null,
                onClick = { c.showTab(null) }, compact = true,
                measure = { a, b -> span = a to b },
            )
            // Every tab passes measure; only the one that is selected actually reports.
            for (t in tabs) StripTab(
                shortTitle(tabTitle(c, t)), t.kind, tab = t, selected = selected == t,
                onClick = { c.showTab(t) }, onClose = { c.closeAnyTab(t) },
                ended = t.ended, compact = true,
                menu = { done -> TabMenu(c, t, done, tabs) },
                measure = { a, b -> span = a to b },
            )
        }
        Box(Modifier.padding(start = 0.dp, top = 0.dp, end = 16.dp, bottom = 0.dp)) {
            NewTabButton(c, size = 40.dp)
        }
    }
}

/** Cuts a tab title longer than 16 characters to 15, ending in an ellipsis. */
fun shortTitle(s: String): String =
    if (s.length > 16) s.take(15).trimEnd() + "…" else s

@Composable
private fun NewTabButton(c: Controller, size: Dp = 36.dp) {
    // Setting newTabAsk is all this does; NewTabDialog shows while it stays true.
    Box(
        Modifier.size(size).iconBoxFill(Lp.cyan, RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClickLabel = "New tab") { c.newTabAsk = true },
        contentAlignment = Alignment.Center,
    ) { Icon(LpIcons.plus, "New tab", Modifier.size(18.dp), tint = Lp.cyan) }
}

/** One tab in a strip: an icon, the title and an optional close button;
 * long-press opens [menu] when one is given.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun StripTab(
    title: String,
    kind: TabKind,
    tab: TermTab? = null,
    selected: Boolean,
    onClick: () -> Unit,
    onClose: (() -> Unit)? = null,
    ended: Boolean = false,
    compact: Boolean = false,
    /** Long-press menu for the tab, given the dismiss callback; null = none. */
    menu: (@Composable ColumnScope.(dismiss: () -> Unit) -> Unit)? = null,
    /** Reports the selected tab's start and end x in its parent, for the scroll to the current tab. */
    measure: ((Int, Int) -> Unit)? = null,
) {
    val shape = RoundedCornerShape(12.dp)
    // A skin can paint this tab itself; without skin art the tab uses the cyan
    // fill when selected and glass otherwise.
    val art = BrandSkin.current?.let { s ->
        (if (selected) s.tabSelected else null) ?: s.tab
    }
    // Each tab keeps its own menu state, so only the long-pressed tab's menu opens.
    var menuOpen by remember { mutableStateOf(false) }
    // Only the selected tab attaches the position callback, so span always describes the current
    // tab even though every tab is given measure.
    Box(Modifier.then(if (selected && measure != null)
        Modifier.onGloballyPositioned { co ->
            val l = co.positionInParent().x.toInt(); measure(l, l + co.size.width) }
    else Modifier)) {
    // The end padding is smaller with a close button, whose own touch box already leaves space
    // after the title.
    Row(
        Modifier.height(if (compact) 40.dp else 36.dp).then(
            if (art == null) (if (selected) Modifier.iconBoxFill(Lp.cyan, shape)
            else Modifier.glass(shape))
            else Modifier.skinArt(art),
        ).combinedClickable(
            role = Role.Tab,
            onClick = onClick,
            onLongClick = menu?.let { { menuOpen = true } },
        ).padding(start = 10.dp, end = if (onClose != null) 4.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Order matters: a web tab that is both a backup host and a panel wears the backup mark,
        // and a panel tab wears the logo even when its site is known.
        when {
            // Only the compact App tab shows the logo; the wide Server tab falls through to the
            // home icon.
            kind == TabKind.APP && compact -> Logo(18)
            // A backup host's tab wears the backup mark.
            kind == TabKind.WEB && tab?.backup == true -> Icon(
                backupMark, null, Modifier.size(18.dp),
                tint = Color.Unspecified,
            )
            // A panel tab wears the portal's own mark, not a generic globe.
            kind == TabKind.WEB && tab?.panel == true -> Logo(18)
            // A web tab with a known site wears that site's mark; anything
            // else falls through to the generic icon below.
            kind == TabKind.WEB && tab?.site != null ->
                ProviderLogo(tab.site, 18.dp, tab.site)
            else -> Icon(
                when (kind) {
                    // Any kind other than APP or WEB gets the terminal icon.
                    TabKind.APP -> LpIcons.home; TabKind.WEB -> LpIcons.globe; else -> LpIcons.terminal
                }, null, Modifier.size(16.dp),
                tint = if (selected) Lp.cyan else Lp.muted,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Skin art text colour overrides the dimmed colour of an ended tab. Only wide tabs cap the
        // title width; compact tabs rely on shortTitle.
        Text(
            title,
            color = art?.text ?: if (ended) Lp.faint else Lp.ink,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            modifier = if (compact) Modifier else Modifier.widthIn(max = 200.dp),
        )
        if (onClose != null) {
            Spacer(Modifier.width(4.dp))
            // The close target is 28 or 32 dp around a 13 dp icon, so it stays easy to hit.
            Box(
                Modifier.size(if (compact) 32.dp else 28.dp).clip(CircleShape)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) { Icon(LpIcons.x, "Close the tab", Modifier.size(13.dp), tint = Lp.muted) }
        }
    }
    // The menu is composed inside the tab's Box so it drops down from that tab.
    menu?.let {
        LpDropdownMenu(menuOpen, { menuOpen = false }) {
            it { menuOpen = false }
        }
    }
    }
}

@Composable
private fun TabMenu(c: Controller, tab: TermTab, dismiss: () -> Unit, all: List<TermTab>) {
    DropdownMenuItem(
        text = { Text("Close this tab") },
        onClick = { dismiss(); c.closeAnyTab(tab) },
        leadingIcon = { Icon(LpIcons.x, null, Modifier.size(16.dp)) },
    )
    // "Close other tabs" appears only when another tab exists.
    if (all.size > 1) DropdownMenuItem(
        text = { Text("Close other tabs") },
        onClick = { dismiss(); c.closeOtherTabs(tab, all) },
        leadingIcon = { Icon(LpIcons.x, null, Modifier.size(16.dp)) },
    )
}

@Composable
fun TabPane(c: Controller, tab: TermTab) {
    // Any kind other than WEB opens as a terminal.
    if (tab.kind == TabKind.WEB) WebPane(c, tab) else TerminalPane(c, tab)
}

@Composable
private fun WebPane(c: Controller, t: TermTab) {
    val s = t.session
    // The live session's address wins, then the tab's stored url; with neither the address is
    // empty and Open in browser does nothing.
    val url = s?.address ?: t.url ?: ""
    Column(Modifier.fillMaxSize()) {
        // The address strip, shown when the webStrip setting is on: back,
        // reload, the address and a way out to the system browser.
        if (c.settings.webStrip) {
            Row(
                Modifier.fillMaxWidth().background(Look.palette.dim)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without a session, Back and Reload do nothing.
                TouchIconButton(onClick = { s?.back() }) {
                    Icon(LpIcons.chevronLeft, "Back", Modifier.size(20.dp))
                }
                TouchIconButton(onClick = { s?.reload() }) {
                    Icon(
                        LpIcons.refresh, "Reload",
                        Modifier.size(20.dp).spin(s?.loading == true), tint = Lp.cyan,
                    )
                }
                // A panel tab shows the short name for its address.
                Box(
                    Modifier.weight(1f).height(36.dp).clip(RoundedCornerShape(12.dp))
                        .background(Skin.inset)
                        .border(1.dp, Lp.cardBorder, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart,
                ) {
                    // Panel tabs show WebTabRules.nameFor(url) in place of the raw address.
                    Text(if (t.panel) WebTabRules.nameFor(url) else url, color = Lp.muted,
                        fontSize = 13.sp, maxLines = 1)
                }
                // Opens the address in the system browser.
                PillButton("Open in browser", LpIcons.external,
                    { if (url.isNotBlank()) c.openSystem(url) },
                    Modifier, PillStyle.PRIMARY, compact = true)
            }
        }
        FillBarHost(c, t)
        Box(Modifier.weight(1f).fillMaxWidth().padding(WebInset.edges)) {
            // Without a session the page area stays empty under the strip.
            s?.Content(Modifier.fillMaxSize(), c.settings.uiScale)
        }
    }
}

/** The card shown in place of the web viewer while it is being set up, or
 * when it failed to start. */
@Composable
fun WebViewerCard(
    failed: Boolean, downloading: Boolean, percent: Float, message: String?,
    onBrowser: () -> Unit,
) {
    LpCard(Modifier.widthIn(max = 520.dp).fillMaxWidth()) {
        CardTitle(
            LpIcons.globe,
            if (failed) "The web viewer couldn't start" else "Getting the web viewer ready",
            if (failed) null else "Pages open inside ${Brand.name} from now on",
        )
        EntryBox {
            // With a null message only the progress bar, if any, shows.
            if (message != null) {
                Text(message, color = Lp.muted, fontSize = 13.sp)
            }
            if (downloading) {
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(progress = { percent }, modifier = Modifier.fillMaxWidth(),
                    color = Lp.cyan, trackColor = Color.Transparent)
            }
        }
        // Always offered: the system browser as the fallback.
        PillButton("Open in my browser instead", LpIcons.external, onBrowser,
            Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }
}

/** "New tab" asks what to open: each server lists what it can open, the
 * server on screen first.
 */
@Composable
fun NewTabDialog(c: Controller) {
    if (!c.newTabAsk) return
    val close = { c.newTabAsk = false }
    // The server on screen leads the list; the rest follow.
    val pick = c.selectedServer ?: c.pageServer
    // The picked server always leads, even if it is a paired member; the rest skip it by id and
    // drop any server whose paired isMember is true.
    val servers = listOfNotNull(pick) + c.servers.filter {
        it.id != pick?.id && it.paired?.isMember != true
    }
    LpSheet("New tab", "What to open", close,
        icon = LpIcons.plus) {
        servers.forEach { s ->
            val items = newTabItems(c, s)
            // A server with nothing to offer gets no card at all.
            if (items.isEmpty()) return@forEach
            PageCard(LpIcons.server, s.name) {
                items.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item.text) },
                        onClick = { close(); item.go() },
                        leadingIcon = { Icon(item.icon, null) },
                    )
                }
            }
        }
        // Items are built again per server here; the hint shows only when no server offers
        // anything.
        if (servers.none { newTabItems(c, it).isNotEmpty() }) {
            Fact("Nothing to open yet: add a server first.", LpIcons.infoCircle)
        }
        PillButton("Cancel", LpIcons.x, close, Modifier.fillMaxWidth(),
            PillStyle.PRIMARY)
    }
}

/** What a server can open: its panel, its Resources page, a terminal, its
 * console and its hosting company's panel. */
fun newTabItems(c: Controller, s: Server): List<MenuItem> {
    val items = mutableListOf<MenuItem>()
    // Only UNREACHABLE counts as offline; a server with no reach entry yet is treated as
    // reachable.
    val offline = c.reach[s.id] == Reach.UNREACHABLE
    val host = c.backupServers.isBackupServer(s)
    // The panel, Resources and terminals need the server reachable; a backup
    // host offers its own page instead of the portal's.
    if (!offline) {
        // && binds tighter than ||, so the webUrl test applies only to the runsZalvoTix branch;
        // a paired server or a backup host with SSH offers the page without any web address.
        if (s.paired != null || (host && c.hasSsh(s)) || s.runsZalvoTix == true && !s.webUrl.isNullOrBlank()) items += MenuItem(
            if (host) LpIcons.drive else LpIcons.home,
            if (host) "LibreBackup" else "ZalvoTix",
            if (host) "Its own page" else "Its control panel",
        ) { c.openPanel(s, background = true) }
        // The portal's Resources page: CPU, memory and disk.
        if (s.runsZalvoTix == true && !host &&
            (s.paired != null || c.hasSsh(s) || !s.webUrl.isNullOrBlank())
        ) items += MenuItem(
            LpIcons.activity, "Resources", "CPU, memory and disk",
        ) { c.openPanel(s, "/admin/system", background = true) }
        // A terminal needs SSH plus either a built-in terminal or an SSH runner the ssh layer can
        // drive; wide screens open it with ssh, phones with phoneTerminal.
        if (c.hasSsh(s) && (c.p.device.canTerminal || c.p.device.canRunSsh && c.ssh.canDrive)) items += MenuItem(
            LpIcons.terminal,
            "Terminal",
            "A command line on the server",
        ) { if (c.wide) c.ssh(s) else c.phoneTerminal(s, true) }
        // Wide screens also offer the terminal in the other place than the
        // terminalIn setting names.
        if (c.wide && c.hasSsh(s) && c.p.device.canTerminal && c.p.terminals.available) items += if (c.settings.terminalIn == "window") MenuItem(
            LpIcons.terminal, "Terminal in a tab", "Inside this window",
        ) { c.openTerminal(s) }
        else MenuItem(LpIcons.terminal, "Terminal in a window", "In your terminal program") {
            c.sshExternal(s)
        }
    }
    // The console sits outside the offline check, so it is offered even when the server can't be
    // reached.
    if (c.hasConsole(s)) items += if (c.settings.consoleIn == "browser") MenuItem(
        LpIcons.monitor, "Console in a tab", "The company's screen, inside this window",
    ) { c.console(s, false) }
    else MenuItem(LpIcons.external, "Console in your browser", "The company's screen, in your own browser") {
        c.console(s, true)
    }
    // The hosting company's own panel, when its address is known.
    val hosting = c.hostingOf(s)
    // With no known panel address there is no item; an unnamed company is shown as "Hosting
    // company panel".
    hosting.panel?.let { address ->
        val who = hosting.company?.name ?: "Hosting company"
        items += MenuItem(LpIcons.external, "$who panel", "Where the server is rented") {
            c.openUrl(address)
        }
    }
    return items
}
