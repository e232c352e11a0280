package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.DeviceRow

// Prompt to put this device on the server's private network.
@Composable
private fun SecureDeviceRow(
    controller: Controller,
    server: Server,
) {
    val onPhone = controller.p.device.kind == "android"
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                // Dashed rounded outline around the whole row.
                .drawBehind {
                    // Placed before padding, so the dashed outline spans the full row and the
                    // content sits 12dp inside it; dashes are 8px on, 8px off.
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.35f),
                        cornerRadius = CornerRadius(14.dp.toPx()),
                        style =
                            Stroke(
                                width = 1.5.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)),
                            ),
                    )
                }
                .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.Lock, Lp.cyan, 36.dp)
            Spacer(Modifier.width(10.dp))
            // The 1f weight lets the text take the spare width and keeps the info button at the
            // row's end.
            Text(
                "This device isn't on the network yet",
                Modifier.weight(1f),
                style =
                    MaterialTheme.typography.bodyLarge.copy(
                        color = Lp.strong,
                        fontWeight = FontWeight.SemiBold,
                    ),
            )
            InfoButton(
                "Secure this device",
                "Puts this device on ${server.name}'s private network through LibreVPN, so private apps open from here. It installs LibreVPN if it is missing and does every step itself; the only tap is Android's own Allow.",
            )
        }
        // The auto-secure flag is set for this server before the screen switches to its network
        // view.
        PillButton(
            label = "Secure this device",
            icon = LpIcons.Bolt,
            onClick = {
                controller.networks.setAutoSecure(server.id)
                controller.screen = Screen.ServerNetwork(server.id)
            },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.POSITIVE,
        )
    }
}

// This device's older sign-ins on the server, with a confirmed way to remove them.
@Composable
fun OldCopiesCard(
    c: Controller,
    s: Server,
    old: List<DeviceRow>,
) {
    val asking = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Last removal error, or null when there is none to show.
    val said = remember { mutableStateOf<String?>(null) }
    // Kind "android" reads as phone; every other kind reads as computer.
    val device = if (c.p.device.kind == "android") "phone" else "computer"
    LpCard {
        CardTitle(
            LpIcons.Phone,
            "Old copies of this $device",
            old.size.plural("copy", "copies"),
        ) {
            InfoButton(
                "Old copies",
                "Older sign-ins of this $device on ${s.name}.",
            )
        }
        old.forEachIndexed { index, row ->
            EntryBox(index == 0) {
                Text(row.title, style = MaterialTheme.typography.bodyMedium, color = Lp.strong)
            }
        }
        VSpace(10)
        PillButton(
            label = "Remove these copies",
            icon = LpIcons.Trash,
            onClick = { asking.value = true },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.OUTLINED,
            loading = busy.value,
            loadingLabel = "Removing…",
        )
        said.value?.let { text ->
            VSpace(8)
            NoteLine(text, Lp.amber, LpIcons.Warn)
        }
    }

    // Drawn outside the card, and only after the remove button sets asking, so nothing is removed
    // without this confirmation.
    if (asking.value) {
        // Confirming closes the dialog, marks the button busy and clears the last note before
        // removal starts, so an old error never sits beside a new attempt.
        ConfirmDialog(
            title = "Remove old copies?",
            body = "${old.size.plural("older copy", "older copies")} of this " +
                "$device will be signed out of ${s.name}. The one in use stays.",
            confirmLabel = "Remove",
            onConfirm = {
                asking.value = false
                busy.value = true
                said.value = null
                c.removeOldCopies(s) { error ->
                    busy.value = false
                    // The callback's error text becomes the note, so null (a clean removal) clears
                    // it and any message shows in amber under the button; busy drops either way.
                    said.value = error
                }
            },
            onDismiss = { asking.value = false },
        )
    }
}
