/*
 * Draws the per-server tool pages and the cards on other screens that open them. ServerToolScreen
 * finds the server by id, picks a page body from the tool string, and runs that tool's leave
 * action both from its back button and when the screen is disposed. Each body reads its own view
 * from controller.tools, in checks, logins or repairs, keyed by server id, and chooses what to
 * draw from that view's phase. Button actions start the tool's calls in a remembered coroutine
 * scope, and the page reads the updated views again when it recomposes. ControlPanelCard and
 * RelayCard open pages with the same tool strings that ServerToolScreen matches on.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.CheckView
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkStep
import org.zalvotix.admin.app.LoginPhase
import org.zalvotix.admin.app.MachinePhase
import org.zalvotix.admin.app.PanelLoginView
import org.zalvotix.admin.app.RepairPhase
import org.zalvotix.admin.app.RepairView
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerToolsHub
import org.zalvotix.admin.model.Server

/**
 * The per-server tool pages, and the cards that link into them.
 *
 * Each page reads its state from [ServerToolsHub]. The page only draws what it finds there.
 */
@Composable
fun ServerToolScreen(c: Controller, serverId: String, tool: String) {
    // If the id is no longer in c.servers, the screen switches to Home and draws nothing, so no
    // body below ever sees a missing server.
    val server = c.servers.firstOrNull { it.id == serverId }
    if (server == null) {
        c.screen = Screen.Home
        return
    }

    // Whatever a page left behind is cleared when the page goes away, and on the way back.
    val leave: () -> Unit = remember(tool, c, server) {
        {
            // "precheck" and "relay" have no branch here, so nothing is cleared for them and a
            // finished check stays in tools.checks for the next visit.
            when (tool) {
                "access" -> c.backupAccess.leave(server)
                "panel-login" -> c.tools.leaveLogin(server)
                "disconnect" -> c.backupAccess.resetDisconnect()
                "panel-repair" -> c.tools.leaveRepair(server)
            }
        }
    }
    // The onDispose closure keeps the leave built for the tool it was created with. Changing tool
    // or serverId therefore clears the old page. Pressing back runs leave once in onBack and again
    // on disposal, so each leave call here must tolerate running twice.
    DisposableEffect(serverId, tool) {
        onDispose { leave() }
    }

    Column(Modifier.fillMaxSize()) {
        Page {
            // An unknown tool string gets the fallback title "Server" and the link icon rather
            // than failing.
            val title = toolTitle(tool)
            Header(title, server.name, onBack = {
                leave()
                c.goBack()
            }, icon = toolIcon(tool))

            // weight(1f) gives the scrolling column whatever height is left under the header, so
            // the header stays fixed while the content scrolls.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                // These strings must match the ones passed to c.tools.open. A mismatch lands on
                // the "Nothing here" state instead of crashing.
                when (tool) {
                    "access" -> AccessBody(c, server)
                    "precheck" -> PrecheckBody(c, server)
                    "relay" -> RelayBody(c, server)
                    "panel-login" -> PanelLoginBody(c, server)
                    "disconnect" -> DisconnectBody(c, server)
                    "panel-repair" -> PanelRepairBody(c, server)
                    else -> PageState(null, "Nothing here", "This page isn't known.", Lp.amber)
                }
            }
        }
    }
}

fun toolTitle(tool: String): String = when (tool) {
    "access" -> "How it is reached"
    "precheck" -> "Check this machine"
    "relay" -> "LibreConnect relay"
    "panel-login" -> "Control panel sign-in"
    "disconnect" -> "Disconnect"
    "panel-repair" -> "Repair the control panel"
    else -> "Server"
}

/**
 * "disconnect" has no icon case, so it falls through to the link icon, the same as any unknown
 * tool.
 */
private fun toolIcon(tool: String): ImageVector = when (tool) {
    "access" -> LpIcons.lock
    "precheck" -> LpIcons.search
    "relay" -> LpIcons.link
    "panel-login" -> LpIcons.key
    "panel-repair" -> LpIcons.wrench
    else -> LpIcons.link
}

// MARK: - Shared pieces

/**
 * A list of steps. Only drawn when there is something to show.
 */
