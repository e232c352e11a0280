package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.DeviceRow

/**
 * Remove each of a server's old device rows in turn, stopping at the first failure.
 *
 * Reloads the server either way, then reports how many rows went and the error that stopped the
 * sweep, or null if none did.
 */
internal suspend fun removeOldCopies(
    old: List<DeviceRow>,
    hub: PairHub,
    server: Server,
    done: (Int, String?) -> Unit,
) {
    // Counts only rows actually removed; rows removed before a failure stay removed and are
    // counted here.
    var signedOut = 0
    var failed: String? = null
    for (gone in old) {
        val result = withContext(hub.c.p.io) {
            hub.revokeOldCopy(server, gone)
        }
        if (result is AppResult.Err) {
            failed = result.message
            break
        }
        signedOut++
    }
    // Reload even after a failure, because earlier rows are already gone on the server.
    hub.load(server)
    done(signedOut, failed)
}
