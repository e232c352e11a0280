package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.api.Extensions
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

// The top-navigation layout and the card grids it shares with the server pages.

/**
 * A grid laid out as ROWS, so every card in a row is as tall as the TALLEST one. A short last row is
 * padded with empty cells so the columns stay aligned.
 */
@Composable
fun <T> GridOf(items: List<T>, cols: Int, gap: Dp, cell: @Composable (T) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        // chunked throws on a size below one, so a zero or negative column count lays out one card
        // per row. An empty list gives no rows at all.
        items.chunked(cols.coerceAtLeast(1)).forEach { row ->
            // `IntrinsicSize.Max` makes the row as tall as its tallest cell.
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                for (item in row) {
                    // Every cell takes an equal share of the width and the row's full height.
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                        cell(item)
                    }
                }
                // This pads a short last row so its cells keep the same width as full rows. For
                // example, 5 items in 3 columns leave 2 in the last row, so one spacer fills the
                // third slot. A negative count runs no times.
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** The top-navigation layout: the navigation bar, the server tab row, then the content pane. */
@Composable
fun TopNavLayout(c: Controller) {
    // Load the data on entry when nothing has been probed yet.
    LaunchedEffect(Unit) { if (c.reach.isEmpty()) c.refresh() }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopNavBar(c)
        ServerTabRow(c)
        // The bars stay fixed; the pane takes the remaining height.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            PaneContent(c)
        }
    }
}

// A frosted navigation bar across the top: the logo and brand name, the tabs (dashboard, the open
// server, notifications, networks, extension pages and settings) in a scrolling row, then the server
// status chips, refresh and add on the right.

