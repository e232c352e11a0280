package org.zalvotix.admin.app

import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult

/**
 * [PairHub.unpair] against one server — removes this device's grant there, best-effort: any
 * failure gives null.
 */
internal suspend fun unpairRow(hub: PairHub, server: Server, paired: Paired): AppResult<Unit>? =
    runCatching {
        // Only a thrown error becomes null; an Err result is still passed back as is.
        hub.onServer(server) { s, h, t -> hub.api.revokeDevice(s, h, paired.deviceId, t) }
    }.getOrNull()
