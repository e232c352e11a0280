package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.VpnDevice

@Composable
private fun ResetKeyDialog(
    controller: Controller, server: Server, name: String,
    platform: String, connected: Boolean, kept: VpnDevice?,
    onClose: () -> Unit, onConfig: (suspend () -> String) -> Unit,
) {
    // a kept config means its app can be asked to refresh; if it is this very device, it is refreshed here
    val canAsk = kept != null
    val mine = kept != null && controller.keyRefresh.isThisDevice(kept)
    var auto by remember { mutableStateOf(true) }
    // Without a kept config the reset path is forced even though auto starts true, so the default
    // choice matters only when kept is non-null.
    val viaApp = canAsk && auto
    LpDialog(
        "Reset $name's key?", onClose = onClose,
        actions = {
            PillButton(
                if (viaApp) (if (mine) "Refresh key" else "Ask to refresh") else "Reset key",
                if (viaApp) LpIcons.refresh else LpIcons.key, {
                    // The dialog is closed before any key work starts. The two config-producing
                    // paths go to onConfig as suspend blocks, while request is called directly.
                    onClose()
                    if (viaApp) {
                        // viaApp is only true when kept is non-null, so kept!! cannot throw on
                        // either branch.
                        if (mine) onConfig { controller.keyRefresh.refreshHere(kept!!) }
                        else controller.keyRefresh.request(kept!!)
                    } else {
                        // kept may be null here when this app never made the config.
                        onConfig { controller.reissue(server, name, platform, kept) }
                    }
                },
                style = if (viaApp) PillStyle.FILLED else PillStyle.DANGER,
            )
        },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The choice is shown only when it can take effect. Otherwise auto is left unused and
            // viaApp stays false.
            if (canAsk) {
                EntryBox(padded = false) {
                    EntryColumn {
                        EntryItem(
                            selected = auto, onClick = { auto = true },
                            text = "Let it make the new key itself",
                            secondaryText = "Every app does this now, and the next time it connects to your network you are told it is done. If it never does, the old key is put back, so nothing is cut off meanwhile",
                        )
                        EntryItem(
                            selected = !auto, onClick = { auto = false },
                            text = "Reset the key from here instead",
                            secondaryText = "Use this if you think someone is using a copy of it who shouldn't be. The old key is cut off as soon as you press",
                        )
                    }
                }
            } else {
                NoteLine(
                    "$name wasn't made by this app, so it can't be asked to refresh itself. The key is reset directly instead.",
                    Lp.muted, LpIcons.infoCircle,
                )
            }
            // The facts use the same viaApp and mine tests as the button, so the text always
            // describes the action that will run.
            if (viaApp) {
                Fact(
                    if (mine) "A new key is made here and ${server.name} switches to it now"
                    else "$name makes the new key itself, the next time its app runs, and you are told when it is done",
                    LpIcons.key,
                )
                Fact(
                    "Nothing breaks: if it never connects with the new key, the old key is put back",
                    LpIcons.check, Lp.green,
                )
            } else {
                Fact(
                    "The old key is cut off at once" + (if (connected) " (it is connected right now)" else ""),
                    LpIcons.warn, Lp.amber,
                )
                Fact(
                    "$name must be set up again with the new config, which is kept on this device",
                    LpIcons.shield,
                )
                Fact("Use this if you suspect someone is using it who shouldn't", LpIcons.help)
            }
        }
    }
}
