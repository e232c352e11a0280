package org.zalvotix.admin.ui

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
    val loneDash = loneDashboard(controller)
    // When a lone dashboard exists, this server's dashboards are left empty, so the member
    // dashboard card below is never chosen.
    val dashboards = if (loneDash != null) emptyList() else dashboardsOn(controller, server)
    val paired = server.paired
    // An unpaired server counts as a non-member, even with one dashboard.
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
