/*
 * Asks the hub to remove one relay server by its id, and shows any non-null reply as an error
 * message.
 */
package org.zalvotix.admin.ui

suspend fun removeRelayServer(
    hub: org.zalvotix.admin.app.RelayHub,
    server: org.zalvotix.admin.model.Server,
    r: org.zalvotix.admin.app.RelayServer,
) {
    hub.serverAction(server, r.id, "remove")?.let {
        hub.message = it
        hub.messageBad = true
    }
}
