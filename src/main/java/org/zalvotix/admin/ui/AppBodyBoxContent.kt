/*
 * Composes the app's whole body inside a width-aware box, choosing a wide or a narrow layout by
 * whether the available width reaches WideBreakpoint. The chosen width class, the backdrop ring
 * kind and the background setting are pushed to the controller and Backdrop after each successful
 * composition. Each layout starts its own tab sync and load effects, and the narrow one stacks the
 * screens, pages and start view under a phone tab strip. Dialogs, sheets, the snackbar and the
 * intro or startup overlays follow in the same Box, so later ones draw above earlier ones, and
 * each appears only while its controller state calls for it.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.oneapp.Incoming

class AppBodyBoxContent(
    private val controller: Controller
) {

    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // A width exactly equal to the breakpoint already counts as wide.
        val wide = maxWidth >= WideBreakpoint
        // SideEffect runs only after a composition succeeds, so the controller never sees a width
        // class from a composition that was thrown away.
        SideEffect {
            controller.wide = wide
            Backdrop.kind = RingKind.PORTAL
            Backdrop.mode = controller.settings.background
        }
        val focus = remember { FocusRequester() }
        val keysScope = rememberCoroutineScope()
        val screenFocus = remember { FocusRequester() }
        // Keyed on Unit, this starts once when the body enters composition and is not restarted on
        // recomposition.
        LaunchedEffect(Unit) { startupWatch() }
        RefusalWatcher(controller)
        DashboardAtStart(controller)
        if (wide) {
            // Restarts whenever controller.screen changes and requests focus on the root Box. It
            // can do so because effects run after the Box below has attached screenFocus.
            LaunchedEffect(controller.screen) { focusRequestOnScreen(screenFocus) }
        }
        // Only the wide layout takes keyboard focus for navigation
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) { zoomGestures(controller) }
                .zoomKeys(controller)
                .onKeyEvent { ev -> handleKeyEvent(keysScope, ev) }
                .then(if (wide) Modifier.keyboard(controller, focus = focus).focusRequester(screenFocus).focusable() else Modifier)
        ) {
            // This is set during composition, ahead of the children that read it: null for wide,
            // the page look for narrow.
            Look.scoped = if (wide) null else Look.page
            if (wide) {
                // These effects live inside the wide branch. Crossing the breakpoint cancels them
                // and starts the narrow pair, and crossing back does the reverse.
                LaunchedEffect(Unit) { wideTabSync(controller) }
                LaunchedEffect(Unit) { wideTabLoad(controller) }
                Box(Modifier.fillMaxSize()) { DesktopLayout(controller, focus) }
                NewTabDialog(controller)
            } else {
                LaunchedEffect(Unit) { narrowTabSync(controller) }
                LaunchedEffect(Unit) { narrowTabLoad(controller) }
                // When tabs are open, descendants below the strip treat the status bar inset as
                // already consumed.
                val hostTabBar = controller.openTabs().isNotEmpty()
                Column(Modifier.fillMaxSize()) {
                    PhoneTabStrip(controller)
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .then(if (hostTabBar) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier)
                    ) {
                        Screens(controller)
                        controller.webPage?.let { WebPageScreen(controller, it) }
                        controller.termPage?.let { PhoneTerminalScreen(controller, it) }
                        // The start view shows only on Home when a pair start is pending and no
                        // web or terminal page is open.
                        if (controller.pair.startOpening && controller.webPage == null && controller.termPage == null && controller.screen == Screen.Home) StartOpening(controller)
                    }
                }
                NewTabDialog(controller)
            }
            // In the wide layout, a web page with a guide is composed again here, above
            // DesktopLayout but below the dialogs that follow.
            if (wide) controller.webPage?.let { if (it.guide != null) WebPageScreen(controller, it) }
            BankDialogs(controller)
            (controller.incoming as? Incoming.Invite)?.let { invite -> InviteSheet(controller, invite.text) { controller.incoming = null } }
            CertDialog(controller)
            AppGateSheet(controller)
            controller.appLoginDoor.pending?.let { AppLoginAskSheet(controller, it) }
            AttentionPopup(controller)
            SettingAskSheet(controller)
            ExtActionDialog(controller)
            // With no matching server, or versionsFor null, no sheet is shown. Dismissing the
            // sheet clears versionsFor.
            controller.servers.firstOrNull { it.id == controller.versionsFor }?.let { server ->
                ProductsSheet(controller, server) { controller.versionsFor = null }
            }
            controller.notice?.let { msg ->
                Box(Modifier.align(Alignment.BottomCenter)) { AppSnackbar(msg.text, msg.error) { controller.dismissNotice() } }
            }
            // The intro and the startup overlay are mutually exclusive. While the intro shows,
            // Startup.played is set on every composition.
            if (controller.introStage != Controller.IntroStage.NONE) { Startup.played = true; IntroFlow(controller) }
            else StartupOverlay(controller)
            // The terms gate waits until the intro has finished.
            if (controller.termsGate && controller.introStage == Controller.IntroStage.NONE) TermsGate(controller)
            if (controller.vpnGateShown) LibreVpnGate(controller)
        }
    }

}
