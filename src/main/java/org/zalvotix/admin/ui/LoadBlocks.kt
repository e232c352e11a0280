/*
 * Forwards the server to the hub's load call, adding nothing.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.model.Server

internal suspend fun loadBlocks(hub: BlocksHub, server: Server) {
    hub.load(server)
}
