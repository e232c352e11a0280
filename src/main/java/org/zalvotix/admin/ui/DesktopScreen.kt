/*
 * Builds the desktop admin window: a fixed-width sidebar, a thin divider, and a detail column with
 * a server tab row above the main pane. DesktopLayout either hands the whole window to
 * TopNavLayout or arranges Sidebar beside PaneContent. The sidebar reads and writes Controller
 * fields such as screen, search, searchOpen and selected directly, so a click there changes what
 * PaneContent picks on the next recomposition. Sheet visibility for the Add menu and the device
 * sheet lives in remembered state inside Sidebar, while the search text is shared through
 * Controller and the focus requester comes from the caller. SideItem draws one server row and
 * exposes move-up and move-down accessibility actions driven by a Reorder.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.api.Extensions
import org.zalvotix.admin.app.Badge
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Server

@Composable
fun BoxScope.PaneContent(c: Controller) {
    val tab = c.paneTab()
    // termPage is ignored unless the screen is Home, so leaving Home hides the terminal without
    // clearing it.
    val term = if (c.screen == Screen.Home) c.termPage else null
    when {
        // Keying by the terminal's id makes a switch to another terminal start fresh remembered
        // state instead of reusing the previous one's.
        term != null -> androidx.compose.runtime.key(term.id) {
            PhoneTerminalScreen(c, term, true)
        }
        tab != null -> androidx.compose.runtime.key(tab.id) {
            TabPane(c, tab)
        }
        else -> {
            // Only this fallback branch adds PaneScrollbar; terminal and tab panes draw none here.
            if (c.screen == Screen.Home) DetailPane(c) else OtherScreen(c)
            PaneScrollbar()
        }
    }
}

/**
 * The sidebar keeps this width, and the detail column takes the rest through weight(1f).
 */
private val SidebarWidth = 320.dp

@Composable
fun DesktopLayout(c: Controller, searchFocus: FocusRequester) {
    // Top-nav mode replaces the sidebar layout entirely.
    if (Layouts.topNav) {
        TopNavLayout(c)
        return
    }
    Row(Modifier.fillMaxSize()) {
        Sidebar(c, searchFocus, Modifier.width(SidebarWidth).fillMaxHeight())
        // Faint divider between sidebar and detail, no shadow.
        Box(Modifier.width(1.dp).fillMaxHeight().background(Lp.cardBorder))
        Column(Modifier.weight(1f).fillMaxHeight()) {
            ServerTabRow(c)
            // weight(1f) gives the pane whatever height is left under ServerTabRow.
            Box(Modifier.weight(1f).fillMaxWidth()) { PaneContent(c) }
        }
    }
}

