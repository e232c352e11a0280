package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.app.ServerRestoreHub
import org.zalvotix.admin.model.Server

/** "One of your servers" -- pick one of your servers as the restore target, or rent a new one. */
internal class NewPageCardContent(private val mine: List<Server>, private val server: Server,
    private val picked: MoveTarget?, private val hub: ServerRestoreHub,
    private val controller: Controller) {
    @Composable operator fun ColumnScope.invoke() {
        CardTitle(LpIcons.Server, "One of your servers",
            if (mine.isEmpty()) "None to pick yet" else null,
            content = NewPageCardTitleContent(server))
        if (mine.isNotEmpty()) {
            Column(Modifier.padding(top = Dim.HeaderGap), verticalArrangement = Arrangement.spacedBy(Spacing.RowGap)) {
                for (s in mine) {
                    // Only an Existing target whose serverId equals s.id marks this row; a null or
                    // other kind of target marks none. The click lambda is remembered per hub and
                    // server, so it stays stable across recompositions.
                    EntryBox(modifier = Modifier.clickable(role = Role.Button, onClick = remember(hub, s) {
                        { hub.setTarget(MoveTarget.Existing(s.id)) }
                    }), selected = false) { NewPageEntryContent(s, (picked as? MoveTarget.Existing)?.serverId == s.id, hub) }
                }
            }
        }
        // Always shown, even when servers are listed.
        Box(Modifier.padding(top = Dim.HeaderGap)) {
            // With no servers to pick, renting is the main action and takes the PRIMARY style,
            // else TONAL. The rent flow gets the id of the server being restored.
            PillButton("Add a server you rent", LpIcons.Plus, onClick = remember(controller, server) {
                { controller.installer.openRentForRestore(server.id) }
            }, modifier = Modifier.fillMaxWidth(), style = if (mine.isEmpty()) PillStyle.PRIMARY else PillStyle.TONAL)
        }
    }
}
