/*
 * Draws three Compose screens for a tab that the Controller holds: a web page view with a toolbar,
 * an optional guide and a hidden spare panel; an error card offering retry or the browser; and a
 * phone-sized terminal with key chips and a command field. Tabs, servers, panels and settings are
 * only read from Controller and TermTab. The screens call back into Controller to close, open or
 * start tabs, and into tab.session to type or reload. Only the terminal keeps local state: its
 * typed command and which sheet is open.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TabStatus
import org.zalvotix.admin.app.TermTab

@Composable
fun WebPageScreen(controller: Controller, tab: TermTab) {
    // Non-empty only when this tab is one of the controller's panels, and then it holds every
    // panel on the same server, this one included; a plain web page gets an empty list, which
    // hides the server title, the plus button and the spare panel.
    val serverPanels = if (controller.panels.contains(tab)) controller.panels.filter { it.serverId == tab.serverId } else emptyList()
    val server = controller.servers.find { it.id == tab.serverId }
    Column(
        Modifier.fillMaxSize().background(Lp.night),
        Arrangement.Top,
        Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 2.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            RoundIconButton(LpIcons.arrowLeft, "Back") { controller.closeWebPage() }
            // For a server named "alpha" and a null tab.place this reads "alpha · ZalvoTix";
            // any non-panel page, or a panel whose server is gone, shows tab.title instead.
            val title = if (serverPanels.isNotEmpty() && server != null) server.name + " · " + (tab.place ?: "ZalvoTix") else tab.title
            OneLine(title, MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f).padding(horizontal = 4.dp))
            if (serverPanels.isNotEmpty() && server != null) RoundIconButton(LpIcons.plus, "New ZalvoTix tab") { controller.openPanel(server, background = true) }
            RoundIconButton(LpIcons.refresh, "Reload") { tab.session?.reload() }
            // The Home button appears only when the controller reports this tab as a dashboard
            // page.
            if (controller.isDashboardPage(tab)) {
                RoundIconButton(LpIcons.home, "Home") { controller.closeWebPageToHome() }
            }
        }
        // Steps are numbered from 1 and joined on one line with four spaces, so ["Log in", "Copy"]
        // becomes "1. Log in    2. Copy"; the confirm button closes the page just as Back does.
        tab.guide?.let { steps ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), Arrangement.Top, Alignment.Start) {
                Text(steps.mapIndexed { index, step -> "${index + 1}. $step" }.joinToString("    "), color = Lp.ink, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(6.dp))
                PillButton("I've copied the token", LpIcons.check, onClick = { controller.closeWebPage() }, modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
            }
        }
        FillBarHost(controller, tab)
        // weight(1f) gives the page all height left over after the toolbar, the guide and the fill
        // bar.
        Box(Modifier.fillMaxWidth().weight(1f), Alignment.TopStart) {
            if (serverPanels.isNotEmpty()) {
                // The spare is looked up by server id only for panel tabs, and it is composed
                // before the active session so the active one draws above it in the Box.
                controller.spares[tab.serverId]?.let { spare ->
                    // The spare panel stays composed but invisible behind the active one.
                    Box(Modifier.fillMaxSize().graphicsLayer { alpha = 0f }, Alignment.TopStart) {
                        spare.session?.Content(Modifier.fillMaxSize(), controller.settings.uiScale)
                    }
                }
            }
            // Keying on tab.id makes Compose build a new subtree when a different tab is shown, so
            // state remembered inside one session's Content is not carried into another's.
            key(tab.id) { tab.session?.Content(Modifier.fillMaxSize(), controller.settings.uiScale) }
        }
    }
}

/**
 * Fills the screen with a centred card; the host is shown under the title, and the caller decides
 * what retry and browser do.
 */
