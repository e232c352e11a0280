package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RenameUndo
import org.zalvotix.admin.app.SshNamesHub

// The card shown after a rename: it states the change from the old name to the
// new one, with a one tap Undo.
//
// After an Undo the screen name is read back from the controller's server
// list; if the server is no longer listed, the current screen name is kept.
//=============================================================================
private fun UndoCardContent(
    undo: RenameUndo,
    controller: Controller,
    hub: SshNamesHub,
    screenName: MutableState<String>,
    serverId: String
): @Composable ColumnScope.() -> Unit = {
        // The arrow joins the two names, so a rename from web1 to web2 reads "web1 → web2".
        CardTitle(LpIcons.checkCircle, "Renamed", "${undo.oldName} \u2192 ${undo.newName}")
        VSpace(10)
        PillButton("Undo", LpIcons.refresh,
            onClick = {
                controller.scope.launch {
                    // undoLast must finish before the list is read, or the name found would still
                    // be the new one.
                    hub.undoLast()
                    // Matched by id because the undo changes the name itself.
                    val host = controller.servers.firstOrNull { it.id == serverId }?.name
                    screenName.value = host ?: screenName.value
                }
            },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.OUTLINED, busy = hub.busy)
    }
