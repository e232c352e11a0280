/*
 * Draws one server's card. ServerCard wraps the body in ServerLook, and the body chooses between
 * MemberDashboardCard and a general layout. The general layout shows the server row first, then
 * its dashboards. Dashboards are looked up only when loneDashboard returns null. Taps go to
 * controller.openServer or controller.pair.openDashboard.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.oneapp.DashboardLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.draw.clip
import androidx.compose.ui.Alignment
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

@Composable
internal fun ServerCard(
    controller: Controller,
    server: Server,
    reorder: Reorder,
) {
    ServerLook(controller, server) {
        ServerCardBody(controller, server, reorder)
    }
}

@Composable
private fun ServerCardBody
    (
    controller: Controller,
    server: Server,
    reorder: Reorder,
) {
    // When loneDashboard returns a value, dashboards stays empty. Then the member card (which
    // needs exactly one dashboard) never shows, and the general layout shows only the server row.
    val loneDash = loneDashboard(controller)
    val dashboards = if (loneDash != null) emptyList() else dashboardsOn(controller, server)
    val paired = server.paired
    // member is false whenever server.paired is null; the null check also smart-casts paired, so
    // isMember reads without a safe call.
    val member = paired != null && paired.isMember
    // A member with exactly one dashboard gets the dedicated dashboard card.
    if (member && dashboards.size == 1) {
        MemberDashboardCard(controller, server, dashboards.first(), reorder)
    } else {
        EntryBox {
            // Full-width box so the dashboards can lay out against the available width.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                ServerCardDashboards(dashboards, member, controller, server, reorder)
            }
        }
    }
}

/**
 * The server card's body: the server itself (opening its page, with its reorder handle), then one
 * row per dashboard on it.
 */
@Composable
private fun ServerCardDashboards(
    dashboards: List<DashboardLink>,
    member: Boolean,
    controller: Controller,
    server: Server,
    reorder: Reorder,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ReorderHandle(reorder)
            // weight(1f) gives the clickable area only the space right of the handle, so grabbing
            // the handle does not open the server. Clipping before clickable keeps the press
            // ripple inside the rounded corners.
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                    .clickable(onClickLabel = "Open ${server.name}", role = Role.Button) { controller.openServer(server.id) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ServerIconDot(controller, server, 44.dp)
                Spacer(Modifier.width(12.dp))
                // The text column takes whatever width remains after the 44dp icon and 12dp
                // spacer.
                Column(Modifier.weight(1f)) {
                    OneLine(server.name, MaterialTheme.typography.titleMedium)
                    // For members the subtitle reads "Member" instead of the host.
                    OneLine(if (member) "Member" else server.host, MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Rows follow the list's order. Because padding comes after clickable, the 4dp padding is
        // part of each row's tap area.
        for (d in dashboards) Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .clickable(onClickLabel = "Open ${d.name}", role = Role.Button) { controller.pair.openDashboard(server, d) }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null because the row's click label already names the
            // dashboard.
            Icon(LpIcons.grid, null, Modifier.size(20.dp), Lp.cyan)
            Spacer(Modifier.width(10.dp))
            OneLine(d.name, MaterialTheme.typography.bodyMedium)
        }
    }
}
