package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RestorePage

@Composable
fun RestoreScreen(c: Controller, serverId: String) {
    // A blank serverId matches restores of any server.
    val hub = c.serverRestore
    val restores = hub.restores
    // The latest restore for this server that is running, failed, or done and still to be shown.
    val current = restores.asReversed().firstOrNull { r ->
        (serverId.isBlank() || r.lostId == serverId) &&
            (r.state == "running" || r.state == "failed" ||
                (r.state == "done" && (hub.celebrate || hub.shownDone == r.id)))
    }
    // Keyed on the restore's id, not its state, so resume runs once for each restore that becomes
    // current, not again when the same restore's state changes.
    val id = current?.id
    // Re-attach to a restore that is still running.
    LaunchedEffect(id) {
        if (current != null && current.state == "running") {
            hub.resume(current.id)
        }
    }
    Column(Modifier.fillMaxSize()) {
        Page {
            if (current != null) {
                // Going back clears shownDone, so a finished restore stops being picked here
                // unless celebrate is set.
                Header(
                    title = (if (current.state == "done") "Restored " else "Restoring ") + current.name,
                    meta = if (current.state == "done") {
                        "The lost server is kept as " + (current.oldName.ifBlank { "Old " + current.name })
                    } else {
                        "You can close the app · it carries on"
                    },
                    onBack = {
                        hub.shownDone = null
                        c.goBack()
                    },
                    icon = LpIcons.refresh,
                )
                RestoringPage(c, current)
            } else if (hub.page == RestorePage.PICK) {
                Header(
                    title = "Restore a lost server",
                    meta = "Bring it back from its backups",
                    onBack = { c.goBack() },
                    icon = LpIcons.refresh,
                )
                PickPage(c)
            } else if (hub.page == RestorePage.WHERE) {
                // back() returning false means there is no earlier step, so the screen itself is
                // left.
                Header(
                    title = "The backups",
                    meta = hub.lost?.name?.let { "Where $it's backups are kept" } ?: "",
                    onBack = { if (!hub.back()) c.goBack() },
                    icon = LpIcons.refresh,
                )
                WherePage(c)
            } else {
                Header(
                    title = "The new server",
                    meta = hub.lost?.name?.let { "Where $it comes back" } ?: "",
                    onBack = { hub.back() },
                    icon = LpIcons.refresh,
                )
                NewPage(c)
            }
        }
    }
    // Shown only while celebrate is set and the picked restore is done.
    if (hub.celebrate && current?.state == "done") RestoredSheet(c, current)
}
