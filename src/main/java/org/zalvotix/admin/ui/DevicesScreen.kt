/*
 * Draws a QR code on a canvas, builds the card that adds a device, and builds the card for one
 * existing device with its removal dialog. AddDeviceCard shows a form while `c.devices.flow` is
 * null and a step-by-step progress list once it is not. The form keeps its own name, platform,
 * picked servers, Mullvad switch and owner, and passes them all to `hub.add` in one call.
 * VpnDeviceCard asks the hub for a config only while `hub.shown` matches its device. It keeps
 * per-device dialog and message state, and calls `hub.remove` only after the dialog is confirmed.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RowState
import org.zalvotix.admin.health.People
import org.zalvotix.admin.qr.Qr
import org.zalvotix.admin.vpn.VpnDevice

/** Package name of the WireGuard app. */
const val WIREGUARD = "com.wireguard.android"

/** Draws a QR code in black on white, with a four-cell quiet zone. */
@Composable
fun QrView(code: Qr.Code, size: Dp = 260.dp) {
    // The QR is drawn in pixels, so the cell width comes from the canvas's real width, not from
    // the dp size.
    Canvas(Modifier.size(size).background(Color.White)) {
        val quiet = 4
        // The quiet zone adds four cells on each side. For example, a 21-module code spans 29
        // cells, so a 290-pixel canvas gives cells exactly 10 pixels wide.
        val cells = code.size + 2 * quiet
        // Only the width is read, because `Modifier.size(size)` makes the canvas square.
        val cell = this.size.width / cells
        for (y in 0 until code.size) for (x in 0 until code.size) {
            // Each dark module is shifted by the quiet zone and drawn half a pixel larger.
            // Neighbouring dark cells therefore overlap, so no seams show when the cell width is
            // fractional.
            if (code.dark(x, y)) drawRect(
                Color.Black,
                Offset((x + quiet) * cell, (y + quiet) * cell),
                Size(cell + 0.5f, cell + 0.5f),
            )
        }
    }
}

/**
 * Only the exact keys "android" and "ios" get the phone icon; "linux", "windows", "macos", "other"
 * and any other string get the terminal icon.
 */
internal fun platformIcon(platform: String): ImageVector =
    if (platform == "android" || platform == "ios") LpIcons.phone else LpIcons.terminal