@Composable
internal fun ColumnScope.ToolSteps(steps: List<LinkStep>, title: String = "Steps") {
    // An empty list returns before LpCard is called, so no empty card or title is left behind.
    if (steps.isEmpty()) return
    LpCard {
        CardTitle(LpIcons.checkCircle, title, null)
        Spacer(Modifier.height(Dim.headerGap))
        // Only index 0 passes first = true to EntryBox.
        steps.forEachIndexed { i, step ->
            EntryBox(first = i == 0) { ToolStepEntry(step) }
        }
    }
}

@Composable
fun CopyChip(text: String, label: String = "Copy") {
    // The clipboard comes from the composition local and is read at composition, while the copy
    // itself happens only on click.
    val clipboard = LocalClipboardManager.current
    ActionChip(label, LpIcons.copy) { clipboard.setText(AnnotatedString(text)) }
}

/**
 * A labelled value with a copy chip. A secret value starts hidden and gets a show/hide chip;
 * the copy chip always copies the real value.
 */
@Composable
fun SecretRow(label: String, value: String, first: Boolean, secret: Boolean) {
    // Keyed on value, so a new value resets visibility: a secret goes back to hidden and a plain
    // value to shown.
    var shown by remember(value) { mutableStateOf(!secret) }
    EntryBox(first) {
        Text(label, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The mask is always twelve bullets whatever the value's length, so the hidden text
            // does not give away how long the secret is.
            Text(
                if (shown) value else "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022",
                Modifier.weight(1f),
                color = Lp.strong,
                style = MaterialTheme.typography.bodyLarge,
            )
            if (secret) {
                ActionChip(
                    if (shown) "Hide" else "Show",
                    if (shown) LpIcons.eyeOff else LpIcons.eye,
                ) { shown = !shown }
                Spacer(Modifier.width(8.dp))
            }
            // Copies value in both states, so a hidden secret can be copied without showing it.
            CopyChip(value)
        }
    }
}

// MARK: - Precheck

@Composable
private fun ColumnScope.PrecheckBody(controller: Controller, server: Server) {
    val tools = controller.tools
    val scope = rememberCoroutineScope()

    // Runs once per server id and starts a check only when none is stored. Coming back to the page
    // keeps an earlier result instead of checking again.
    LaunchedEffect(server.id) {
        if (tools.checks[server.id] == null) tools.check(server)
    }

    val view: CheckView? = tools.checks[server.id]
    when {
        // A missing view counts as running, so the page shows "Checking…" in the gap before the
        // effect's check has stored anything.
        view == null || view.phase == MachinePhase.RUNNING -> PageState(
            null,
            "Checking ${server.name}…",
            "Looking at memory, disk, network and ports. Nothing is changed.",
            Lp.cyan,
        )

        view.phase == MachinePhase.FAILED -> {
            PageState(null, "Couldn't check", view.message, Lp.amber)
            // The retry runs in the body's remembered scope, which Compose cancels when the body
            // leaves composition.
            PillButton("Try again", LpIcons.refresh, { scope.launch { tools.check(server) } },
                Modifier.fillMaxWidth(), kind = PillStyle.PRIMARY)
        }

        // The title depends on whether the app is already installed. Only a machine without it
        // gets the install button, which calls installAfterCheck directly rather than in the
        // scope.
        view.phase == MachinePhase.UNSUPPORTED -> {
            PageState(
                null,
                if (view.installed) "Can't check from here" else "Checked while it installs",
                view.message, Lp.cyan,
            )
            if (!view.installed) {
                PillButton("Install ZalvoTix", LpIcons.download,
                    { tools.installAfterCheck(server) }, Modifier.fillMaxWidth(), kind = PillStyle.POSITIVE)
            }
        }

        else -> {
            // Every phase not matched above must carry a result, because !! throws on null.
            val result = view.result!!
            PageState(
                null, result.title, result.line,
                when {
                    // A failure outranks warnings. For example, fail = 1 and warn = 3 gives red,
                    // and fail = 0 and warn = 2 gives amber.
                    result.fail > 0 -> Lp.red
                    result.warn > 0 -> Lp.amber
                    else -> Lp.green
                },
            )

            // One card per group of lines.
            result.lines.map { it.group }.distinct().forEach { group ->
                LpCard {
                    CardTitle(LpIcons.checkCircle, group, null)
                    Spacer(Modifier.height(Dim.headerGap))
                    // distinct keeps the order in which groups first appear, and filter keeps each
                    // group's lines in their original order. The first line of every group is
                    // highlighted.
                    result.lines.filter { it.group == group }.forEachIndexed { i, line ->
                        val tint = when (line.status) {
                            "fail" -> Lp.red
                            "warn" -> Lp.amber
                            "info" -> Lp.cyan
                            else -> Lp.green
                        }
                        // Any status other than fail, warn or info, "pass" included, gets the
                        // green check.
                        val glyph = when (line.status) {
                            "fail" -> LpIcons.alert
                            "warn" -> LpIcons.warn
                            "info" -> LpIcons.infoCircle
                            else -> LpIcons.check
                        }
                        // The fix goes on a second line only when it is non-blank and the line did
                        // not pass. For example, a warn with message "Low disk" and fix "Free 2
                        // GB" shows both lines, while a pass shows only its message.
                        SRow(glyph, line.title,
                            line = if (line.fix.isBlank() || line.status == "pass") line.message
                            else "${line.message}\n${line.fix}",
                            highlighted = i == 0, tint = tint)
                    }
                }
            }

            // On a machine without the app, failures swap the primary button to a recheck. With no
            // failures it offers install plus an outlined recheck. Once installed, only the
            // recheck is offered.
            if (!view.installed) {
                PillButton(
                    if (result.fail > 0) "Fix it, then check again" else "Install ZalvoTix",
                    if (result.fail > 0) LpIcons.refresh else LpIcons.download,
                    {
                        if (result.fail > 0) scope.launch { tools.check(server) }
                        else tools.installAfterCheck(server)
                    },
                    Modifier.fillMaxWidth(),
                    kind = if (result.fail > 0) PillStyle.PRIMARY else PillStyle.POSITIVE,
                )
                if (result.fail == 0) {
                    PillButton("Check again", LpIcons.refresh,
                        { scope.launch { tools.check(server) } }, Modifier.fillMaxWidth(), kind = PillStyle.OUTLINED)
                }
            } else {
                PillButton("Check again", LpIcons.refresh,
                    { scope.launch { tools.check(server) } }, Modifier.fillMaxWidth(), kind = PillStyle.PRIMARY)
            }
        }
    }
}

