package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen

val WideBreakpoint = 900.dp

/** Opens a link the way the app opens links; the shell provides it. */
val LocalOpenUrl = staticCompositionLocalOf<(String) -> Unit> { {} }

/** The manager's UI size range, 80% to 200%. */
val UiScaleMin = 0.8f
/**
 * LibreAdminApp clamps the stored size to these bounds every time it composes.
 */
val UiScaleMax = 2.0f

/**
 * The app shell. A host that wants a title bar passes one in as [titleBar].
 */
@Composable
fun LibreAdminApp(c: Controller, titleBar: (@Composable () -> Unit)? = null) {
    // The manager's own UI size is a straight multiplier on the density, so sizes,
    // spacing and text all grow or shrink together. The title bar keeps the host's
    // own density.
    val base = LocalDensity.current
    // A stored size outside the range is clamped rather than rejected: 2.5 draws at 2.0 and 0.5 at
    // 0.8.
    val scale = c.settings.uiScale.coerceIn(UiScaleMin, UiScaleMax)
    // fontScale stays the host's, but sp converts through density too, so text still follows the
    // UI size.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density * scale, base.fontScale),
        LocalOpenUrl provides { url -> c.openUrl(url, app = true) },
        LocalController provides c,
    ) {
        // The title bar is wrapped to put the host density back, undoing the multiplier provided
        // just above.
        LibreAdminTheme {
            NebulaBackground {
                AppBodyContent(
                    titleBar?.let { bar ->
                        @Composable { CompositionLocalProvider(LocalDensity provides base) { bar() } }
                    },
                    c,
                )
            }
        }
    }
}

/**
 * The body under the bars: the app starts here (the intro on a first run, else the start-up
 * portal once), then [AppBodyBoxContent] draws the screens, sheets and gates.
 */
@Composable
fun BoxWithConstraintsScope.AppBodyRoot(controller: Controller) {
    val box = remember(controller) {
        Startup.enabled = true
        // A shell drawn again mid-intro keeps the stage it was on.
        if (controller.introStage == Controller.IntroStage.NONE) controller.startIntro()
        AppBodyBoxContent(controller)
    }
    with(box) { invoke() }
}

@Composable
private fun AppBody(c: Controller, titleBar: (@Composable () -> Unit)?) {
    val searchFocus = remember { FocusRequester() }
    LibreAdminTheme {
        NebulaBackground {
            Column(Modifier.fillMaxSize().keyboard(c, searchFocus).zoomKeys(c)) {
                // The title bar takes its own height first, and weight(1f) gives the shell
                // whatever is left.
                titleBar?.let { it() }
                BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                    when {
                        // The sidebar becomes an overlay drawer; checked first so it holds at any width.
                        c.drawerMode -> MobileShell(c, searchFocus)
                        // maxWidth is measured in the scaled density, so the breakpoint moves with
                        // the UI size. At 200% the window needs 1800 host dp before the sidebar
                        // shows; at 80% it needs only 720.
                        maxWidth >= WideBreakpoint -> Row(Modifier.fillMaxSize()) {
                            Sidebar(c, searchFocus, Modifier.width(320.dp).fillMaxHeight())
                            Box(Modifier.weight(1f).fillMaxHeight()) { Screens(c) }
                        }
                        else -> MobileShell(c, searchFocus)
                    }
                }
            }
        }
    }
}

/** The narrow shell: the sidebar slides over the content area as a drawer. */
@Composable
private fun MobileShell(c: Controller, searchFocus: FocusRequester) {
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // Picking a server or a screen in the drawer closes it.
    LaunchedEffect(c.screen, c.pageServer?.id) { drawer.close() }
    ModalNavigationDrawer(
        drawerContent = { Sidebar(c, searchFocus, Modifier.width(320.dp).fillMaxHeight()) },
        drawerState = drawer,
    ) {
        Screens(c)
    }
}

/** The content area: the server overview or one server's page on Home, else [OtherScreen]. */
@Composable
internal fun Screens(controller: Controller) {
    Box(Modifier.fillMaxSize()) {
        if (controller.screen is Screen.Home) {
            val ps = controller.pageServer
            if (ps != null) {
                // One server's page, keyed on its id so switching servers resets it.
                key(ps.id) {
                    ServerOrMember(controller, ps, fullscreen = true)
                }
            } else {
                // The root — every server's tile.
                ServersScreen(controller)
            }
        } else {
            OtherScreen(controller)
        }
        // Last in the Box, so the scrollbar draws over whichever screen is shown.
        PaneScrollbar()
    }
}

