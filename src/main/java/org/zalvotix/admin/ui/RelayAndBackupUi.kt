/*
 * Compose pages for managing a server's relay and its link to a backup hub, plus two small cards
 * that open those pages. Each page reads per-server state from a Controller sub-object (relay,
 * backupAccess or backupServers), keyed by the server's id, and loads it once if nothing is
 * cached. It then renders a status header followed by cards. Actions that change something first
 * set a local flag or hold the chosen item, which shows a ConfirmSheet. Confirming clears that
 * state and then launches the suspend call in the page's remembered coroutine scope. The pages
 * return right after their header when there is no loaded data, so the action cards only appear
 * once a read has succeeded.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkStep
import org.zalvotix.admin.app.RelayCode
import org.zalvotix.admin.app.RelayServer
import org.zalvotix.admin.app.RelayView
import org.zalvotix.admin.model.Server

/**
 * Relay page for server s: a status header and notes, then the join code, server and settings
 * cards, with the confirmation sheets placed last. All data comes from c.relay, whose views,
 * loading and message state are shared across servers and indexed by s.id where per-server.
 */
@Composable
fun ColumnScope.RelayBody(c: Controller, s: Server) {
    val relay = c.relay
    val coroutineScope = rememberCoroutineScope()
    // Keyed on s.id, so switching servers clears the old message and fetches only when no view is
    // cached; going back to a server already seen shows its cached view without a refresh.
    LaunchedEffect(s.id) {
        relay.message = ""
        if (relay.views[s.id] == null) relay.refresh(s)
    }
    val view: RelayView? = relay.views[s.id]
    val newAddress = remember { mutableStateOf("") }
    val newDuration = remember { mutableStateOf("24h") }
    // cancelCode and serverGone hold the item waiting for confirmation; a non-null value shows its
    // sheet further down.
    val cancelCode = remember { mutableStateOf<RelayCode?>(null) }
    val serverGone = remember { mutableStateOf<RelayServer?>(null) }
    val editOpen = remember { mutableStateOf(false) }
    val cfg = view?.config
    // remember(cfg) seeds the settings fields again whenever the config object changes, so a
    // refresh replaces any unsaved typing. The defaults 100, 64 and 25 apply only while cfg is
    // null, and saving stays disabled then.
    val eAddress = remember(cfg) { mutableStateOf(cfg?.publicHost ?: "") }
    val eMaxServers = remember(cfg) { mutableStateOf((cfg?.maxServers ?: 100).toString()) }
    val eMaxDevices = remember(cfg) { mutableStateOf((cfg?.maxDevices ?: 64).toString()) }
    val eRate = remember(cfg) { mutableStateOf((cfg?.rateMbit ?: 25).toString()) }
    // busy covers both any running relay operation (a non-blank working text) and a load for this
    // server; it disables every action button.
    val busy = relay.working.isNotBlank() || relay.loading[s.id] == true

    // Three cases: no view yet means loading; a view without status means the relay failed to
    // answer and shows its problem text with a retry; otherwise the status summary.
    if (view == null) {
        PageState(null, "Looking at the relay…", "Asking ${s.name}.", Lp.cyan)
    } else if (view.status == null) {
        PageState(null, "The relay isn't answering", view.problem ?: "", Lp.amber)
        PillButton("Try again", LpIcons.refresh, {
            coroutineScope.launch { relay.refresh(s) }
        }, Modifier.fillMaxWidth(), PillStyle.PRIMARY, busy = busy)
    } else {
        val st = view.status
        PageState(null, "The relay is running",
            "${st.joined} ${if (st.joined == 1) "server has" else "servers have"} joined, ${st.online} online, " +
                "${st.devices} ${if (st.devices == 1) "device" else "devices"} using it now.",
            Lp.green)
        LpCard {
            CardTitle(LpIcons.link, "Where servers join", null)
            Spacer(Modifier.height(Dim.headerGap))
            SRow(LpIcons.globe, st.address.ifBlank { "Not known yet" }, "The address in every join code", true) {
                // Read inside the row content because it is a composition local; the Copy button
                // is disabled while the address is blank, so nothing empty reaches the clipboard.
                val clipboard = LocalClipboardManager.current
                RowActionButton("Copy", LpIcons.link, enabled = st.address.isNotBlank()) {
                    clipboard.setText(AnnotatedString(st.address))
                }
            }
        }
    }
    // The working and message notes show in all three header states, so a failed refresh still
    // reports its outcome.
    if (relay.working.isNotBlank()) {
        NoteLine(relay.working, Lp.cyan, LpIcons.clock)
    }
    if (relay.message.isNotBlank()) {
        NoteLine(relay.message, if (relay.messageBad) Lp.amber else Lp.green,
            if (relay.messageBad) LpIcons.warn else LpIcons.check)
    }
    // Everything below needs a loaded status; without it the page ends after the header and notes.
    if (view?.status == null) return

    // relay.fresh is shown in a highlighted card only while it is non-null, above the list of
    // codes.
    val freshCode = relay.fresh
    if (freshCode != null) {
        LpCard(Modifier, true) {
            CardTitle(LpIcons.key, "New join code",
                "Works once, for ${VALID_OPTIONS.firstOrNull { it.first == freshCode.until }?.second ?: freshCode.until}")
            Spacer(Modifier.height(Dim.headerGap))
            SecretRow("Code", freshCode.code, true, false)
            Spacer(Modifier.height(8.dp))
            Text("Send it privately: anyone with it can join one server. On that server's Setup, \"Reach it from anywhere\" takes it.",
                style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
    }
    LpCard {
        CardTitle(LpIcons.key, "Join codes",
            if (view.codes.isEmpty()) "No unused codes" else "${view.codes.size} unused") {
            Icon(LpIcons.key, contentDescription = null, tint = Lp.faint)
        }
        Spacer(Modifier.height(Dim.headerGap))
        // The note is passed as the second argument of makeCode; neither field is cleared after a
        // code is made.
        LpField("Note (whose server)", newAddress.value, { newAddress.value = it },
            placeholder = "Sam's home server")
        Spacer(Modifier.height(Spacing.rowGap))
        PickerRow("Works for", "How long the code works",
            VALID_OPTIONS.map { PickOption(it.first, it.second, LpIcons.clock) },
            newDuration.value, { newDuration.value = it })
        Spacer(Modifier.height(Spacing.rowGap))
        // Not gated by a confirmation, unlike cancelling; busy stops repeated taps while a call
        // runs.
        PillButton("Make a join code", LpIcons.plus, {
            coroutineScope.launch {
                relay.makeCode(s, newAddress.value, newDuration.value)
            }
        }, Modifier.fillMaxWidth(), PillStyle.PRIMARY, busy = busy)
        view.codes.forEachIndexed { index, code ->
            SRow(LpIcons.key,
                code.label.ifBlank { "Unused code" },
                "Until ${code.expires.replace('T', ' ').substringBefore('+').substringBefore('Z')}",
                index == 0) {
                RowActionButton("Cancel", LpIcons.trash, danger = true, enabled = !busy) {
                    // Only stages the code; the relay is called from the confirmation sheet.
                    cancelCode.value = code
                }
            }
        }
    }
    LpCard {
        CardTitle(LpIcons.server, "Servers using this relay",
            if (view.servers.isEmpty()) "None yet" else "${view.servers.size} joined")
        Spacer(Modifier.height(Dim.headerGap))
        if (view.servers.isEmpty()) {
            Text("Make a join code above and use it on a server at home.",
                style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
        view.servers.forEachIndexed { index, relayServer ->
            SRow(LpIcons.server,
                relayServer.label.ifBlank { relayServer.id },
                "${relayServer.state.replaceFirstChar { ch -> ch.uppercase() }} · " +
                    "${relayServer.devices} ${if (relayServer.devices == 1) "device" else "devices"} · joined ${relayServer.since}",
                index == 0,
                when (relayServer.state) {
                    "online" -> Lp.green
                    "paused" -> Lp.amber
                    else -> Lp.faint
                }) {
                Column(horizontalAlignment = Alignment.End) {
                    // Wake up appears only for paused servers and sends "resume" straight away,
                    // while Remove goes through a sheet and sends "remove".
                    if (relayServer.state == "paused") {
                        RowActionButton("Wake up", LpIcons.refresh, enabled = !busy) {
                            coroutineScope.launch { relay.serverAction(s, relayServer.id, "resume") }
                        }
                    }
                    RowActionButton("Remove", LpIcons.trash, danger = true, enabled = !busy) {
                        serverGone.value = relayServer
                    }
                }
            }
        }
    }
    val aField = eAddress.value
    val mxServersField = eMaxServers.value
    val mxDevicesField = eMaxDevices.value
    val rateField = eRate.value
    // Runs on every recomposition with the raw field text; a null result means valid, otherwise
    // the text is shown under the fields and blocks saving.
    val errs = relay.check(aField, mxServersField, mxDevicesField, rateField)
    LpCard {
        CardTitle(LpIcons.wrench, "Settings", "Saving restarts the relay for a few seconds") {
            Icon(LpIcons.warn, contentDescription = null, tint = Lp.amber)
        }
        Spacer(Modifier.height(Dim.headerGap))
        LpField("Public address", aField, { eAddress.value = it },
            placeholder = "connect.example.org (empty: this server's address)")
        Spacer(Modifier.height(Spacing.rowGap))
        LpField("Most servers", mxServersField, { eMaxServers.value = it })
        Spacer(Modifier.height(Spacing.rowGap))
        LpField("Devices per server", mxDevicesField, { eMaxDevices.value = it })
        Spacer(Modifier.height(Spacing.rowGap))
        LpField("Speed limit (Mbit/s, 0 = none)", rateField, { eRate.value = it })
        if (errs != null) {
            Spacer(Modifier.height(8.dp))
            NoteLine(errs, Lp.amber, LpIcons.warn)
        }
        Spacer(Modifier.height(Spacing.rowGap))
        // Enabled only when the fields are valid, nothing is running, a config is loaded and at
        // least one trimmed field differs from it. For example, with maxServers 100 the text " 100
        // " counts as unchanged.
        PillButton("Save the settings", LpIcons.check,
            { editOpen.value = true }, Modifier.fillMaxWidth(), PillStyle.PRIMARY,
            enabled = errs == null && !busy && cfg != null &&
                (aField.trim() != cfg.publicHost || mxServersField.trim() != cfg.maxServers.toString() ||
                    mxDevicesField.trim() != cfg.maxDevices.toString() || rateField.trim() != cfg.rateMbit.toString()))
    }

    // Read into a local so the confirm lambda keeps the code after cancelCode is cleared; clearing
    // first closes the sheet before the call runs.
    val code = cancelCode.value
    if (code != null) {
        ConfirmSheet("Cancel this code?",
            "${code.label.ifBlank { "This code" }} stops working. A server that hasn't used it can no longer join with it.",
            "Cancel the code", "Keep it",
            {
                cancelCode.value = null
                coroutineScope.launch { relay.cancelCode(s, code.id) }
            },
            { cancelCode.value = null },
            true)
    }
    val gone = serverGone.value
    if (gone != null) {
        ConfirmSheet("Remove this server from the relay?",
            "${gone.label.ifBlank { gone.id }} can no longer use this relay and its devices lose the way in through it. It can join again with a new code.",
            "Remove it", "Keep it",
            {
                serverGone.value = null
                coroutineScope.launch { relay.serverAction(s, gone.id, "remove") }
            },
            { serverGone.value = null },
            true)
    }
    if (editOpen.value) {
        ConfirmSheet("Save the settings?",
            "The relay restarts with them. Servers using it notice a pause of a few seconds.",
            "Save", "Cancel",
            {
                editOpen.value = false
                coroutineScope.launch {
                    // The fields are read and trimmed when the coroutine runs, not when the sheet
                    // was opened.
                    relay.saveConfig(s, eAddress.value.trim(), eMaxServers.value.trim(), eMaxDevices.value.trim(), eRate.value.trim())
                }
            },
            { editOpen.value = false },
            icon = LpIcons.check)
    }
}

/**
 * Page showing how server s's panel is reached, with the setup window and a switch to the home
 * network. State comes from c.backupAccess views keyed by s.id and is read only when none is
 * cached.
 */
@Composable
fun ColumnScope.AccessBody(c: Controller, s: Server) {
    val hub = c.backupAccess
    val coroutineScope = rememberCoroutineScope()
    LaunchedEffect(s.id) {
        if (hub.views[s.id] == null) hub.read(s)
    }
    val view = hub.views[s.id]
    val read = view?.read
    // Seeded from the read's LAN address and seeded again whenever that value changes, discarding
    // edits.
    val lan = remember(read?.lan) { mutableStateOf(read?.lan ?: "") }
    val home = remember { mutableStateOf(false) }
    val reopen = remember { mutableStateOf(false) }

    // Loading is shown both before any view exists and while a first read is busy. A finished read
    // with no result shows the view's message and a retry.
    if (view == null || (read == null && view.busy)) {
        PageState(null, "Looking at ${s.name}…", "Nothing is changed.", Lp.cyan)
    } else if (read == null) {
        PageState(null, "Couldn't look", view.message, Lp.amber)
        PillButton("Try again", LpIcons.refresh, {
            coroutineScope.launch { hub.read(s) }
        }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    } else {
        PageState(null, read.modeWords,
            if (read.setupDone) "This is how its panel is reached." else "Its first-run setup isn't finished yet.",
            Lp.cyan)
        LpCard {
            CardTitle(LpIcons.lock, "The panel", null)
            Spacer(Modifier.height(Dim.headerGap))
            SRow(LpIcons.globe, read.panel ?: "Not known", "Where its panel answers", true)
            SRow(LpIcons.shield, read.modeWords, "How it can be reached", false)
        }
    }
    if (view != null) {
        val message = view.message
        // The note needs a successful read; in the failed state the message is already the page
        // text.
        if (!message.isNullOrBlank() && read != null) {
            NoteLine(message, if (view.bad) Lp.amber else Lp.green,
                if (view.bad) LpIcons.warn else LpIcons.check)
        }
    }
    // The cards below all need a successful read.
    if (view == null || read == null) return

    val busy = view.busy
    val window = view.window
    // A window, when present, is shown highlighted with its address, code and fingerprint for the
    // user to check in a browser.
    if (window != null) {
        LpCard(Modifier, true) {
            CardTitle(LpIcons.key, "The setup window is open", window.until.ifBlank { null })
            Spacer(Modifier.height(Dim.headerGap))
            SecretRow("Setup address", window.address, true, false)
            SecretRow("Setup code", window.code, false, true)
            SecretRow("Certificate fingerprint", window.fingerprint, false, false)
            Spacer(Modifier.height(8.dp))
            Text("Open the address in a browser and compare the fingerprint with the one it shows before you type the code.",
                style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
    }
    if (!read.setupDone) {
        LpCard {
            CardTitle(LpIcons.clock, "Setup window", "It closes after 2 hours") {
                Icon(LpIcons.clock, contentDescription = null, tint = Lp.faint)
            }
            Spacer(Modifier.height(Dim.headerGap))
            // setupUntil is in seconds, the clock in milliseconds
            val until = read.setupUntil?.let { it * 1000 }
            Text(
                if (until != null && until < c.p.now()) "The window has closed."
                else if (until != null) "It is open now."
                else "Open it again to finish setting up.",
                style = MaterialTheme.typography.bodyMedium, color = Lp.muted)
            Spacer(Modifier.height(Spacing.rowGap))
            // Only sets the flag; the sheet below calls reopen.
            PillButton("Open the setup window again", LpIcons.unlock, { reopen.value = true },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY, enabled = !busy)
        }
    }
    if (read.setupDone) {
        LpCard {
            CardTitle(LpIcons.wifi, "Home network", null)
            Spacer(Modifier.height(Dim.headerGap))
            LpField("Address on the home network", lan.value, { lan.value = it })
            Spacer(Modifier.height(Spacing.rowGap))
            // Needs a non-blank address, so the sheet never offers an empty target.
            PillButton("Switch to the home network", LpIcons.wifi, { home.value = true },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY, enabled = !busy && lan.value.isNotBlank())
        }
    }
    if (busy) {
        NoteLine("Working…", Lp.cyan, LpIcons.clock)
    }
    if (reopen.value) {
        ConfirmSheet("Open the setup window again?",
            "It makes a new setup code and opens the setup page for 2 hours on one address. The old code stops working.",
            "Open it", "Cancel",
            {
                reopen.value = false
                // The flag is cleared before launching, so the sheet closes while the call runs
                // and busy disables the buttons meanwhile.
                coroutineScope.launch { hub.reopen(s) }
            },
            { reopen.value = false },
            icon = LpIcons.unlock)
    }
    if (home.value) {
        ConfirmSheet("Switch to the home network?",
            "The panel moves to ${lan.value.trim()} on your home network, and SSH opens again if it was limited to the private network. You can only reach the panel from that network afterwards. No backups are touched.",
            "Switch", "Cancel",
            {
                home.value = false
                // Gets the same trimmed address the sheet text showed.
                coroutineScope.launch { hub.switchToHome(s, lan.value.trim()) }
            },
            { home.value = false },
            icon = LpIcons.wifi)
    }
}

/**
 * Entry card for the access page, shown only when c.hasSsh(s); tapping it opens the "access" tool
 * for s.
 */
@Composable
fun LibreBackupAccessCard(c: Controller, s: Server) {
    if (!c.hasSsh(s)) return
    LpCard {
        CardTitle(LpIcons.lock, "How it is reached", "Its address, the setup window, and the way back in")
        Spacer(Modifier.height(Dim.headerGap))
        NavRow(LpIcons.lock, "Show how it is reached",
            "Open the setup window again, or switch to the home network",
            { c.tools.open(s, "access") }, highlighted = true)
    }
}

/**
 * Page that disconnects s from the backup hub it sends to. It finds that link through
 * c.backupServers.sourceFor and shows the progress of c.backupAccess's disconnect steps.
 */
@Composable
fun ColumnScope.DisconnectBody(c: Controller, s: Server) {
    val hub = c.backupAccess
    val coroutineScope = rememberCoroutineScope()
    val confirm = remember { mutableStateOf(false) }
    val ext = c.backupServers.sourceFor(s)
    // A non-empty step list keeps the page visible after the link is gone, so progress and the
    // result still show.
    if (ext == null && hub.steps.isEmpty()) {
        PageState(null, "Not backed up to a LibreBackup",
            "${s.name} isn't connected to a LibreBackup the app manages.", Lp.faint)
        return
    }
    val name = ext?.first?.name ?: "the LibreBackup"
    if (hub.running) {
        PageState(null, "Disconnecting…", "You can leave this page.", Lp.cyan)
    } else if (hub.finished && hub.message.isNotBlank()) {
        // ok needs every step DONE; with an empty step list all() is true, so it reads
        // "Disconnected".
        val ok = hub.steps.all { it.state == LinkStep.State.DONE }
        PageState(null, if (ok) "Disconnected" else "Needs a look", hub.message,
            if (ok) Lp.green else Lp.amber)
    } else {
        PageState(null, "Stop backing up ${s.name} to $name",
            "${s.name} stops sending backups to $name, and $name forgets ${s.name}. Backups already made are not deleted.",
            Lp.cyan)
        PillButton("Disconnect", LpIcons.trash, { confirm.value = true },
            Modifier.fillMaxWidth(), PillStyle.DANGER)
    }
    ToolSteps(hub.steps)
    // Resetting before going back means the next visit starts with no steps or message.
    if (hub.finished) {
        PillButton("Done", LpIcons.check, {
            hub.resetDisconnect()
            c.goBack()
        }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
    // Also needs ext, so the sheet cannot open once the link is no longer found.
    if (confirm.value && ext != null) {
        ConfirmSheet("Disconnect from $name?",
            "${s.name} stops backing up to $name and is taken off it. Nothing is deleted: the backups already made stay on $name. To back up there again, connect them again.",
            "Disconnect", "Cancel",
            {
                confirm.value = false
                // Passes the hub server and the name of the second element of the pair found by
                // sourceFor.
                coroutineScope.launch { hub.disconnect(s, ext.first, ext.second.name) }
            },
            { confirm.value = false },
            true)
    }
}

/**
 * Shown only when a link is found, s is not a paired member, and both s and the linked server pass
 * c.hasSsh; tapping it opens the "disconnect" tool.
 */
@Composable
fun DisconnectCard(c: Controller, s: Server) {
    val ext = c.backupServers.sourceFor(s) ?: return
    if (s.paired?.isMember == true || !c.hasSsh(s) || !c.hasSsh(ext.first)) return
    LpCard {
        CardTitle(LpIcons.drive, "Backed up to ${ext.first.name}", null)
        Spacer(Modifier.height(Dim.headerGap))
        NavRow(LpIcons.trash, "Disconnect from ${ext.first.name}",
            "Stop backing up here. Nothing is deleted.",
            { c.tools.open(s, "disconnect") }, highlighted = true)
    }
}

/**
 * Each pair is the value sent to makeCode and its label; the default "24h" must stay in this list
 * so the picker shows a selection.
 */
private val VALID_OPTIONS = listOf("30m" to "30 minutes", "24h" to "1 day", "3d" to "3 days",
    "7d" to "7 days", "30d" to "30 days")

/** A small button at the end of a row: [label] after [icon], red when [danger]. */
@Composable
private fun RowActionButton(label: String, icon: ImageVector, danger: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // Always compact; TONAL unless danger.
    PillButton(label, icon, onClick, Modifier, if (danger) PillStyle.DANGER else PillStyle.TONAL, enabled = enabled, compact = true)
}