@Composable
fun Sidebar(c: Controller, searchFocus: FocusRequester, modifier: Modifier) {
    // LaunchedEffect(Unit) runs once when the sidebar first composes, and it only refreshes when
    // reach is still empty, so an existing result is not fetched again.
    LaunchedEffect(Unit) { if (c.reach.isEmpty()) c.refresh() }
    val listState = rememberLazyListState()
    // Bounds of the scrolling list in root coordinates.
    val sidebarBounds = remember { mutableStateOf<Rect?>(null) }
    var addMenuOpen by remember { mutableStateOf(false) }
    // A second sheet, opened from the Add menu's device item.
    var addDeviceOpen by remember { mutableStateOf(false) }
    // isNotBlank means text of only spaces does not count as searching, while the search box uses
    // isEmpty for its placeholder.
    val searching = c.search.isNotBlank()
    val groups = c.visibleGroups()
    // all() on an empty list is true, so having no groups at all also counts as every group empty.
    val allGroupsEmpty = groups.all { it.second.isEmpty() }
    // Known domain names that contain the typed text, at most eight.
    val webMatches = run {
        // Example: typing " Web " gives the query "web"; names are lowercased before distinct(),
        // so two names differing only by case count once, then matches are sorted and cut to
        // eight.
        val q = c.search.trim().lowercase()
        if (q.isEmpty()) emptyList() else {
            val candidates = c.domains.inventory.values.flatten().map { it.name } + c.settings.domains.map { it.name }
            candidates.map { it.lowercase() }.distinct().filter { it.contains(q) }.sorted().take(8)
        }
    }

    // The sidebar fills the full window height and the detail area sits
    // beside it via the parent Row.
    Column(modifier.background(Look.palette.dim)) {
        // The front-page button is highlighted only on Home with no server selected.
        val dashSelected = c.screen == Screen.Home && c.selected == null
        val dashShape = RoundedCornerShape(14.dp)
        val dashModifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 12.dp).height(60.dp).darkBox(
            dashSelected,
            dashShape,
        )
        Row(
            modifier = dashModifier
                .clickable(onClickLabel = "Front page", role = Role.Button) {
                    // Both steps are needed: setting Home alone would leave a selected server
                    // marked and the button unhighlighted.
                    c.screen = Screen.Home; c.select(null)
                }.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(LpIcons.Home, null, Modifier.size(22.dp),
                tint = if (dashSelected) Lp.cyan else Lp.muted)
            Spacer(Modifier.width(12.dp))
            Text("Dashboard", Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp, lineHeight = 20.sp))
        }

        // Device sheet, opened from the Add menu.
        if (addDeviceOpen) AddDeviceMenu(c) { addDeviceOpen = false }

        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SideAction(
                label = "Search",
                icon = LpIcons.Search,
                description = "Search servers and web addresses",
                active = c.searchOpen,
                spinning = false,
                modifier = Modifier.weight(1f),
            ) {
                // Closing also empties the text, because non-blank text alone keeps the search box
                // shown.
                if (c.searchOpen) { c.searchOpen = false; c.search = "" } else c.searchOpen = true
            }
            // Hidden in member mode; when inviteAvailable is false the click goes straight to the
            // installer and the Add menu never opens.
            if (!c.memberMode) SideAction("Add", LpIcons.Plus, "Add", false, false, Modifier.weight(1f)) {
                if (inviteAvailable(c)) addMenuOpen = true else c.installer.open()
            }
            // The icon spins while c.refreshing is true.
            SideAction("Check", LpIcons.Refresh, "Check again", false, c.refreshing, Modifier.weight(1f)) { c.refresh() }
        }

        // The Add menu: a server, an invitation, or a device.
        if (addMenuOpen) {
            // close resets addMenuOpen; the device item sets addDeviceOpen, which shows
            // AddDeviceMenu above the action row.
            OptionsSheet(
                title = "Add",
                subtitle = null,
                items = listOf(
                    MenuItem(LpIcons.Server, "Add a server", "One you have, or a new one") { c.installer.open() },
                    MenuItem(LpIcons.Mail, "Invite someone", "A new person, with their own account") { c.inviteWizard.start() },
                    MenuItem(LpIcons.Phone, "Add a device", "Another phone or computer for you or someone already there") { addDeviceOpen = true },
                ),
                close = { addMenuOpen = false },
            )
        }

        // The search field shows only while it is open or has text in it.
        if (c.searchOpen || searching) SearchBox(c, searchFocus, Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp))

        if (c.settings.groupBy != "mine" && c.servers.isNotEmpty()) {
            // The member filter is offered only when some server has that role.
            val roles = org.zalvotix.admin.app.Role.values().filter {
                // Example: if every server resolves to some other role, MEMBER is dropped and
                // every other Role value stays.
                it != org.zalvotix.admin.app.Role.MEMBER || c.servers.any { s -> Roles.of(s) == it }
            }
            Box(Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp)) { KindDropRow(c, roles) }
        }

        Spacer(Modifier.height(6.dp))

        // weight(1f) makes the list fill the space between the top controls and the rails below
        // it.
        ScrollbarBox(listState, Modifier.fillMaxWidth().weight(1f).onGloballyPositioned { sidebarBounds.value = it.boundsInRoot() }) {
            // SidebarContent returns a composable lambda, and the trailing () calls it right away
            // inside the scroll box.
            SidebarContent(
                listState, webMatches, c, allGroupsEmpty, searching, groups, sidebarBounds,
            )()
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Lp.cardBorder))

        // Pairs an id with its drawing lambda so Extensions.ordered can sort rails by id.
        class Rail(val id: String, val draw: @Composable () -> Unit)

        // Area pages pinned to the side, in the order the extensions give.
        val rails = buildList {
            // Shown only when there are notices and the notifications page is not hidden; the
            // click loads all notices before switching screen.
            if (c.notices.hasAny() && !Extensions.isHidden("notifications")) add(
                Rail("notifications") {
            val sel = c.screen == Screen.Notices
            val n = c.notices.unread()
            Row(
                Modifier.fillMaxWidth().clickable { c.notices.loadAll(); c.screen = Screen.Notices }
                    .background(if (sel) Lp.cyanSoft else Color.Transparent)
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (c.notices.paused) LpIcons.BellOff else LpIcons.Bell, null, Modifier.size(20.dp),
                    tint = if (sel) Lp.cyan else Lp.muted)
                Spacer(Modifier.width(12.dp))
                Text("Notifications", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp))
                // The count tag shows only for unread notices and turns red when
                // NeedsCount.noticesFailing reports a failure.
                if (n > 0) Tag("$n new", if (NeedsCount.noticesFailing(c)) Lp.red else Lp.cyan)
            }
        },
            )
            if (c.p.networks.available && !Extensions.isHidden("networks")) add(
                Rail("networks") {
            // The row stays highlighted on the network list and on either single-network screen.
            val sel = c.screen == Screen.Networks || c.screen is Screen.NetworkView || c.screen is Screen.ServerNetwork
            Row(
                Modifier.fillMaxWidth().clickable { c.screen = Screen.Networks }
                    .background(if (sel) Lp.cyanSoft else Color.Transparent)
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(LpIcons.Shield, null, Modifier.size(20.dp), tint = if (sel) Lp.cyan else Lp.muted)
                Spacer(Modifier.width(12.dp))
                Text("Networks", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp))
                val joined = c.networks.connectedCount()
                if (joined > 0) Tag("$joined on", Lp.green)
            }
        },
            )
            // Extension rails get an "ext:" prefix on their page id, which keeps them apart from
            // the built-in "notifications" and "networks" ids.
            addAll(c.ext.topPages().map { page -> Rail("ext:${page.id}") { ExtRailRow(c, page) } })
        }
        // key(it.id) ties each rail's composition to its id, so reordering does not move state
        // between rails.
        Extensions.ordered<Rail>(rails) { it.id }.forEach { key(it.id) { it.draw() } }

        // Settings at the very bottom of the sidebar.
        val userSelected = c.screen == Screen.Settings || c.screen is Screen.SettingsPage || c.screen is Screen.Account
        // Highlighted on the main settings screen, any settings page, or the account screen.
        Row(
            Modifier.fillMaxWidth().clickable { c.screen = Screen.Settings }
                .background(if (userSelected) Lp.cyanSoft else Color.Transparent)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(LpIcons.Gear, null, Modifier.size(20.dp), tint = if (userSelected) Lp.cyan else Lp.muted)
            Spacer(Modifier.width(12.dp))
            Text("Settings", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp))
            val needs = NeedsCount.settings(c)
            // The amber tag appears only when NeedsCount.settings is above zero, worded by
            // needWords.
            if (needs > 0) Tag(NeedsCount.needWords(needs), Lp.amber)
        }
    }
}

