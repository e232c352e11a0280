/*
 * Suspends until the relay hub finishes refreshing the given server.
 */
package org.zalvotix.admin.ui

suspend fun refreshRelay(hub: org.zalvotix.admin.app.RelayHub, server: org.zalvotix.admin.model.Server) {
    hub.refresh(server)
}
