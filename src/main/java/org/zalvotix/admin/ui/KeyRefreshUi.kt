/*
 * Compose screens for refreshing a device's keys. KeyRefreshRow shows one VPN device through the
 * controller's keyRefresh hub, and SshKeyRefreshCard lists every enrolled device's SSH key through
 * sshRefresh. Both read the hub's state (running, steps, status, due) to pick colours, labels and
 * enabled buttons. A button only opens a ConfirmDialog. Confirming either launches the hub's
 * suspending refresh for this device and keeps its returned text as an error, or calls request so
 * another device refreshes itself. The schedule pickers write straight back through setMode and
 * setDays.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import kotlinx.coroutines.launch

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RefreshStep
import org.zalvotix.admin.health.KeyAge
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.vpn.VpnDevice

/**
 * A device's VPN key row: the key's status, a button to refresh it (or to ask the device to),
 * each server's step of a refresh and, with [showPicker], the refresh schedule.
 */
@Composable
fun KeyRefreshRow(c: Controller, d: VpnDevice, showPicker: Boolean = false) {
    val hub = c.keyRefresh
    val scope = rememberCoroutineScope()
    val mine = hub.isThisDevice(d)
    // hub.device tells which device the hub's current or last run targets, so a run for one device
    // never marks another row as refreshing.
    val refreshing = hub.running && hub.device == d.id
    // Keyed by d.id, so the open dialog and error text reset if this call site starts showing a
    // different device.
    var confirm by remember(d.id) { mutableStateOf(false) }
    var refreshError by remember(d.id) { mutableStateOf("") }
    @Suppress("UNUSED_VARIABLE") val tick = c.settings

    VSpace(12)
    ListRowItem(
        icon = LpIcons.key,
        iconTint = if (hub.due(d)) Lp.amber else Lp.cyan,
        first = true,
        trailing = {
            when {
                // While this row's refresh runs, a tag replaces the button. Otherwise the button
                // is disabled while the hub runs for any device, or while this device has a
                // pending request (refreshRequestedAt is non-zero).
                refreshing -> Tag("Refreshing…", Lp.cyan)
                else -> PillButton(
                    text = if (mine) "Refresh key" else "Ask to refresh",
                    icon = LpIcons.refresh,
                    modifier = Modifier,
                    style = PillStyle.TONAL,
                    enabled = !hub.running && d.refreshRequestedAt == 0L,
                    onClick = { confirm = true },
                )
            }
        },
        headline = {
            OneLine("VPN key", MaterialTheme.typography.bodyLarge)
            Text(
                hub.status(d),
                color = if (hub.due(d)) Lp.amber else Lp.faint,
                style = MaterialTheme.typography.bodySmall,
            )
            // While this device's refresh runs (or after it ended), show each server's step:
            // waiting, switching, new key works, or the reason it failed.
            if (refreshing || (hub.device == d.id && hub.steps.isNotEmpty() && !hub.running)) {
                // Steps stay visible after the run ends as long as hub.device still names this
                // device.
                for (step in hub.steps) {
                    // WAITING and SKIPPED share the faint colour; only the text below tells them
                    // apart.
                    val color = when (step.state) {
                        RefreshStep.State.DONE -> Lp.green
                        RefreshStep.State.FAILED -> Lp.red
                        RefreshStep.State.WORKING -> Lp.cyan
                        else -> Lp.faint
                    }
                    // The inner when lists all five states, so it needs no else branch; only
                    // FAILED shows the step's own note.
                    Text(
                        "${step.server.name}: ${
                            when (step.state) {
                                RefreshStep.State.DONE -> "New key works"
                                RefreshStep.State.FAILED -> step.note
                                RefreshStep.State.WORKING -> "Switching…"
                                RefreshStep.State.WAITING -> "Waiting"
                                RefreshStep.State.SKIPPED -> "Not changed"
                            }
                        }",
                        color = color,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )

    // refreshError holds whatever hub.refresh returned, with null turned into "" by orEmpty, so a
    // blank string means no error.
    if (refreshError.isNotBlank()) {
        VSpace(6)
        NoteLine(refreshError, Lp.amber, LpIcons.warn)
    }
    val status = hub.message
    // The hub's message is shown only once its run has ended, and only on the row of the device it
    // ran for.
    if (status.isNotBlank() && hub.device == d.id && !hub.running) {
        VSpace(6)
        NoteLine(status, Lp.amber, LpIcons.warn)
    }

    // The refresh schedule, only where the caller asks for it.
    if (showPicker) {
        VSpace(8)
        // The mode is read and set per device, but days() and setDays take no device, so one day
        // count covers every row.
        PickerRow(
            "Refresh", "Who refreshes the key", modeOptions, hub.mode(d),
        ) { hub.setMode(d, it) }
        VSpace(8)
        PickerRow(
            "Every", "Due after",
            KeyAge.CHOICES.map { PickOption(it, "$it days", LpIcons.clock) },
            hub.days(),
        ) { hub.setDays(it) }
    }

    // confirm is set only by the button. Each dialog action clears it first, so the dialog closes
    // before the action runs.
    if (confirm) {
        val name = d.name
        val title = if (mine) "Refresh this device's VPN key?" else "Ask $name to refresh its key?"
        val body =
            if (mine) {
                "A new key is made here and each server switches to it, one at a time. " +
                    "The new key replaces the old one once it works, and the connection " +
                    "may pause for a second. If a server doesn't confirm it, the old key is " +
                    "back on that server."
            } else {
                "$name makes the new key itself. It does it the next time its app runs, " +
                    "and you are told when it is done."
            }
        // The title, body and action label all switch on mine, so this device gets a direct
        // refresh and any other device gets a request.
        ConfirmDialog(
            title = title,
            body = body,
            action = if (mine) "Refresh" else "Ask",
            onAction = {
                confirm = false
                if (mine) {
                    // The refresh runs in the composable's coroutine scope, which Compose cancels
                    // if this row leaves composition. The result is written to refreshError only
                    // when the call returns.
                    scope.launch { refreshError = hub.refresh(d).orEmpty() }
                } else {
                    // request is a plain call with no result kept here. The other device does the
                    // refresh itself the next time its app runs.
                    hub.request(d)
                }
            },
            onDismiss = { confirm = false },
        )
    }
}

/**
 * One card for the SSH keys of all enrolled devices: each device's key status, a button to
 * refresh it (or to ask the device to) and, for this device, the refresh schedule.
 */
@Composable
fun SshKeyRefreshCard(c: Controller) {
    // The card is driven by the SSH hub, apart from the day count below, which comes from the VPN
    // hub.
    val hub = c.sshRefresh
    val enrolled = c.settings.enrolled
    // With no enrolled devices, the card draws nothing at all.
    if (enrolled.isEmpty()) return

    val scope = rememberCoroutineScope()
    // One target serves the whole card: the device whose dialog is open, or null when none is.
    var target by remember { mutableStateOf<EnrolledDevice?>(null) }
    var refreshError by remember { mutableStateOf("") }

    LpCard {
        CardTitle(
            LpIcons.key,
            "Your devices' SSH keys",
            "The new key replaces the old one once it works",
            LearnMore = {
                Text(
                    "Adding the new key one server at a time; nothing gives the old one up until every device holds the new one.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Lp.faint,
                )
            },
        )

        // first is true only for index 0, so just the top row is drawn as the first in the list.
        enrolled.forEachIndexed { index, device ->
            val mine = hub.isThisDevice(device)
            ListRowItem(
                icon = when (device.platform) {
                    "android" -> LpIcons.phone
                    else -> LpIcons.server
                },
                iconTint = if (hub.due(device)) Lp.amber else Lp.cyan,
                first = index == 0,
                trailing = {
                    if (hub.running && mine) {
                        // Unlike the VPN row, this tests mine instead of a stored device id.
                        // refresh() takes no device, so a running SSH refresh is shown on this
                        // device's row.
                        Tag("Refreshing…", Lp.cyan)
                    } else {
                        PillButton(
                            text = if (mine) "Refresh key" else "Ask to refresh",
                            icon = LpIcons.refresh,
                            modifier = Modifier,
                            style = PillStyle.TONAL,
                            enabled = !hub.running && device.refreshRequestedAt == 0L,
                            onClick = { target = device },
                        )
                    }
                },
                headline = {
                    OneLine(
                        device.name + if (mine) " (this device)" else "",
                        MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        "SSH key: ${hub.status(device)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (hub.due(device)) Lp.amber else Lp.faint,
                    )
                    // Each server's step of this device's refresh, while it runs and after it.
                    if (mine && (hub.running || hub.steps.isNotEmpty())) {
                        // A step whose note is blank falls back to a label. For example, WORKING
                        // shows "Adding the new key…" and every other state shows "Waiting".
                        for (step in hub.steps) {
                            Text(
                                step.server.name + ": " + step.note.ifBlank {
                                    if (step.state == RefreshStep.State.WORKING) "Adding the new key…" else "Waiting"
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = if (step.state == RefreshStep.State.FAILED) Lp.red else Lp.faint,
                            )
                        }
                    }
                },
            )
        }

        // One error line serves the whole card, whichever device's refresh produced it.
        if (refreshError.isNotBlank()) {
            VSpace(8)
            NoteLine(refreshError, Lp.amber, LpIcons.warn)
        }

        // The refresh schedule, shown for this device only.
        val here = enrolled.firstOrNull { hub.isThisDevice(it) }
        // here is the first enrolled device the hub treats as this one; with no match, the pickers
        // are hidden.
        if (here != null) {
            VSpace(10)
            PickerRow(
                "Refresh", "Who refreshes the key", modeOptions, hub.mode(here),
            ) { hub.setMode(here, it) }
            VSpace(8)
            // The day count is read from and written to c.keyRefresh, so it is the same value the
            // VPN rows use.
            PickerRow(
                "Every", "Due after",
                KeyAge.CHOICES.map { PickOption(it, "$it days", LpIcons.clock) },
                c.keyRefresh.days(),
            ) { c.keyRefresh.setDays(it) }
        }
    }

    // Copying target into a local val lets the null check smart-cast it to EnrolledDevice.
    val chosen = target
    if (chosen != null) {
        // mine is worked out again for the chosen device, because the one in the row loop is
        // scoped to that loop.
        val mine = hub.isThisDevice(chosen)
        val name = chosen.name
        ConfirmDialog(
            title = if (mine) "Refresh this device's SSH key?" else "Ask $name to refresh its SSH key?",
            body = if (mine) {
                "A new key is added next to the old one on each server and proved there. " +
                    "The new key replaces the old one once it works; if a server doesn't accept it, nothing changes. " +
                    "Open terminals keep running."
            } else {
                "$name makes the new key itself, the next time its app runs, and you are told when it is done."
            },
            action = if (mine) "Refresh" else "Ask",
            onAction = {
                target = null
                if (mine) {
                    // refresh() takes no device: it always refreshes this device's SSH key,
                    // whichever row opened the dialog.
                    scope.launch { refreshError = hub.refresh().orEmpty() }
                } else {
                    // A request names the chosen device so that device can refresh its own key
                    // later.
                    hub.request(chosen)
                }
            },
            onDismiss = { target = null },
        )
    }
}
