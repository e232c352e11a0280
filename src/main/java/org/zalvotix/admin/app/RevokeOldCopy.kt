/*
 * Asks the server, through onServer, to revoke the given device by its id.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.DeviceRow

internal suspend fun PairHub.revokeOldCopy(server: Server, device: DeviceRow) =
    onServer(server) { a, p, h -> api.revokeDevice(a, p, device.id, h) }
