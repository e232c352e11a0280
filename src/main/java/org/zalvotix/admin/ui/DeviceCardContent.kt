/*
 * Draws one VPN device's card: a header naming the servers the device is on, warnings, and a
 * button that opens or closes its config. When open, the card shows the config as a QR code and
 * text and offers copy, save, connect and hand-off actions, then lets the device join more servers
 * or start its removal. The caller owns the MutableState holders (msg, confirm, home, showText),
 * and every button writes to them, to hub or to controller. Results from async actions come back
 * through callbacks that set msg.value, and msg.value is shown as a cyan note. Removal only sets
 * confirm to true; this class performs no removal itself.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DevicesHub
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.qr.Qr
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.WgConfig
import androidx.compose.runtime.key

/**
 * The device card's content: the device and its servers, its config as a
 * QR code and as text, the ways to hand the config off, and adding the
 * device to more servers or removing it.
 */
internal class DeviceCardContent(
    private val isOpen: Boolean,
    private val hub: DevicesHub,
    private val device: VpnDevice,
    private val controller: Controller,
    private val names: Map<String, String>,
    private val conf: String?,
    private val confirm: MutableState<Boolean>,
    private val home: MutableState<Boolean>,
    private val clip: ClipboardManager,
    private val msg: MutableState<String>,
    private val showText: MutableState<Boolean>
) {
    /**
     * The ColumnScope receiver lets the caller lay this out inside its own Column. The function
     * reads the constructor values and the state holders on each recomposition, so changing msg,
     * home or showText from outside redraws the card.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(platformIcon(device.platform), Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                OneLine(device.name, MaterialTheme.typography.titleMedium)
                val peers = device.peers.joinToString(", ") {
                    "${names[it.serverId] ?: it.serverId} ${it.address}"
                }.ifBlank { "No server yet" }
                // Adds the suffix only when device.mullvad is set.
                val via = if (device.mullvad != null) " · Mullvad" else ""
                Text("$peers$via", style = MaterialTheme.typography.bodySmall)
            }
        }

        VSpace(10)
        // hub.shown holds a single device id. Opening writes this device's id over whatever id was
        // there, and closing sets it to null.
        PillButton(
            if (isOpen) "Hide" else "Show config", LpIcons.qr,
            { hub.shown = if (isOpen) null else device.id },
            Modifier.fillMaxWidth(), PillStyle.OUTLINED
        )

        VSpace(6)
        KeyRefreshRow(controller, device)
        if (device.revokePending.isNotEmpty()) {
            VSpace(8)
            // revokePending holds server ids, and each one is mapped to its display name or left
            // as the raw id.
            val waiting = device.revokePending.joinToString(", ") { names[it] ?: it }
            NoteLine("Not taken off $waiting yet.", Lp.amber, LpIcons.warn)
        }
        // Shows one amber note for each string that WgConfig.overlaps returns; an empty result
        // shows nothing.
        for (note in WgConfig.overlaps(device, names)) {
            VSpace(8)
            NoteLine(note, Lp.amber, LpIcons.warn)
        }

        if (isOpen) {
            VSpace(12)
            // A null config shows only this warning and any pending message. The server-adding
            // chips and the remove button below are outside this branch, so they still appear.
            if (conf == null) {
                NoteLine(
                    "This device doesn't hold this connection's key.",
                    Lp.amber, LpIcons.lock
                )
                if (msg.value.isNotBlank()) {
                    VSpace(8); NoteLine(msg.value, Lp.cyan, LpIcons.infoCircle)
                }
            } else {
                Row(verticalAlignment = Alignment.Top) {
                    // Encoded once per config rather than once per frame.
                    val qr = remember(conf) {
                        // Level L error correction leaves the most room for data. Any exception
                        // from encoding becomes null, which shows the fallback note instead of a
                        // QR code.
                        runCatching { Qr.encode(conf.encodeToByteArray(), Qr.Ecc.L) }.getOrNull()
                    }
                    if (qr != null) QrView(qr, 240.dp)
                    else NoteLine(
                        "This config is too big for a QR code. Use the file.",
                        Lp.amber, LpIcons.warn
                    )
                    Spacer(Modifier.width(16.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Scan it with the official WireGuard app (Add tunnel, Scan from QR code).",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        VSpace(8)
                        Text(
                            "The QR code holds this device's private key. Show it only to the device.",
                            color = Lp.amber, style = MaterialTheme.typography.bodySmall
                        )
                        VSpace(10)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Home network only",
                                Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium
                            )
                            // The switch only writes home.value; nothing in this class reads it
                            // back except the switch itself.
                            LpSwitch(home.value, { home.value = it }, contentDescription = "Home network only")
                        }
                        Text(
                            "Uses each server's address on your home network, for a device that never leaves the house.",
                            color = Lp.faint, style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                VSpace(12)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    PillButton("Copy", LpIcons.copy, {
                        // Puts the raw config text, private key included, on the system clipboard.
                        clip.setText(AnnotatedString(conf))
                        controller.say("Copied. Paste it somewhere private; it holds the key.")
                    }, style = PillStyle.TONAL)
                    if (controller.p.files.available) {
                        PillButton("Save .conf", LpIcons.download, {
                            // The suggested file name comes from hub.fileName. A null path means
                            // no file was picked, and then nothing happens and no message is
                            // shown.
                            controller.p.files.pickSave(hub.fileName(device)) { path ->
                                if (path != null) {
                                    // Catches a failed write so it becomes a message rather than a
                                    // crash. Exactly one of the two messages below fires.
                                    val made = runCatching { controller.p.files.write(path, conf) }
                                    if (made.isSuccess) controller.say(
                                        "Saved ${controller.p.files.label(path)}. Delete it once the device has it."
                                    )
                                    if (made.exceptionOrNull() != null) controller.say("Couldn't save the file.", true)
                                }
                            }
                        }, style = PillStyle.TONAL)
                    }
                    // Where this app can connect networks itself: connect
                    // this very device, or use another device's config here.
                    if (controller.p.networks.available) {
                        // When networks.me() is null this is false, so the card offers "Use on
                        // this device".
                        val thisOne = controller.networks.me()?.id == device.id
                        if (thisOne) PillButton("Connect here", LpIcons.shield, {
                            // Both connect buttons start their action and then switch the screen
                            // to Networks.
                            controller.networks.connectAll(); controller.screen = Screen.Networks
                        }, style = PillStyle.FILLED)
                        else PillButton("Use on this device", LpIcons.shield, {
                            controller.networks.useDevice(device); controller.screen = Screen.Networks
                        }, style = PillStyle.TONAL)
                    }
                    // Adds the config to this computer's own VPNs.
                    if (controller.p.device.canTerminal) {
                        PillButton("Add to the system's VPNs", LpIcons.terminal, {
                            // hub reports its outcome through the callback, which shows it in the
                            // message note.
                            hub.addToThisComputer(device) { msg.value = it }
                        }, style = if (controller.p.networks.available) PillStyle.OUTLINED else PillStyle.TONAL)
                    }
                    // Android only: hand the config to the WireGuard app.
                    if (controller.p.device.kind == "android") {
                        // The installed check only picks the label. Both labels make the same
                        // handOff call, and its returned string becomes the message.
                        val installed = controller.p.launcher.installed("com.wireguard.android")
                        val label = if (installed) "Use the WireGuard app" else "Get WireGuard"
                        PillButton(label, LpIcons.external, {
                            msg.value = hub.handOff(device)
                        }, style = PillStyle.OUTLINED)
                    }
                    // Flips showText, which the panel below reads.
                    PillButton(
                        if (showText.value) "Hide the text" else "Show the text", null,
                        { showText.value = !showText.value },
                        style = PillStyle.OUTLINED
                    )
                }
                // This message spot and the one in the null-config branch never show together,
                // because they sit in opposite branches.
                if (msg.value.isNotBlank()) {
                    VSpace(8); NoteLine(msg.value, Lp.cyan, LpIcons.infoCircle)
                }
                if (showText.value) {
                    VSpace(8)
                    InsetPanel {
                        SelectionContainer {
                            Text(conf, fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            }

            // Servers this device isn't on yet.
            VSpace(12)
            // Keeps candidates with ok set whose server id none of the device's peers already
            // uses. For example, a device on s1 with candidates s1 (ok), s2 (ok) and s3 (not ok)
            // is offered only s2.
            val elsewhere = hub.candidates().filter { c ->
                c.ok && device.peers.none { it.serverId == c.server.id }
            }
            if (elsewhere.isNotEmpty()) {
                Text("Add it to another server", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    for (c in elsewhere) {
                        // Keying by server id ties each chip's composition to its server, so chips
                        // keep their identity when the list shrinks or changes order.
                        key(c.server.id) { ChoiceChip(c.server.name, LpIcons.plus, false, {
                            hub.addServer(device, c.server.id) {
                                // A null result means success and shows the default text; any
                                // other string is shown as it is.
                                msg.value = it ?: "Added to ${c.server.name}. Its config has changed: scan or import it again."
                            }
                        }) }
                    }
                }
                VSpace(10)
            }

            // Only raises the confirm flag, so whoever watches confirm decides whether removal
            // happens.
            PillButton(
                "Remove from every server", LpIcons.trash, { confirm.value = true },
                Modifier.fillMaxWidth(), PillStyle.DANGER
            )
        }
    }
}