/** One of the equal controls above the list. */
@Composable
private fun SideAction(
    label: String,
    icon: ImageVector,
    description: String,
    active: Boolean,
    spinning: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    val m = modifier.height(40.dp).darkBox(active, shape)
    // The button is announced by description, and the icon passes a null description so it adds no
    // second label.
    Row(
        m.semantics { contentDescription = description }
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // spin() receives spinning, which only the Check button sets, from c.refreshing.
        Icon(icon, null, Modifier.size(16.dp).spin(spinning), tint = if (active) Lp.cyan else Lp.ink)
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp), maxLines = 1)
    }
}

@Composable
private fun SearchBox(c: Controller, searchFocus: FocusRequester, modifier: Modifier) {
    val shape = Skin.input
    // Request focus only on first composition.
    LaunchedEffect(Unit) { runCatching { searchFocus.requestFocus() } }
    // Tracked locally only to color the border cyan while the field has focus.
    var focused by remember { mutableStateOf(false) }
    val m = modifier.fillMaxWidth().height(42.dp)
        .clip(shape).background(Skin.field)
        .border(1.dp, if (focused) Lp.cyan else Skin.fieldEdge, shape)
        .padding(start = 12.dp, end = 4.dp)
    Row(m, verticalAlignment = Alignment.CenterVertically) {
        Icon(LpIcons.Search, null, Modifier.size(17.dp), tint = Lp.faint)
        Spacer(Modifier.width(8.dp))
        BasicTextField(
            value = c.search, onValueChange = { c.search = it },
            modifier = Modifier.weight(1f).focusRequester(searchFocus)
                .onFocusChanged { focused = it.isFocused }
                .onPreviewKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
                        // Escape on key down clears the text, closes search and returns true to
                        // consume the key; every other key returns false and passes on.
                        c.search = ""; c.searchOpen = false; true
                    } else false
                },
            textStyle = TextStyle(color = Lp.ink, fontSize = 14.sp),
            singleLine = true, cursorBrush = SolidColor(Lp.cyan),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn only when the text is empty, under the inner field,
                    // so the cursor still shows.
                    if (c.search.isEmpty())
                        Text("Search servers", color = Lp.faint, fontSize = 14.sp, maxLines = 1)
                    inner()
                }
            },
        )
        // The clear button empties the text but leaves searchOpen as it is, so the box stays
        // visible.
        if (c.search.isNotEmpty()) {
            Box(
                Modifier.size(32.dp).clip(CircleShape).clickable { c.search = "" },
                contentAlignment = Alignment.Center,
            ) {
                Icon(LpIcons.X, "Clear the search", Modifier.size(15.dp), tint = Lp.muted)
            }
        }
    }
}


