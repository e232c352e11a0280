/*
 * Loads the server's app list and keeps the dashboards that Dashboards.forMember picks from it. A
 * failed load returns early and keeps nothing.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.Dashboards

internal suspend fun PairHub.loadDashboards(server: Server) {
    val cfg = onServer(server) { a, p, h -> api.appList(a, p, h) }.okOrNull ?: return
    // A server with no paired record, or one whose isMember is not true, counts as admin, so
    // forMember then receives false.
    val admin = server.paired?.isMember != true
    keepDashboards(server, Dashboards.forMember(cfg, !admin).dashboards)
}
