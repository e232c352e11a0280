package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection

/** Asked when an app is to be backed up off a server whose backups have nowhere to go: opens its Backups. */
@Composable
fun VaultSetupAsk(c: Controller, onClose: () -> Unit) {
    val open = c.apps.open ?: return
    val s = c.servers.find { it.id == open.serverId } ?: return
    ConfirmDialog(
        "Nowhere to send it yet",
        "${s.name} keeps its backups on its own disk. Link it to a LibreBackup server in its Backups first.",
        "Open Backups",
        { onClose(); c.apps.close(); c.openSection(s, ServerSection.BACKUPS) },
    ) { onClose() }
}
