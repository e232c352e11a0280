/*
 * Shows a danger-styled sign-out button for one device row. Pressing it only sets a local flag
 * that opens a confirm dialog, and only holding the dialog's action calls signOutDevice with the
 * server and the row's id; holding or closing both clear the flag.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.DeviceRow

/**
 * Signs the device out of the server, after a confirm dialog that names
 * the device and the consequence.
 */
@Composable
private fun ProfileSignOut(row: DeviceRow, name: String, server: Server, controller: Controller) {
    // Keyed on row.id, so an open prompt is dropped when the same slot shows another device.
    var ask by remember(row.id) { mutableStateOf(false) }
    PillButton(
        label = "Sign out",
        icon = LpIcons.SignOut,
        onClick = { ask = true },
        modifier = Modifier,
        style = PillStyle.DANGER,
        showIcon = true)
    // The device title is built identically for the dialog's title and body.
    if (ask) ConfirmDialog(title = "Sign out ${DeviceNames.title(row.label, owner = name, platform = row.platform)}?",
        body = "${DeviceNames.title(row.label, owner = name, platform = row.platform)} is signed out of ${server.name} "
                + "and has to sign in again.",
        holdLabel = "Sign it out",
        onHeld = { ask = false; controller.pair.signOutDevice(server, row.id) },
        onClose = { ask = false })
}