@Composable
private fun TopNavBar(c: Controller) {
    val skin = BrandSkin.current

    val navShape = RoundedCornerShape(16.dp)

    // "Add" offers a server, an invite or an extra device. The sheet opens only when inviting is
    // possible; otherwise the add button goes straight to the installer.
    var addSheet by remember { mutableStateOf(false) }
    // The "Add a device" menu, opened from the Add sheet.
    var addDevice by remember { mutableStateOf(false) }
    // The device menu is a separate flag from the sheet, so it can open from the sheet's third
    // item.
    if (addDevice) AddDeviceMenu(c, close = { addDevice = false })
    if (addSheet) {
        val addItems = listOf(
            MenuItem(LpIcons.server, "Add a server", "One you have, or a new one",
                go = { c.installer.open() }),
            MenuItem(LpIcons.mail, "Invite someone", "A new person, with their own account",
                go = { c.inviteWizard.start() }),
            MenuItem(LpIcons.phone, "Add a device", "Another phone or computer for you or someone already there",
                go = { addDevice = true }),
        )
        OptionsSheet("Add", null, addItems, close = { addSheet = false })
    }

    // The skin's header art replaces the glass frame when the skin has one.
    val frame = Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp)
    val frameDraw = skin?.header
    val navDraw = if (frameDraw != null) Modifier.skinArt(frameDraw) else Modifier.glass(navShape)
    Row(
        frame.then(navDraw).padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Logo(30)
        Spacer(Modifier.width(10.dp))
        Text(Brand.name, style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
            fontWeight = FontWeight.Bold, fontFamily = skinTitleFont(), maxLines = 1)
        Spacer(Modifier.width(20.dp))

        // The tabs scroll sideways; the status and action boxes to the right stay in reach.
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A server counts as open only on the Home screen. On any other screen its tab is
            // hidden even while it stays selected.
            val openServer = c.selectedServer.takeIf { c.screen == Screen.Home }

            // Dashboard is marked only on Home with no server open, so it and the server tab are
            // never both selected.
            val onDashboard = c.screen == Screen.Home && openServer == null
            NavTab("Dashboard", LpIcons.home, onDashboard) { c.screen = Screen.Home; c.select(null) }

            // The open server rides along as its own tab.
            if (openServer != null)
                NavTab(openServer.name, LpIcons.server, true, srv = openServer) { c.screen = Screen.Home }

            // Notifications, networks and the extension pages go through the layout ordering as one
            // list, keyed by id ("ext:" + page id for the extension pages).
            class Cur(val id: String, val node: @Composable () -> Unit)
            // Notifications appear only when there are any and the page is not hidden. The unread
            // tag is red while notices are failing, otherwise cyan, and it is dropped at zero.
            val notices = if (c.notices.hasAny() && !Extensions.isHidden("notifications")) listOf(Cur("notifications") {
                    val count = c.notices.unread()
                    NavTab("Notifications", if (c.notices.paused) LpIcons.bellOff else LpIcons.bell,
                        c.screen == Screen.Notices,
                        meta = if (count > 0) count.toString() to (if (NeedsCount.noticesFailing(c)) Lp.red else Lp.cyan) else null,
                    ) { c.notices.loadAll(); c.screen = Screen.Notices }
                }) else emptyList()
            // The tag shows the connected count only when it is above zero.
            val networks = if (c.p.networks.available && !Extensions.isHidden("networks")) listOf(Cur("networks") {
                    NavTab("Networks", LpIcons.shield,
                        c.screen == Screen.Networks || c.screen is Screen.NetworkView
                            || c.screen is Screen.ServerNetwork,
                        meta = c.networks.connectedCount().takeIf { it > 0 }?.let { "$it on" to Lp.green },
                    ) { c.screen = Screen.Networks }
                }) else emptyList()
            val pageCurs = c.ext.topPages().map { page ->
                Cur("ext:${page.id}") {
                    NavTab(page.title, page.icon, (c.screen as? Screen.Ext)?.id == page.id) { c.openExt(page.id) }
                }
            }

            for (cur in Extensions.ordered(notices + networks + pageCurs) { it.id })
                // Keying by id keeps each tab's composition state with its tab when the ordering
                // moves tabs around.
                key(cur.id) { cur.node() }

            // The amber tag appears only when something in settings needs attention.
            val settingsNeed = NeedsCount.settings(c).takeIf { it > 0 }
            NavTab("Settings", LpIcons.gear, c.screen == Screen.Settings ||
                    c.screen is Screen.SettingsPage || c.screen is Screen.Account,
                meta = settingsNeed?.let { it.toString() to Lp.amber }) { c.screen = Screen.Settings }
        }

        Spacer(Modifier.width(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Status: "<n> online", or "<n> offline" as soon as one is down.
            if (c.servers.isNotEmpty()) {
                // A server with no reach entry counts as neither offline nor online. With 3
                // servers, 2 online and 1 unprobed, the chip reads "2 online".
                val down = c.servers.count { c.reach[it.id] == Reach.UNREACHABLE }
                // One unreachable server is enough to switch the chip to the offline count in red.
                val (statText, statIcon, statTint) = if (down > 0)
                    Triple("$down offline", LpIcons.x, Lp.red)
                else
                    Triple("${c.servers.count { c.reach[it.id] == Reach.ONLINE }} online", LpIcons.check, Lp.green)
                MetaChip(statText, statIcon, statTint)
                // The total of everything waiting for the user, for operators only.
                if (!c.memberMode) {
                    // The chip appears only when the total is above zero.
                    val totalWaiting = NeedsCount.totalAll(c).takeIf { it > 0 }
                    totalWaiting?.let { MetaChip(NeedsCount.needWords(it), LpIcons.warn, Lp.amber) }
                }
            }
            // Refresh, over everything at once.
            HeaderBox("Check again", onClick = { c.refresh() }) {
                Icon(LpIcons.refresh, null,
                    Modifier.size(20.dp).spin(c.refreshing), Lp.cyan)
            }
            // One plus for every kind of addition.
            if (!c.memberMode) HeaderBox("Add",
                onClick = { if (inviteAvailable(c)) addSheet = true else c.installer.open() },
            ) { PlusGlyph() }
        }
    }
}

/** One tab of the top navigation bar: an icon (or the server's own icon), a label and an optional tag.
 *  While a skin is active its tab art and text color replace the default cyan look. */
@Composable
private fun NavTab(
    label: String, icon: ImageVector, selected: Boolean,
    meta: Pair<String, Color>? = null, srv: Server? = null, onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // The selected tab uses the skin's selected art when it has one, else its plain tab art.
    val sk = BrandSkin.current
    // A skin without selected-tab art uses its plain tab art for the selected tab too.
    val skTab = sk?.let { if (selected) it.tabSelected ?: it.tab else it.tab }
    Row(
        // Without skin art, a cyan box with a cyan stroke marks the selected tab.
        Modifier.height(40.dp)
            .then(skTab?.let { Modifier.skinArt(it) }
                ?: Modifier.clip(shape)
                    .background(if (selected) Lp.cyanSoft else Color.Transparent)
                    .then(if (selected) Modifier.border(1.dp, Lp.cyan, shape) else Modifier))
            .clip(shape)
            .semantics { this.selected = selected }
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A server tab shows the server's own icon, and the icon argument is not drawn.
        if (srv != null) {
            ServerIcon(srv, 20.dp)
        } else {
            Icon(icon, null, Modifier.size(17.dp),
                skTab?.text ?: if (selected) Lp.cyan else Lp.muted)
        }
        Spacer(Modifier.width(8.dp))
        // The selected tab is not larger but bolder.
        Text(
            label,
            color = skTab?.text ?: if (selected) Lp.ink else Lp.ink.copy(alpha = 0.85f),
            fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
        )
        if (meta != null) {
            Spacer(Modifier.width(8.dp))
            Tag(meta.first, meta.second)
        }
    }
}

