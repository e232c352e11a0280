/*
 * Flips a relay server between paused and running through the hub, reporting any error as a bad
 * message.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.RelayHub
import org.zalvotix.admin.app.RelayServer
import org.zalvotix.admin.model.Server

internal suspend fun toggleServerAction(hub: RelayHub, server: Server, r: RelayServer) {
    val action = if (r.state == "paused") "resume" else "pause"
    val err = hub.serverAction(server, r.id, action)
    if (err != null) {
        hub.message = err
        hub.messageBad = true
    }
}
