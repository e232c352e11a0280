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

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DeviceCard(c: Controller, d: VpnDevice, names: Map<String, String>) {
    val hub = c.devices
    // hub.shown holds a single id, so at most one card is expanded at a time.
    val shown = hub.shown == d.id
    // Keyed on d.id, so this state starts fresh when the card is composed for a different device.
    // Copied stays set for as long as this device's card remains composed.
    var withMullvad by remember(d.id) { mutableStateOf(false) }
    var copied by remember(d.id) { mutableStateOf(false) }
    // Removal asks in a dialog first: the key goes at every server at once.
    var confirming by remember(d.id) { mutableStateOf(false) }
    var removeError by remember(d.id) { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current
    val config = if (shown) {
        // With Mullvad on, this passes the id of every server the device has a peer on; with it
        // off, it passes an empty set. The config is only built while this card is the shown one.
        hub.config(d, if (withMullvad) d.peers.map { it.serverId }.toSet() else emptySet())
    } else {
        null
    }

    LpCard(highlight = shown) {
        // The whole header expands and collapses.
        OneLine(
            d.name,
            modifier = Modifier.lpClickable { if (shown) hub.shown = null else hub.show(d) },
        )
        Text(
            buildString {
                append(d.platform.ifBlank { "device" }).append(" · ")
                // Gives "1 server" but "0 servers" or "3 servers".
                append(d.peers.size).append(" server").append(if (d.peers.size == 1) "" else "s")
                // Only the first offer's provider is named.
                d.offers.firstOrNull()?.let { append(" · egress via ").append(it.provider) }
            },
            color = Lp.faint, style = MaterialTheme.typography.bodySmall,
        )
        // Whose it is, when it is on record with a person.
        d.person?.let { u ->
            Text(
                buildString {
                    // Keeps at most the first ten characters of createdAt.
                    append(u).append(" · since ").append(d.createdAt.take(10))
                    // With a blank createdAt, the trailing " · since " is cut off again, so u
                    // alone remains.
                    if (d.createdAt.isBlank()) setLength(length - " · since ".length)
                },
                color = Lp.faint, style = MaterialTheme.typography.bodySmall,
            )
        }

        if (!shown) {
            // Collapsed: show the config, or remove the device.
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PillButton("Show its config", LpIcons.qr, onClick = { hub.show(d) })
                PillButton(LpIcons.close, { confirming = true }, desc = "Remove everywhere")
            }
            if (removeError.isNotBlank()) NoteLine(removeError, Lp.red, LpIcons.warn)
            // A collapsed card ends here. config is null in this state anyway.
            return@LpCard
        }

        // The expanded config view scrolls as one.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // Public key, preshared key and address on one line.
            val keyparts = buildList {
                add(d.publicKey)
                if (d.presharedKey.isNotBlank()) add("preshared ${d.presharedKey}")
                (d.ipv6Address.ifBlank { d.address.substringAfterLast(',') })
                    .takeIf { it.isNotBlank() }?.let { add(it) }
            }.joinToString(" · ")
            Text(
                keyparts,
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                color = Lp.faint, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )

            VSpace(12)
            Text("Config on", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            val enabled = d.peers.filter { it.enabled }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // "Everywhere" is the selected chip when zero or several peers are enabled. With
                // exactly one enabled peer, that server's chip is selected instead. The chips are
                // display only.
                if (enabled.size != 1) ChoiceChip("Everywhere", LpIcons.server, true, onClick = null)
                for (p in d.peers) ChoiceChip(
                    names[p.serverId] ?: p.serverId,
                    LpIcons.server,
                    selected = enabled.size == 1 && p.enabled,
                    active = p.enabled,
                    onClick = null,
                )
            }

            if (config != null) {
                VSpace(12)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The config as a QR code, with copy and share beside it.
                    QrView(remember(config) { Qr.encodeLatin1(config) }, size = 192.dp)
                    PillButton(
                        if (copied) "Copied" else "Copy",
                        if (copied) LpIcons.check else LpIcons.copy,
                        onClick = {
                            clipboard.setText(AnnotatedString(config))
                            copied = true
                        },
                    )
                    ShareConfigButton(config)
                }
                // Mullvad egress: a switch when it can be used, a way to connect
                // when that is allowed, otherwise the reason as a note.
                val lacking = d.offers.firstOrNull()
                    ?.takeUnless { it.available }?.reason
                when {
                    // This case must come first, because an empty offer list also makes lacking
                    // null and would otherwise show the switch.
                    d.offers.isEmpty() -> Unit
                    // lacking is null when the first offer is available, or when it
                    // gives no reason. Either of these shows the switch.
                    lacking == null -> {
                        VSpace(8)
                        LpSwitch(
                            withMullvad, { withMullvad = it }, true,
                            "Send everything else through Mullvad",
                        )
                    }
                    d.offers.first().allowed -> Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Send everything else through Mullvad", style = MaterialTheme.typography.bodyMedium)
                            Text(lacking, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                        }
                        PillButton(
                            "Connect",
                            onClick = { c.goTo(Tab.PROVIDERS); c.providers.setServer("mullvad") },
                            style = PillStyle.OUTLINED,
                        )
                    }
                    else -> {
                        VSpace(8)
                        NoteLine(lacking, Lp.faint, LpIcons.info)
                    }
                }
            }
            if (removeError.isNotBlank()) NoteLine(removeError, Lp.red, LpIcons.warn)

            VSpace(12)
            PillButton("Close", onClick = { hub.shown = null }, style = PillStyle.OUTLINED)
        }
    }

    if (confirming) {
        // Unnamed servers show their id. A device with no peers reads "every server".
        val where = d.peers.joinToString(", ") { p -> names[p.serverId] ?: p.serverId }
            .ifBlank { "every server" }
        ConfirmDialog(
            title = "Remove ${d.name}?",
            message = "${d.name} is taken off $where at once and its key is " +
                "deleted here. Any phone or computer that holds its config stops working. " +
                "Servers that can't be reached are tried again from this page.",
            confirm = "Remove everywhere",
            onConfirm = {
                confirming = false
                hub.remove(d) { result ->
                    removeError =
                        if (result.failed.isEmpty()) "" else "Couldn't reach " + result.failed.joinToString(", ") { it.first } + "."
                }
            },
            onDismiss = { confirming = false },
        )
    }
}