// ---- Sidebar rows --------------------------


/** One server row in the sidebar list. */
@Composable
fun SideItem(
    c: Controller, s: Server, selected: Boolean, reorder: Reorder, draggable: Boolean,
    issues: List<String>, setup: Badge, subtitle: String, onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // Fixed height so every row is identical regardless of content.
    val h = 60.dp
    // Same bright nested shape as the front-page button.
    val m = Modifier.fillMaxWidth().height(h).darkBox(selected, shape)
    // Content alignment handles vertical centering; top padding here would
    // shift the content below center.
    Row(
        m.semantics {
                // The list is rebuilt on each semantics pass, so only moves that Reorder allows
                // right now are offered; up moves by -1 and down by +1, and each action returns
                // true.
                val list = mutableListOf<CustomAccessibilityAction>()
                if (reorder.canUp) list += CustomAccessibilityAction("Move up") { reorder.onMove(-1); true }
                if (reorder.canDown) list += CustomAccessibilityAction("Move down") { reorder.onMove(1); true }
                customActions = list
            }
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = 2.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Drag grip when reordering is allowed; otherwise just spacing.
        if (draggable) {
            // The drag gesture comes from LocalReorderGrip, a composition local supplied by
            // whatever list hosts the row.
            Box(
                Modifier
                    .size(width = 28.dp, height = 44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .pointerHoverIcon(PointerIcon.Hand)
                    .then(LocalReorderGrip.current),
                contentAlignment = Alignment.Center,
            ) {
                Icon(LpIcons.Grip, "Drag to reorder", Modifier.size(18.dp),
                    tint = Lp.faint)
            }
        } else Spacer(Modifier.width(8.dp))
        ServerIconDot(c, s, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            OneLine(s.name, style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp, lineHeight = 20.sp))
            OneLine(subtitle, style = MaterialTheme.typography.bodySmall,
                color = Lp.faint)
        }
        Spacer(Modifier.width(8.dp))
        // The attention mark and its gap appear only when there are issues, so rows without issues
        // keep the subtitle column wider.
        if (issues.isNotEmpty()) {
            AttentionMark(issues)
            Spacer(Modifier.width(6.dp))
        }
        // Badge.None shows no badge.
        if (setup != Badge.None) SetupBadge(setup)
        // Selection is conveyed by the background fill alone.
    }
}

/** The Home detail beside the sidebar: the picked server's page, or every server's tile. */
@Composable
private fun DetailPane(c: Controller) {
    // Keying by the server id discards remembered page state when a different server is picked.
    val ps = c.pageServer
    if (ps != null) {
        androidx.compose.runtime.key(ps.id) { ServerOrMember(c, ps, fullscreen = false) }
    } else {
        ServersScreen(c)
    }
}
