package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.RestoreStage
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.ServerRestore
import org.zalvotix.admin.model.plural

/**
 * The page shown while a server is being restored: the step boxes, the failure card with its
 * host choice or retry buttons, the finished-state cards and the confirmation for removing the
 * lost server.
 */
@Composable
private fun ColumnScope.RestoringPage(c: Controller, m: ServerRestore) {
    val hub = c.serverRestore
    // Steps show as working only while the hub is busy and this restore reports "running", not
    // while it has failed or finished.
    val working = hub.running && m.state == "running"
    var confirmRemove by remember { mutableStateOf(false) }
    Column(
        Modifier
            .weight(1f)
            .verticalScroll(rememberPaneScroll())
            .padding(Spacing.pagePadding, 12.dp),
        Arrangement.spacedBy(Spacing.cardGap),
    ) {
        LpCard {
            Column(Modifier, Arrangement.spacedBy(Spacing.rowGap)) {
                for (stage in RestoreStage.values()) {
                    // Making a new server is only a step when the restore asked for one.
                    if (stage == RestoreStage.MAKE && !m.newServer) continue
                    // m.stage counts finished stages, so with m.stage = 2, stages 1 and 2 are done
                    // and stage 3 is current. Once the state is "done", every box is done and none
                    // is current.
                    val done = m.state == "done" || m.stage >= stage.n
                    val current = !done && m.stage + 1 == stage.n
                    // Only the current box is marked as failed, so the failure sits on the step
                    // the restore stopped at.
                    RestoreStepBox(hub, m, stage, done, current, m.state == "failed" && current, working)
                }
            }
        }
        if (m.state == "failed") {
            // A fail step of 0 or less is shown as step 1.
            StatusCard(
                Tone.BAD,
                "Stopped at step ${m.failStep.coerceAtLeast(1)}",
                m.failText.ifBlank { "Something went wrong." },
                LpIcons.Warn,
                note = "Nothing is lost. Try again carries on from this step. Nothing on the lost server or in its backups is changed by a restore.",
            ) {
                if (m.hosts.isNotEmpty()) {
                    // The restore needs a host picked before it can go on.
                    Column(Modifier.padding(top = 10.dp), Arrangement.spacedBy(Spacing.rowGap)) {
                        for (host in m.hosts) {
                            // Host buttons are disabled while the hub is busy, so a second choice
                            // can't be sent before the first is handled.
                            PillButton(
                                host,
                                LpIcons.Server,
                                { hub.chooseHost(m.id, host) },
                                Modifier.fillMaxWidth(),
                                PillStyle.PRIMARY,
                                !hub.running,
                            )
                        }
                    }
                } else {
                    ButtonRow(
                        listOf(
                            Btn("Try again", LpIcons.Refresh, PillStyle.PRIMARY) { hub.tryAgain(m.id) }
                                .busy(hub.running),
                            Btn("Cancel", LpIcons.X, PillStyle.OUTLINED, !hub.running) {
                                // Cancel is sent for this restore's id before leaving the page.
                                hub.cancel(m.id)
                                c.goBack()
                            },
                        ),
                    )
                }
            }
        }
        if (m.state == "done") {
            if (hub.rows.isNotEmpty()) {
                LpCard {
                    CardTitle(
                        LpIcons.CheckCircle,
                        "Every app checked",
                        if (hub.toFinish == 0) "All fine" else plural(hub.toFinish, "thing") + " to finish",
                    )
                    Column(Modifier.padding(top = Dim.headerGap), Arrangement.spacedBy(Spacing.rowGap)) {
                        for (row in hub.rows) {
                            RestoreFact(row.tone, row.title, row.detail)
                        }
                    }
                }
            }
            // Matched on the detail text, ignoring case. The pairing note appears only if some app
            // row reports "no manifest".
            if (hub.rows.any { it.detail.contains("no manifest", ignoreCase = true) }) {
                NoteLine(
                    "This backup was made before backups carried the private network keys, so your phone and computer may need pairing with " +
                        m.name + " again.",
                    Lp.Amber,
                    LpIcons.Warn,
                )
            }
            if (m.dnsManual.isNotEmpty()) {
                LpCard {
                    CardTitle(LpIcons.Globe, "Change these by hand", "Their company is not linked")
                    Column(Modifier.padding(top = Dim.headerGap), Arrangement.spacedBy(Spacing.rowGap)) {
                        for (record in m.dnsManual) {
                            RestoreFact(MoveTone.AMBER, record, "")
                        }
                    }
                }
            }
            PageBlock(danger = true) {
                PillButton(
                    "Remove the lost server",
                    LpIcons.X,
                    { confirmRemove = true },
                    Modifier.fillMaxWidth(),
                    PillStyle.OUTLINED,
                    !hub.running,
                )
            }
        }
        hub.message.takeUnless { it.isBlank() }?.let {
            NoteLine(it, Lp.Red, LpIcons.Warn)
        }
    }
    // The dialog sits outside the scrolling column, so it does not scroll with the page.
    if (confirmRemove) {
        // The lost server is looked up by lostId. If it is not in the list, the restore's own name
        // is used.
        val lost = c.servers.firstOrNull { it.id == m.lostId }
        ConfirmDialog(
            "Remove ${lost?.name ?: m.name}?",
            "Remove ${lost?.name ?: m.name} from ${Brand.name}? The server itself is not touched. You can add it again later.",
            "Remove",
            {
                // The flag is cleared before removing and going back, so the dialog closes first.
                confirmRemove = false
                hub.removeLost(m.id)
                c.goBack()
            },
            { confirmRemove = false },
        )
    }
}