/** The content of a screen other than the overview. */
@Composable
fun OtherScreen(c: Controller) {
    // The embedded AlphaVPS browser takes over the whole content area while it's shown.
    if (c.alphavps.shown && c.alphavps.view != null) {
        // The return skips the screen dispatch below, so the current screen is not drawn under the
        // browser.
        AlphaVpsWindowPage(c)
        return
    }
    when (val s = c.screen) {
        // Screens never passes Home here, so this branch draws nothing.
        Screen.Home -> Unit  // dispatched in [Screens]
        Screen.Dashboard -> DashboardScreen(c)
        Screen.Dashboards -> DashboardsScreen(c)
        is Screen.Edit -> EditScreen(c, s.server)
        Screen.ImportSsh -> ImportScreen(c)
        is Screen.Rename -> RenameScreen(c, s.serverId)
        is Screen.MoveServer -> MoveScreen(c, s.serverId)
        is Screen.RestoreServer -> RestoreScreen(c, s.serverId)
        is Screen.DiskSpace -> DiskScreen(c, s.serverId)
        is Screen.TidyBackups -> TidyScreen(c, s.serverId)
        is Screen.DiskGrow -> DiskGrowScreen(c, s.serverId)
        is Screen.RenewDisk -> RenewDiskScreen(c, s.serverId)
        is Screen.ChoosePassword -> ChoosePasswordScreen(c, s.serverId)
        is Screen.VaultCopy -> VaultCopyScreen(c, s.serverId)
        is Screen.VaultMove -> VaultMoveScreen(c, s.serverId)
        is Screen.VaultJoin -> VaultJoinScreen(c, s.serverId)
        is Screen.RemoveServer -> RemoveServerScreen(c)
        Screen.Settings -> SettingsScreen(c)
        Screen.Notices -> ActivityScreen(c)
        Screen.Alerts -> AlertsScreen(c, c.notices.servers(), c.notices)
        is Screen.SettingsPage -> SettingsPageScreen(c, s.page)
        is Screen.Account -> AccountScreen(c, s.account)
        Screen.ConnectOvh -> ConnectOvhScreen(c)
        Screen.ImportOvh -> ImportOvhScreen(c)
        Screen.Wizard, Screen.Doors -> InstallerScreen(c)
        Screen.Providers -> ProvidersScreen(c)
        is Screen.ProviderConnect -> ProviderConnectScreen(c, s.id)
        is Screen.DomainView -> DomainScreen(c, s.name)
        is Screen.DomainPart -> DomainPartScreen(c, s.name, s.part)
        is Screen.DomainMove -> DomainMoveScreen(c, s.name, s.to)
        Screen.BuyDomain -> BuyDomainScreen(c)
        Screen.DomainGuide -> DomainGuideScreen(c)
        Screen.Networks -> PrivateNetworksScreen(c)
        is Screen.NeedsYou -> NeedsYouScreen(c, s.serverId)
        is Screen.NetworkView -> PrivateNetworksScreen(c)
        is Screen.ServerNetwork -> PrivateNetworksScreen(c)
        is Screen.Ext -> ExtPageScreen(c, s)
        Screen.Invite -> InviteWizardScreen(c)
        is Screen.Tool -> ServerToolScreen(c, s.serverId, s.tool)
    }
}

/** The window shortcuts — Ctrl+F find, Ctrl+N a new server, Esc back a screen. */
internal fun Modifier.keyboard(controller: Controller, focus: FocusRequester): Modifier =
    onPreviewKeyEvent { ev ->
        if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // This runs in the preview pass, before the focused element sees the key, so a match is
        // taken from it even inside a text field. Returning false passes the key on. The first
        // matching branch wins, so Esc is checked before the arrow keys.
        when {
            ev.isCtrlPressed && ev.key == Key.F -> {
                // Ctrl+F opens the server search and focuses it; the field may not be
                // there yet, so a failed focus request is ignored.
                controller.searchOpen = true
                runCatching { focus.requestFocus() }
                true
            }
            ev.isCtrlPressed && ev.key == Key.N -> { controller.installer.open(); true }
            // Tabs: Ctrl+T opens one, Ctrl+W closes the active one, Ctrl+Tab /
            // Ctrl+Shift+Tab cycle. Only while the tabs are shown.
            ev.isCtrlPressed && ev.key == Key.T && controller.tabsShown() -> { controller.setNewTabAsk(true); true }
            // Ctrl+W needs only an active tab, not the tabs being shown.
            ev.isCtrlPressed && ev.key == Key.W && controller.activeTab != null -> { controller.closeActiveTab(); true }
            // Shift reverses the direction of the cycle.
            ev.isCtrlPressed && ev.key == Key.Tab && controller.tabsShown() -> { controller.cycleTab(if (ev.isShiftPressed) -1 else 1); true }
            // Esc or Alt+Left steps back a screen, unless the search is open.
            (ev.key == Key.Escape || (ev.isAltPressed && ev.key == Key.DirectionLeft)) && !controller.searchOpen && controller.canGoBack() -> {
                controller.goBack(); true
            }
            // On the overview the arrows walk the server tiles.
            controller.screen is Screen.Home && controller.onOverview &&
                !ev.isCtrlPressed && ev.key == Key.DirectionDown -> { controller.step(+1); true }
            // With Ctrl held, Up and Down are not consumed and pass on.
            controller.screen is Screen.Home && controller.onOverview &&
                !ev.isCtrlPressed && ev.key == Key.DirectionUp -> { controller.step(-1); true }
            else -> false
        }
    }.onKeyEvent { ev ->
        // Enter connects to the highlighted tile.
        if (ev.type == KeyEventType.KeyDown && controller.screen is Screen.Home &&
            controller.onOverview && controller.unlockPanel == null &&
            (ev.key == Key.Enter || ev.key == Key.NumPadEnter)
        ) controller.selectedServer?.let { controller.ssh(it); true } ?: false
        else false
    }

/**
 * Ctrl+= / Ctrl+- / Ctrl+0 zoom keys. Fires on key-down and consumes it.
 */
internal fun Modifier.zoomKeys(controller: Controller): Modifier =
    onPreviewKeyEvent { ev ->
        if (ev.type != KeyEventType.KeyDown || !ev.isCtrlPressed) return@onPreviewKeyEvent false
        // Without Ctrl the early return consumes nothing, so plain =, - and 0 still reach text
        // fields.
        when (ev.key) {
            // Equals, Plus and the keypad key all zoom in, so Ctrl+= works with or without Shift.
            // Each press moves the zoom by 0.1.
            Key.Equals, Key.Plus, Key.NumPadAdd -> { controller.zoom(+0.1f); true }
            Key.Minus, Key.NumPadSubtract -> { controller.zoom(-0.1f); true }
            // This sets the zoom straight to 1 rather than stepping toward it.
            Key.Zero, Key.NumPad0 -> { controller.setZoom(1f); true }
            else -> false
        }
    }
