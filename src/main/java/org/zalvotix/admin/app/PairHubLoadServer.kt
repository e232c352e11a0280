package org.zalvotix.admin.app

import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.Dashboards

/**
 * Load everything one server returns, each part kept only when its
 * request succeeded; a failed one does not stop the others.
 */
suspend fun PairHub.loadServer(server: Server, paired: Paired) {
    // A failed app list leaves this server's earlier dashboards, tiles and icons in place.
    onServer(server) { url, token, extra -> api.appList(url, token, extra) }.okOrNull?.let { raw ->
        val m = Dashboards.forMember(raw, paired.isMember)
        // Tiles hold only the apps not already shown on a dashboard.
        val own = Dashboards.appsWithout(m.tiles, m.dashboards)
        keepDashboards(server, m.dashboards)
        tiles[server.id] = own
        loadIcons(server, own)
    }
    onServer(server) { url, token, extra -> api.shared(url, token, extra) }.okOrNull?.let { shared[server.id] = it }
    onServer(server) { url, token, extra -> api.vpn(url, token, extra) }.okOrNull?.let { vpn[server.id] = it }
    onServer(server) { url, token, extra -> api.notifications(url, token, extra) }.okOrNull
        ?.let { notifications[server.id] = it.toInt() }
    onServer(server) { url, token, extra -> api.devices(url, token, extra) }.okOrNull?.let {
        devices[server.id] = it
        // Runs only when the device list loaded, and only after it is stored.
        autoRemoveOwnCopies(server)
    }
    // Setup items are loaded only for owners
    if (!paired.isMember)
        onServer(server) { url, token, extra -> api.finishSetup(url, token, extra) }
            .okOrNull?.let { setupItems[server.id] = it }
}

/** Keeps [list] as the dashboards shown for [server]. */
internal fun PairHub.keepDashboards(server: Server, list: List<org.zalvotix.admin.oneapp.DashboardLink>) {
    dashboards[server.id] = list
}