/** The column count for the server grid at the given width. */
fun gridCols(width: Dp): Int = when {
    width >= 1000.dp -> 3
    width >= 520.dp -> 2
    else -> 1
}

/** The servers as a grid of cards, opening a server on tap. */
@Composable
fun ServerGrid(c: Controller, servers: List<Server>) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        GridOf(servers, gridCols(maxWidth), Spacing.cardGap) { s -> ServerGridCard(c, s) }
    }
}

/** What the server is, as one line under its name. */
private fun roleLine(s: Server): String = when (Roles.of(s)) {
    org.zalvotix.admin.app.Role.ZALVOTIX -> "ZalvoTix server"
    org.zalvotix.admin.app.Role.BACKUP -> "Backup Server"
    org.zalvotix.admin.app.Role.MEMBER -> "A server you joined"
    org.zalvotix.admin.app.Role.OTHER -> "Server"
}

/** One server card: icon, name and role, its state, the worst disk while online, and an Open button. */
@Composable
internal fun ServerGridCard(c: Controller, s: Server) {
    // A server not yet probed is treated as UNKNOWN for both the state chip and the disk check.
    val reach = c.reach[s.id] ?: Reach.UNKNOWN
    // The whole card is one open target.
    val openServer = { c.screen = Screen.Home; c.select(s.id) }
    LpCard(Modifier.fillMaxHeight().clickable(
        onClickLabel = "Open ${s.name}", role = Role.Button, onClick = openServer)) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            ServerIconDot(c, s, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                OneLine(s.name, MaterialTheme.typography.titleMedium)
                // The role, then the host (or the SSH alias when the host is blank).
                OneLine(listOfNotNull(roleLine(s), s.host.ifBlank { s.sshAlias }).joinToString(" · "),
                    MaterialTheme.typography.bodySmall, Lp.muted)
            }
        }
        VSpace(14)
        // The state as a row: a word, then a chip.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("State", color = Lp.muted, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f))
            val busyNow = c.busyVerb(s)
            when {
                // Something is running for this server: a spinner with the current phase.
                busyNow != null -> LoadingChip(if (busyNow.startsWith("Waiting")) busyNow else "$busyNow…")
                // Until the chips are ready, the reach alone.
                !c.chipsReady(s) -> {
                    val (tint, word) = reachLook(reach)
                    MetaChip(word, null, tint)
                }
                // Otherwise the first of the row's chips.
                else -> RowChips.of(c, s, false).firstOrNull()?.let { chip ->
                    MetaChip(chip.text, null, chip.tint, onClick = chip.go)
                }
            }
        }
        // Disk: the worst disk from the health doc, or from the status while the doc is missing;
        // shown only while the server is online.
        val disk = c.health.doc(s)?.worstDisk?.let { it.usedPct.toInt() to it.mount }
            ?: c.status[s.id]?.worstDisk?.let { it.pct to it.mount }
        // Disk figures are hidden unless the server is online, even when older numbers exist.
        if (disk != null && reach == Reach.ONLINE) {
            VSpace(12)
            val (pct, mount) = disk
            // 90 and up is red, 80 to 89 amber, below 80 green.
            val color = when { pct >= 90 -> Lp.red; pct >= 80 -> Lp.amber; else -> Lp.green }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Disk", color = Lp.muted, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f))
                // A normal value stands in ink; amber and red show as such.
                Text(
                    "$pct% of $mount", color = if (color == Lp.green) Lp.ink else color,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(6.dp))
            val barShape = RoundedCornerShape(50)
            Box(
                Modifier.fillMaxWidth().height(8.dp).clip(barShape).background(Skin.inset),
            ) {
                Box(
                    Modifier.fillMaxWidth(pct.coerceIn(2, 100) / 100f).fillMaxHeight().clip(barShape).background(color),
                )
            }
        }
        // A flexing spacer anchors the action at the card bottom.
        Spacer(Modifier.weight(1f).heightIn(min = 14.dp))
        SecondaryButton("Open", LpIcons.arrowRight, onClick = openServer,
            modifier = Modifier.fillMaxWidth())
    }
}

/**
 * The server page header: a cover (the skin's backdrop, or a gradient of the accent colors) with the
 * server icon on its lower rim, the name in the title face, a clickable subtitle under it, and the
 * caller's chips on the right.
 */
