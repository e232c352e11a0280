package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Finish a pairing that stopped short: reconnect all networks (ignoring failures), then settle.
 *
 * A backup server that is not paired yet is awaited instead of settled.
 */
internal suspend fun retryFinish(hub: PairHub, server: Server) {
    // A network that fails to reconnect must not block finishing, so its error is dropped.
    runCatching { hub.c.networks.connectAll() }
    if (server.paired == null && hub.c.backupServers.isBackupServer(server)) {
        hub.awaitBackup(server)
    } else {
        hub.settle(server, true)
    }
}
