package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult

/** Sign out one of a server's devices. */
internal suspend fun signOutRow(hub: PairHub, server: Server, id: String): AppResult<Unit> =
    hub.onServer(server) { p, h, t -> hub.api.revokeDevice(p, h, id, t) }
