package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import kotlin.Pair

import org.zalvotix.admin.app.HostHub
import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.app.RentOption
import org.zalvotix.admin.app.ServerMoveHub
import org.zalvotix.admin.model.Server

/**
 * Card content that lists the servers already rented at a hosting company, followed by the servers reached through
 * host rights. Tapping a rented server makes it the target of the move.
 */
@Composable
fun ColumnScope.RentedServersSection(
    server: Server,
    rent: List<RentOption>,
    picked: MoveTarget?,
    hub: ServerMoveHub,
    rights: List<Pair<String, HostHub>>,
) {
    CardTitle(
        LpIcons.server, "A server you already rent",
        "Found at your hosting company"
    ) { RentedServerDetail(server) }

    Column(
        modifier = Modifier.padding(top = Dim.headerGap),
        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
        horizontalAlignment = Alignment.Start,
    ) {
        rent.forEach { option ->
            val isPicked = (picked as? MoveTarget.Rented)?.let {
                // A rent option counts as picked only when the target is a rented one with the
                // same host id and remote id; a null or other kind of target gives false.
                it.hostId == option.hostId && it.remoteId == option.remote.id
            } == true
            val fits = hub.rentFits(option)
            EntryBox(
                picked = false,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(role = Role.Button) {
                        // The target keeps the same host and remote id pair that the picked check
                        // compares.
                        hub.setTarget(MoveTarget.Rented(option.hostId, option.remote.id))
                    },
            ) { RentOptionDetail(option, isPicked, fits, hub) }
        }
        // Host-right entries get no click handler, so they can never become the move target.
        rights.forEach { (name, host) ->
            EntryBox(picked = false) { HostRightDetail(name, host) }
        }
    }
}