@Composable
fun ServerBanner(
    c: Controller, s: Server, subtitle: String, onSubClick: () -> Unit,
    chips: @Composable RowScope.() -> Unit,
) {
    val skin = BrandSkin.current
    val backdrop = skin?.backdrop?.let { SkinAssets.image(it) }
    // The gradient and the name coloring need at least two colors. A skin with fewer falls back to
    // the cyan and palette pair.
    val accent = skin?.titleAccent?.takeIf { it.size >= 2 } ?: listOf(Lp.cyan, Look.palette.second)
    // The cover sits inset from the card's edge by a share of the skin's container border.
    val insetW = skin?.container?.width?.let { maxOf(it.left, it.top) } ?: 0f
    val inset = (insetW * 0.6f).coerceAtLeast(6f).dp
    val bannerShape = RoundedCornerShape(12.dp)
    Column(Modifier.fillMaxWidth().glass(Skin.card)) {
        Box(
            Modifier.fillMaxWidth().height(96.dp)
                .padding(start = inset, top = inset, end = inset)
                .clip(bannerShape)
                .drawBehind {
                    if (backdrop != null) {
                        // Scale the backdrop to cover the box, centered.
                        val s = kotlin.math.max(size.width / backdrop.width, size.height / backdrop.height)
                        val dw = backdrop.width * s
                        val dh = backdrop.height * s
                        drawImage(backdrop, dstOffset = IntOffset(((size.width - dw) / 2f).toInt(), ((size.height - dh) / 2f).toInt()),
                            dstSize = IntSize(dw.toInt(), dh.toInt()), filterQuality = FilterQuality.Medium)
                    } else {
                        drawRect(Brush.linearGradient(accent.map { it.copy(alpha = 0.55f) }))
                    }
                    // This darkening is drawn over both the backdrop and the gradient, so the
                    // lower rim is always shaded.
                    drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.35f))))
                },
        )
        // The icon straddles the cover's lower rim.
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, bottom = 16.dp).offset(y = (-22).dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            ServerIconDot(c, s, 56.dp)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f).padding(bottom = 2.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The skin's accent colors paint the name when it has at least two.
                val name = skin?.titleAccent?.takeIf { it.size >= 2 }?.let { accentTitle(s.name, it, 1) }
                    ?: AnnotatedString(s.name)
                Text(name, style = MaterialTheme.typography.headlineMedium, fontFamily = skinTitleFont(), maxLines = 1)
                // A blank subtitle leaves no line and no click target.
                if (subtitle.isNotBlank()) OneLine(subtitle, MaterialTheme.typography.bodyMedium, Lp.muted,
                    Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClickLabel = "Show the details", role = Role.Button, onClick = onSubClick))
            }
            Spacer(Modifier.width(12.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { chips() }
        }
    }
}

/**
 * The server page's section cards: one card per built-in section, then one per extension tab, in a
 * grid whose column count follows the width. The open one is marked.
 */
@Composable
fun SectionCardGrid(
    c: Controller,
    s: Server,
    sections: List<ServerSection>,
    icon: (ServerSection) -> ImageVector,
    chip: (ServerSection) -> Pair<String, Color>?,
) {
    // The extension tabs stand here as cards beside the built-in sections.
    val appTabs = c.ext.tabGroups(s).toList().flatMap { it.second }
    class Card(val title: String, val icon: ImageVector, val on: Boolean, val chip: Pair<String, Color>?, val go: () -> Unit)
    // Built-in sections come first, then extension tabs in the order the tab groups list them.
    val cards = sections.map { n -> Card(n.title, icon(n), c.onSection(n), chip(n)) { c.section = n } } +
        appTabs.map { t ->
            val badge = c.ext.chipsFor(s, t.id).firstOrNull()
            Card(t.title, t.icon, c.extTab == t.id,
                // An extension chip carries a text and a tone.
                badge?.let { it.text to extToneColor(it.tone) }) { c.openExtTab(s, t.id) }
        }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The section tiles are narrower than server cards. 900dp and up gives 4 columns, 600 to
        // 899 gives 3, and anything smaller gives 2.
        val columns = when { maxWidth >= 900.dp -> 4; maxWidth >= 600.dp -> 3; else -> 2 }
        GridOf(cards, columns, 10.dp) { card ->
            // Icon over label on a tile; the open card's tile is solid cyan, the rest soft.
            Column(
                Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp))
                    .background(if (card.on) Lp.cyan else Lp.cyanSoft)
                    .clickable(role = Role.Tab, onClick = card.go)
                    .padding(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                card.chip?.let { (text, tint) -> Tag(text, tint) }
                Icon(card.icon, null, Modifier.size(22.dp), if (card.on) Color.White else Lp.cyan)
                Spacer(Modifier.height(6.dp))
                Text(card.title, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}

/** The glyph of the header's Add box. */
@Composable
private fun PlusGlyph() {
    Icon(LpIcons.plus, null, Modifier.size(20.dp), Lp.cyan)
}