/**
 * The form state is remembered across recompositions, while `cands` is read again from the hub on
 * every recomposition.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddDeviceCard(
    c: Controller,
    preselect: String?,
    people: List<People.Person> = emptyList(),
    close: () -> Unit,
) {
    val hub = c.devices
    var name by remember { mutableStateOf("") }
    var platform by remember { mutableStateOf("android") }
    // Holds server ids. It is a state list, so adding or removing an id recomposes the switches
    // that read it.
    val picked = remember { mutableStateListOf<String>() }
    var mullvad by remember { mutableStateOf(false) }
    var selectedPerson by remember { mutableStateOf<String?>(null) }
    val cands = hub.candidates()

    // Default to every ready server, or only the preselected one when it is ready.
    LaunchedEffect(Unit) {
        // The default is filled only when nothing is picked yet. With ready servers a and b,
        // preselect b gives [b], while preselect c, or c not ready, gives [a, b].
        if (picked.isEmpty()) {
            picked += hub.candidates().filter { it.ok }.map { it.server.id }
                .let { all -> if (preselect != null && all.contains(preselect)) listOf(preselect) else all }
        }
    }

    // A null flow means nothing is running, so the form is shown; any flow switches the card to
    // its rows.
    val flow = hub.flow
    LpCard(highlight = true) {
        CardTitle(
            LpIcons.plus, "Add a device",
            if (flow == null) "A phone, a laptop, anything with WireGuard" else flow.name,
        )
        VSpace(10)

        if (flow == null) {
            LpField("Name", name, { name = it }, placeholder = "For example alex-phone")
            VSpace(10)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for ((key, label) in listOf(
                    "android" to "Android", "ios" to "iPhone", "linux" to "Linux",
                    "windows" to "Windows", "macos" to "Mac", "other" to "Other",
                )) {
                    ChoiceChip(label, platformIcon(key), platform == key) { platform = key }
                }
            }
            VSpace(12)
            // The owner picker appears only when a server is preselected and people exist.
            // `selectedPerson` holds a username, and null means "No one".
            if (preselect != null && people.isNotEmpty()) {
                // Who the device belongs to, if anyone.
                VSpace(12)
                Text("Whose device is it?", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ChoiceChip("No one", LpIcons.shield, selectedPerson == null) { selectedPerson = null }
                    for (p in people) ChoiceChip(p.name, LpIcons.user, selectedPerson == p.username) {
                        selectedPerson = p.username
                    }
                }
            }
            VSpace(12)
            Text("Servers it can reach", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            // With no candidates, the list below renders nothing, so this line is the only hint.
            if (cands.isEmpty()) Text("Add a server first.", style = MaterialTheme.typography.bodyMedium)
            for (candidate in cands) {
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        OneLine(candidate.server.name, MaterialTheme.typography.bodyLarge)
                        candidate.why?.let {
                            Text(
                                it,
                                color = Lp.amber, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The switch is disabled when the candidate is not ok, and `candidate.why`
                    // above explains it. Toggling adds or removes the server id in `picked`.
                    LpSwitch(
                        candidate.server.id in picked,
                        { on -> if (on) picked += candidate.server.id else picked -= candidate.server.id },
                        candidate.ok,
                        candidate.server.name,
                    )
                }
            }
            // The Mullvad account saved in Providers, if any.
            val account = c.providers.stored("mullvad")?.get("account") ?: ""
            VSpace(8)
            // The account is blank when Providers has no stored "mullvad" entry or that entry has
            // no "account" key, and the note and switch below follow that.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Send everything else through Mullvad", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        if (account.isBlank()) "Connect Mullvad in Providers first (it uses one of your account's five device slots)."
                        else "Uses your saved Mullvad account. Your servers still go straight to your servers.",
                        color = Lp.faint, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The switch can be turned on only when an account is saved.
                LpSwitch(
                    mullvad, { mullvad = it }, account.isNotBlank(),
                    "Send everything else through Mullvad",
                )
            }

            VSpace(14)
            // Add passes the picked ids as a copied list and sends the account only when the
            // switch is on, otherwise an empty string. The owner is paired with the preselected
            // server, which is null when nothing was preselected.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // One action, so it is the filled pill; Cancel is the outlined one beside it.
                PillButton(
                    "Add it", LpIcons.check,
                    onClick = {
                        hub.add(
                            name.ifBlank { "device" }, platform, picked.toList(),
                            mullvadAccount = if (mullvad) account else "",
                            person = selectedPerson, personServer = preselect,
                        )
                    },
                    modifier = Modifier.weight(1f),
                    style = PillStyle.FILLED,
                    // Needs a name, and a server or Mullvad to reach.
                    enabled = name.isNotBlank() && (picked.isNotEmpty() || mullvad),
                )
                // Cancel only calls `close`; it leaves the hub and the flow untouched.
                PillButton("Cancel", null, close, Modifier, PillStyle.OUTLINED)
            }
        } else {
            // Running or finished: one line per step, with its state.
            for (row in flow.rows) {
                // DONE, FAILED and SKIPPED have their own icons, and every other state is shown as
                // waiting with the cyan clock.
                val (icon, tint) = when (row.state) {
                    RowState.DONE -> LpIcons.checkCircle to Lp.green
                    RowState.FAILED -> LpIcons.alert to Lp.red
                    RowState.SKIPPED -> LpIcons.pause to Lp.faint
                    else -> LpIcons.clock to Lp.cyan
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(icon, null, Modifier.size(18.dp), tint)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        OneLine(row.name, MaterialTheme.typography.bodyLarge)
                        // A blank message shows nothing, and a non-blank one is red only when the
                        // step failed.
                        if (row.message.isNotBlank()) Text(
                            row.message,
                            color = if (row.state == RowState.FAILED) Lp.red else Lp.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The Mullvad line, the failure note and each warning each appear only when they have
            // text; warnings are stacked 6 dp apart.
            if (flow.mullvad.isNotBlank()) IconRow(LpIcons.shield, Lp.cyan, flow.mullvad)
            if (flow.failed.isNotBlank()) NoteLine(flow.failed, Lp.red, LpIcons.warn)
            for (warning in flow.warnings) {
                VSpace(6); NoteLine(warning, Lp.amber, LpIcons.warn)
            }
            // The closing button appears only once the flow is done. When a device was made,
            // `hub.flow` is cleared before `close`, so the card opens on the form next time.
            // Without a device, only `close` runs and the flow stays set.
            if (flow.done) {
                VSpace(10)
                PillButton(
                    if (flow.device != null) "Show its config" else "Close",
                    null,
                    {
                        if (flow.device != null) hub.flow = null
                        close()
                    },
                    Modifier,
                    PillStyle.OUTLINED,
                )
            }
        }
    }
}

/** A device made here: its card ([DeviceCardContent]), open while it is the shown one, and the removal it asks for. */
@Composable
fun VpnDeviceCard(c: Controller, d: VpnDevice) {
    val hub = c.devices
    // Maps server id to name. The dialog falls back to the raw id for a server that is not in the
    // list.
    val names = c.servers.associate { it.id to it.name }
    // A card is open only while the hub's shown id equals this device's id.
    val open = hub.shown == d.id
    // These states are keyed on `d.id`, so a composable reused for another device starts with the
    // dialog closed, home off, no message and text hidden.
    val confirm = remember(d.id) { mutableStateOf(false) }
    val home = remember(d.id) { mutableStateOf(false) }
    val msg = remember(d.id) { mutableStateOf("") }
    val showText = remember(d.id) { mutableStateOf(false) }
    // "Home network only" puts every server's home address in the config.
    val conf = if (open) hub.config(d, if (home.value) d.peers.map { it.serverId }.toSet() else emptySet()) else null
    // The config is built only while the card is open and is null otherwise. "Home network only"
    // passes the server id of every peer, while off passes an empty set.
    val content = DeviceCardContent(open, hub, d, c, names, conf, confirm, home, LocalClipboardManager.current, msg, showText)
    // The card is highlighted exactly when it is open.
    LpCard(highlight = open) { with(content) { Content() } }
    // The body names every server the device peers with, or "every server" when it has none. A
    // confirm closes the dialog first, then reports each failure as "first: second" joined by
    // spaces; no failures leaves the message empty.
    if (confirm.value) ConfirmDialog(
        "Remove ${d.name}?",
        "${d.name} is taken off ${d.peers.joinToString(", ") { names[it.serverId] ?: it.serverId }.ifBlank { "every server" }} at once " +
            "and its key is deleted here. Any phone or computer that holds its config stops working.",
        "Remove everywhere",
        onConfirm = {
            confirm.value = false
            // A server that didn't take it off keeps the device and its key here, and says why.
            hub.remove(d) { r -> msg.value = r.failed.joinToString(" ") { "${it.first}: ${it.second}" } }
        },
        onDismiss = { confirm.value = false },
    )
}