@Composable
fun WebErrorCard(host: String, message: String, retry: () -> Unit, browser: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Lp.night).padding(16.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        LpCard {
            CardTitle(LpIcons.warn, "The page didn't open", host)
            VSpace(10)
            Text(message, style = MaterialTheme.typography.bodyMedium)
            VSpace(12)
            PillButton("Try again", LpIcons.refresh, onClick = retry, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
            VSpace(8)
            PillButton("Open in the browser", LpIcons.external, onClick = browser, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
        }
    }
}

@Composable
fun PhoneTerminalScreen(controller: Controller, tab: TermTab, embedded: Boolean = false) {
    // The typed command and the two sheet flags survive recomposition but reset when this screen
    // leaves composition.
    var command by remember { mutableStateOf("") }
    var showLogins by remember { mutableStateOf(false) }
    var showQuickCommands by remember { mutableStateOf(false) }
    val server = controller.servers.find { it.id == tab.serverId }
    // The field is read and cleared before typing, so it empties even when there is no session,
    // and an empty field still sends an empty line.
    fun send() {
        val text = command
        command = ""
        tab.session?.typeLine(text.toCharArray())
    }

    Column(
        Modifier.fillMaxSize().background(Lp.night).imePadding(),
        Arrangement.Top,
        Alignment.Start
    ) {
        // An embedded terminal skips the status-bar padding and the Back button, as its host
        // supplies those.
        Row(
            Modifier.fillMaxWidth().then(if (embedded) Modifier else Modifier.statusBarsPadding()).padding(horizontal = 4.dp, vertical = 2.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            if (!embedded) RoundIconButton(LpIcons.arrowLeft, "Back") { controller.closeTerminalPage() }
            // RUNNING shows a spinning refresh icon, OK and FAILED a fixed icon, and IDLE nothing.
            when (tab.status) {
                TabStatus.RUNNING -> Icon(LpIcons.refresh, "Running", Modifier.padding(start = 8.dp).size(16.dp).spin(true), tint = Lp.cyan)
                TabStatus.OK -> Icon(LpIcons.checkCircle, "Finished", Modifier.padding(start = 8.dp).size(16.dp), tint = Lp.green)
                TabStatus.FAILED -> Icon(LpIcons.x, "Failed", Modifier.padding(start = 8.dp).size(16.dp), tint = Lp.red)
                TabStatus.IDLE -> Unit
            }
            OneLine(tabTitle(controller, tab), MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
            server?.let { RoundIconButton(LpIcons.plus, "New login") { showLogins = true } }
        }
        Box(Modifier.fillMaxWidth().weight(1f), Alignment.TopStart) {
            tab.session?.Content(Modifier.fillMaxSize(), controller.settings.uiScale)
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            Arrangement.spacedBy(6.dp),
            Alignment.CenterVertically
        ) {
            // Quick commands need a known server and are hidden for task tabs.
            if (server != null && !tab.task) {
                Row(Modifier.chipFill(tint = Lp.cyan).clickable(role = Role.Button) { showQuickCommands = true }.padding(horizontal = 10.dp, vertical = 7.dp), Arrangement.Start, Alignment.CenterVertically) {
                    Icon(LpIcons.bolt, null, Modifier.size(14.dp), Lp.cyan)
                    Spacer(Modifier.width(5.dp))
                    Text("Quick commands", color = Lp.cyan, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
            // The bytes are the usual terminal control codes: 3 for Ctrl-C, 9 for Tab, 27 for
            // Escape, 27 91 65 (ESC [ A) for cursor up and 4 for Ctrl-D; each click hands the
            // session a fresh copy, not the list's own array.
            listOf(
                "Ctrl-C" to byteArrayOf(3), "Tab" to byteArrayOf(9), "Esc" to byteArrayOf(27),
                "Up" to byteArrayOf(27, 91, 65), "Ctrl-D" to byteArrayOf(4)
            ).forEach { (label, bytes) ->
                Text(
                    label,
                    Modifier.chipFill(tint = Lp.cyan).clickable(role = Role.Button) { tab.session?.typeRaw(bytes.copyOf()) }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    color = Lp.cyan,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(8.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            LpField("", command, { command = it }, placeholder = "Type a command", modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            // Send is disabled once the tab has ended, but Enter-style sending is not wired here,
            // only the button.
            PillButton("Send", LpIcons.arrowRight, { send() }, Modifier.height(56.dp), PillStyle.PRIMARY, !tab.ended, true)
        }
    }
    // Choosing a user opens a fresh terminal on the same server with that user, leaving this tab
    // as it is.
    if (showLogins && server != null) LoginsSheet(controller, server, loginsOf(controller, server), emptyList(), { showLogins = false }) { user ->
        controller.phoneTerminal(server.copy(sshUser = user), fresh = true)
    }
    // Commands starting with "zalvotix " get the variable prepended, so "zalvotix status" is
    // typed as "LP_NO_BANNER=1 zalvotix status"; with no session nothing is typed, and the
    // trailing lambda closes the sheet.
    if (showQuickCommands && server != null) QuickCommandsSheet(controller, server, tab.title, { cmd ->
        tab.session?.let { session ->
            // ZalvoTix commands run without their banner.
            session.typeLine((if (cmd.startsWith("zalvotix ")) "LP_NO_BANNER=1 $cmd" else cmd).toCharArray())
        }
    }) { showQuickCommands = false }
}
