package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.LpState
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.SshMode

/**
 * The contents of the security card's action sheet. The [FactRow]s that
 * explain what the check found - updates, restart need, OS automatic updates,
 * a waiting container-engine update, and the CrowdSec line - followed by the
 * [KeyStrip] control.
 *
 * The optional rows are left out when there is nothing known for them.
 */
@Composable
internal fun ColumnScope.SecurityCardSheet(
    status: ServerStatus?,
    lp: LpState?,
    server: Server,
    mode: SshMode,
    controller: Controller,
    busy: Boolean,
    engineDialogDelegate: MutableState<Boolean>,
) {
        // Without a status none of the fact rows appear, including the OS, engine and CrowdSec
        // rows; only the key strip below can still show.
        if (status != null) {
            FactRow(
                icon = LpIcons.update,
                tint = if ((status.updates ?: 0) > 0) Lp.cyan else Lp.green,
                label = if (status.updates == null) "Updates"
                    else if (status.updates == 0) "Up to date"
                    else if (status.updates == 1) "1 update waiting"
                    else "${status.updates} updates waiting",
                value = if (status.updates == null) "Not known yet"
                    else if (status.updates == 0) "Nothing is waiting to be installed"
                    else "Install them with Update now",
            )
            FactRow(
                icon = LpIcons.power,
                tint = if (status.restartNeeded) Lp.amber else Lp.green,
                label = if (status.restartNeeded) "Restart needed" else "No restart needed",
                value = if (status.restartNeeded) "An update is waiting for a restart"
                    else "Everything running is up to date",
            )
            // The result of the OS's own automatic updates, shown once one is
            // known.
            lp?.osUpdateResult?.let { result ->
                FactRow(
                    icon = LpIcons.warn,
                    tint = if (result == "ok") Lp.green else Lp.amber,
                    label = if (result == "ok") "Automatic updates work" else "Automatic updates failing",
                    value = "The last run said: $result",
                )
            }
            // Whether a container-engine update is waiting. Only a waiting one
            // can be tapped, which opens the engine dialog.
            lp?.engineUpdateWaiting?.let { waiting ->
                FactRow(
                    icon = LpIcons.download,
                    tint = if (waiting) Lp.amber else Lp.green,
                    label = if (waiting) "Docker update waiting" else "Docker is up to date",
                    value = if (waiting) "Tap to update it" else "The container engine",
                    onClick = if (waiting) ({ engineDialogDelegate.value = true }) else null,
                )
            }
            // Whether CrowdSec is running, and if so how much it blocked.
            // Otherwise say so in amber.
            if (lp?.crowdsecInstalled == true) {
                // A null crowdsecRunning counts as stopped, like in the chips.
                val running = lp.crowdsecRunning == true
                FactRow(
                    icon = LpIcons.shield,
                    tint = if (running) Lp.green else Lp.amber,
                    label = if (running) "CrowdSec is running" else "CrowdSec is stopped",
                    value = if (running) {
                        // Unlike the chip, zero counts are shown here. 5 and 12 give "5 blocked ·
                        // 12 alerts in 24 hours". With both null the list is empty and the
                        // fallback text is used.
                        listOfNotNull(
                            lp.crowdsecDecisions?.let { "$it blocked" },
                            lp.crowdsecAlerts24h?.let { "$it alerts in 24 hours" },
                        ).joinToString(" · ").ifBlank { "Watching for attacks" }
                    } else {
                        "It is not protecting this server right now"
                    },
                )
            }
        }
        // The key strip appears for a read-only key or when the mode is OK or ERROR. Any other
        // mode hides it.
        if (server.readOnlyKey || mode == SshMode.OK || mode == SshMode.ERROR) {
            KeyStrip(controller, server, busy)
        }
}
