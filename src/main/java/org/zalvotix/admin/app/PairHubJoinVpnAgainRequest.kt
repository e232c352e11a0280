package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.VpnMade

/** Ask the server for the VPN pieces again. */
suspend fun PairHub.joinVpnAgainRequest(server: Server): AppResult<VpnMade?> =
    onServer(server) { url, token, extra -> api.vpnPieces(url, token, extra) }