// MARK: - Control panel sign-in

@Composable
private fun ColumnScope.PanelLoginBody(controller: Controller, server: Server) {
    val tools = controller.tools
    val scope = rememberCoroutineScope()
    // The confirm flag lives in this composition, not in tools, so an open sheet is dropped when
    // the page goes away.
    var confirmRotate by remember { mutableStateOf(false) }

    val login: PanelLoginView? = tools.logins[server.id]
    // A null phase means no login view exists yet for this server, which is the starting state
    // before anything is asked.
    when (login?.phase) {
        null -> {
            PageState(
                null,
                "The control panel's sign-in",
                "The user name and password that open ${server.name}'s control panel in a browser. " +
                    "Showing them needs LibreVault open, and they are kept there.",
                Lp.cyan,
            )
            PillButton("Show the sign-in", LpIcons.eye,
                { scope.launch { tools.showLogin(server) } }, Modifier.fillMaxWidth(), kind = PillStyle.PRIMARY)
            PillButton("Make new sign-in details", LpIcons.refresh,
                { confirmRotate = true }, Modifier.fillMaxWidth(), kind = PillStyle.OUTLINED)
        }

        LoginPhase.WORKING -> PageState(
            null, "Asking ${server.name}…", "Nothing is shown until the server has answered.", Lp.cyan,
        )

        // NEEDS_VAULT and FAILED retry the same showLogin call and differ only in their title.
        LoginPhase.NEEDS_VAULT -> {
            PageState(null, "LibreVault first", login.message, Lp.amber)
            PillButton("Try again", LpIcons.refresh,
                { scope.launch { tools.showLogin(server) } }, Modifier.fillMaxWidth(), kind = PillStyle.PRIMARY)
        }

        LoginPhase.FAILED -> {
            PageState(null, "Couldn't do that", login.message, Lp.amber)
            PillButton("Try again", LpIcons.refresh,
                { scope.launch { tools.showLogin(server) } }, Modifier.fillMaxWidth(), kind = PillStyle.PRIMARY)
        }

        // When the details cannot be shown, the only way forward offered is making new ones, which
        // is the primary button here.
        LoginPhase.CANT_SHOW -> {
            PageState(null, "It can't be shown", login.message, Lp.amber)
            PillButton("Make new sign-in details", LpIcons.refresh,
                { confirmRotate = true }, Modifier.fillMaxWidth(), kind = PillStyle.PRIMARY)
        }

        LoginPhase.SHOWN, LoginPhase.MADE -> {
            // MADE is the phase after new details were made, and SHOWN the phase after existing
            // ones were read. Both draw the same details card.
            val rotated = login.phase == LoginPhase.MADE
            PageState(
                null,
                if (rotated) "New sign-in details" else "The sign-in",
                when {
                    // The first true branch wins. A rotation shows the server's message. Otherwise
                    // a non-blank from gives "From X.", even when kept is also true.
                    rotated -> login.message
                    login.from.isNotBlank() -> "From ${login.from}."
                    login.kept -> "Also kept in LibreVault."
                    else -> "LibreVault didn't keep a copy."
                },
                if (rotated && !login.kept) Lp.amber else Lp.green,
            )

            LpCard {
                PanelLoginDetails(server, login)
            }

            // The rotate button is hidden right after a rotation, so new details are not replaced
            // again from this same screen.
            if (!rotated) {
                PillButton("Make new sign-in details", LpIcons.refresh,
                    { confirmRotate = true }, Modifier.fillMaxWidth(), kind = PillStyle.OUTLINED)
            }

            // The open button appears only when webUrl is neither null nor blank.
            val web = server.webUrl
            if (!web.isNullOrBlank()) {
                PillButton("Open the control panel", LpIcons.external,
                    { controller.openPanel(server) }, Modifier.fillMaxWidth(), kind = PillStyle.PRIMARY)
            }
        }
    }

    // loginSteps is read from tools without a server key. It is hidden during CANT_SHOW, where the
    // page offers rotation instead.
    if (tools.loginSteps.isNotEmpty() && login?.phase != LoginPhase.CANT_SHOW) {
        ToolSteps(tools.loginSteps)
    }

    if (confirmRotate) {
        ConfirmSheet(
            "Make new sign-in details?",
            "${server.name}'s control panel gets a new user name and password. The old " +
                "ones stop working and everyone signed in to the panel is signed out. The new " +
                "ones are kept in LibreVault. Your apps, people and data aren't touched.",
            "Make new ones",
            "Cancel",
            {
                // The sheet is closed before the rotation starts, so it does not stay up while the
                // server works.
                confirmRotate = false
                scope.launch { tools.resetLogin(server) }
            },
            { confirmRotate = false },
            icon = LpIcons.refresh,
        )
    }
}

