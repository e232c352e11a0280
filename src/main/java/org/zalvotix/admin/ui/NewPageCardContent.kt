/*
 * Draws the restore page's "One of your servers" card, where the user picks one of their own
 * servers as the place a server comes back, or rents a new one. CandidatesCard builds a
 * NewPageCardContent and runs it in the caller's column. The card draws a title with an info
 * button, one row per server and then a rent button. Tapping a row or its Pick button sends
 * MoveTarget.Existing with that server's id to hub.setTarget. The card never stores a choice: the
 * tick and bold name follow the `picked` value the caller passes on the next draw.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.app.ServerRestoreHub
import org.zalvotix.admin.model.Server

/** "One of your servers" -- pick one of your servers as the restore target, or rent a new one. */
internal class NewPageCardContent(private val mine: List<Server>, private val server: Server,
    private val picked: MoveTarget?, private val hub: ServerRestoreHub,
    private val controller: Controller) {
    @Composable operator fun ColumnScope.invoke() {
        // The subtitle is "None to pick yet" only when the list is empty and null otherwise, so a
        // title over a non-empty list has no subtitle.
        CardTitle(LpIcons.Server, "One of your servers",
            if (mine.isEmpty()) "None to pick yet" else null,
            extras = { NewPageCardTitleContent(server)() })
        // With no servers the list is skipped, and only the title and the rent button are drawn.
        if (mine.isNotEmpty()) {
            Column(Modifier.padding(top = Dim.headerGap), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                for (s in mine) {
                    // The click lambda is remembered per hub and server, so it is rebuilt only
                    // when one of them changes. A row counts as selected only when `picked` is an
                    // Existing target with this server's id; any other kind of target gives null,
                    // so no row is selected.
                    EntryBox(modifier = Modifier.clickable(role = Role.Button, onClick = remember(hub, s) {
                        { hub.setTarget(MoveTarget.Existing(s.id)) }
                    }), selected = (picked as? MoveTarget.Existing)?.serverId == s.id) { NewPageEntryContent(s, (picked as? MoveTarget.Existing)?.serverId == s.id, hub) }
                }
            }
        }
        // Always shown, even when servers are listed.
        Box(Modifier.padding(top = Dim.headerGap)) {
            // The button uses the primary style when there is nothing to pick and the tonal style
            // otherwise. It opens renting for the server being restored, using its id.
            PillButton("Add a server you rent", LpIcons.Plus, onClick = remember(controller, server) {
                { controller.installer.openRentForRestore(server.id) }
            }, modifier = Modifier.fillMaxWidth(), style = if (mine.isEmpty()) PillStyle.PRIMARY else PillStyle.TONAL)
        }
    }
}

/** The info beside "One of your servers": what picking one of them does. */
internal class NewPageCardTitleContent(private val server: Server) {
    /**
     * The explanation names the server being restored, taken from server.name.
     */
    @Composable operator fun invoke() {
        InfoButton("One of your servers",
            "A server you already have that runs ZalvoTix and is answering. ${server.name}'s backups " +
                "are opened on it and its apps come back there, next to what it already runs.")
    }
}

/** One server to restore onto: its icon and name, and a tick once it is picked. */
@Composable
private fun NewPageEntryContent(s: Server, picked: Boolean, hub: ServerRestoreHub) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ServerIcon(s, 36.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the name and host column the spare width, so the tick or the Pick button
        // stays at the row's end.
        Column(Modifier.weight(1f)) {
            Text(s.name, style = MaterialTheme.typography.bodyLarge.copy(
                color = Lp.strong, fontWeight = if (picked) FontWeight.Bold else FontWeight.SemiBold))
            Text(s.host, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
        // Once the server is picked, a tick replaces the button. The Pick button sends the same
        // target as tapping the row.
        if (picked) Icon(LpIcons.checkCircle, "Picked", Modifier.size(24.dp), tint = Lp.green)
        else PillButton("Pick", LpIcons.check, { hub.setTarget(MoveTarget.Existing(s.id)) },
            Modifier, PillStyle.PRIMARY, compact = true)
    }
}

/** The restore's "One of your servers" card, for the page that picks where the server comes back. */
@Composable
internal fun ColumnScope.CandidatesCard(
    mine: List<Server>, server: Server, picked: MoveTarget?, hub: ServerRestoreHub, controller: Controller,
) {
    // `with` supplies the NewPageCardContent as receiver so its ColumnScope invoke can run in this
    // column; a new instance is built on each recomposition.
    with(NewPageCardContent(mine, server, picked, hub, controller)) { invoke() }
}
