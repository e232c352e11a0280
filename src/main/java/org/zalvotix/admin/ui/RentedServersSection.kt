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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight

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

/** The info beside "A server you already rent": what picking one does. */
@Composable
private fun RentedServerDetail(server: Server) {
    InfoButton("A server you already rent",
        "A server you rent at a linked hosting company, that the app can reach. ${server.name} moves onto " +
            "it; whatever it holds now is erased first.")
}

/** One rented server: its name and kind, whether the move fits on it, and a tick once picked. */
@Composable
private fun RentOptionDetail(option: RentOption, picked: Boolean, fits: Boolean?, hub: ServerMoveHub) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(option.name, style = MaterialTheme.typography.bodyLarge.copy(
                color = Lp.strong, fontWeight = FontWeight.SemiBold), maxLines = 2)
            // Too small says why; otherwise the kind and the company.
            val reason = hub.rentReason(option)
            Text(reason ?: "${option.kindWords} at ${option.hostName}",
                style = MaterialTheme.typography.bodySmall,
                color = if (fits == false) Lp.amber else Lp.faint)
        }
        if (picked) Icon(LpIcons.checkCircle, "Picked", Modifier.size(24.dp), tint = Lp.green)
    }
}

/** A hosting company whose servers show only with wider rights, and the button that asks for them. */
@Composable
private fun HostRightDetail(name: String, host: HostHub) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyLarge.copy(
                color = Lp.strong, fontWeight = FontWeight.SemiBold))
            Text("Its servers show once the app may see them all", style = MaterialTheme.typography.bodySmall,
                color = Lp.faint)
        }
        PillButton("Allow", LpIcons.key, { host.allowWiderRights() }, Modifier, PillStyle.TONAL, compact = true)
    }
}