/** The panel's user name and password, each with a copy chip; the password starts hidden. */
@Composable
private fun PanelLoginDetails(server: Server, login: PanelLoginView) {
    SecretRow("User name", login.user, first = true, secret = false)
    // The user name is always shown in plain text. A password row appears only when a password is
    // present, and it starts hidden.
    login.password?.let { SecretRow("Password for ${server.name}", it, first = false, secret = true) }
}

/** One step of a tool: its mark, its title, and its note when it has one. */
@Composable
private fun ToolStepEntry(step: LinkStep) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Every state's mark is 22 dp, so step titles line up whether the mark is an icon or the
        // loading dot.
        when (step.state) {
            LinkStep.State.DONE -> Icon(LpIcons.checkCircle, "Done", Modifier.size(22.dp), tint = Lp.green)
            LinkStep.State.FAILED -> Icon(LpIcons.warn, "Failed", Modifier.size(22.dp), tint = Lp.red)
            LinkStep.State.SKIPPED -> Icon(LpIcons.skip, "Skipped", Modifier.size(22.dp), tint = Lp.muted)
            LinkStep.State.WORKING -> LoadingDot(size = 22.dp)
            LinkStep.State.WAITING -> Icon(LpIcons.clock, "Waiting", Modifier.size(22.dp), tint = Lp.faint)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(step.title, color = Lp.ink, style = MaterialTheme.typography.bodyLarge)
            if (step.note.isNotBlank()) Text(step.note, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// MARK: - Control panel repair

@Composable
private fun ColumnScope.PanelRepairBody(controller: Controller, server: Server) {
    val tools = controller.tools
    val scope = rememberCoroutineScope()

    val repair: RepairView? = tools.repairs[server.id]
    // A null phase means no repair was started for this server, so the page explains the repair
    // and offers to run it.
    when (repair?.phase) {
        null -> {
            PageState(
                null,
                "The control panel won't open?",
                "Use this if the browser refused the panel's secure (https) address. It puts the " +
                    "panel back on plain http, restarts only the panel, and leaves your apps as " +
                    "they are.",
                Lp.cyan,
            )
            PillButton("Repair the control panel", LpIcons.wrench,
                { scope.launch { tools.repair(server) } }, Modifier.fillMaxWidth(), kind = PillStyle.PRIMARY)
        }

        // IDLE is drawn the same as RUNNING, so a repair that was created but has not started
        // still reads as in progress.
        RepairPhase.IDLE, RepairPhase.RUNNING -> PageState(
            null, "Repairing…", "The panel restarts. This takes a moment.", Lp.cyan,
        )

        RepairPhase.FAILED -> {
            PageState(null, "It didn't work", repair.message, Lp.amber)
            PillButton("Try again", LpIcons.refresh,
                { scope.launch { tools.repair(server) } }, Modifier.fillMaxWidth(), kind = PillStyle.PRIMARY)
        }

        RepairPhase.DONE -> {
            // The summary names only the first address. For example, with two addresses the line
            // shows the first, and the card below lists both.
            PageState(
                null,
                "The control panel is back on http",
                if (repair.addresses.isEmpty()) "Open it from the app."
                else "It opens at ${repair.addresses.first()}.",
                Lp.green,
            )
            // The address card appears only for two or more addresses, because a single one is
            // already named in the line above.
            if (repair.addresses.size > 1) {
                LpCard {
                    CardTitle(LpIcons.globe, "Addresses", null)
                    Spacer(Modifier.height(Dim.headerGap))
                    repair.addresses.forEachIndexed { i, address ->
                        SRow(LpIcons.globe, address, line = null, highlighted = i == 0)
                    }
                }
            }
            val web = server.webUrl
            if (!web.isNullOrBlank()) {
                PillButton("Open the control panel", LpIcons.external,
                    { controller.openPanel(server) }, Modifier.fillMaxWidth(), kind = PillStyle.PRIMARY)
            }
        }
    }

    // Drawn in every phase, including before a run; ToolSteps itself skips an empty list.
    ToolSteps(tools.repairSteps)
}

// MARK: - The cards that link into these pages

/**
 * Links to the control panel's sign-in, its repair, and the machine check. Only drawn when
 * this server is reached over SSH and has the panel tools.
 */
@Composable
fun ControlPanelCard(c: Controller, s: Server) {
    // A member is not shown this.
    if (s.paired?.isMember == true) return
    // Besides not being a member, the server must be reached over SSH and have the panel tools.
    // Any one check failing leaves the card out entirely.
    if (!c.hasSsh(s)) return
    if (!c.tools.hasPanelTools(s)) return

    LpCard {
        CardTitle(LpIcons.home, "Control panel", "Its sign-in, and what to do when it won't open")
        Spacer(Modifier.height(Dim.headerGap))
        // Each row opens the same tool strings that ServerToolScreen matches on: "panel-login",
        // "panel-repair" and "precheck".
        NavRow(
            LpIcons.key, "Sign-in details",
            summary = "Show them, or make new ones",
            onClick = { c.tools.open(s, "panel-login") },
            highlighted = true,
        )
        NavRow(
            LpIcons.wrench, "Repair the control panel",
            summary = "If the browser refused its secure address",
            onClick = { c.tools.open(s, "panel-repair") },
        )
        NavRow(
            LpIcons.search, "Check this machine",
            summary = "Memory, disk, network and ports",
            onClick = { c.tools.open(s, "precheck") },
        )
    }
}

/**
 * Links to the relay page. Only drawn once the relay is installed on this server and the
 * server is reached over SSH.
 */
@Composable
fun RelayCard(c: Controller, s: Server) {
    // Both conditions are needed: the relay must be installed on this server and the server must
    // be reached over SSH.
    if (!c.relay.installed(s) || !c.hasSsh(s)) return

    LpCard {
        CardTitle(LpIcons.link, "LibreConnect relay",
            "Join codes, the servers using it, its limits")
        Spacer(Modifier.height(Dim.headerGap))
        NavRow(
            LpIcons.link, "Manage the relay",
            summary = "Make a join code, pause or remove a server",
            onClick = { c.tools.open(s, "relay") },
            highlighted = true,
        )
    }
}
