/*
 * Suspends while passing the given server straight to the hub's resetLogin, adding nothing else.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.ServerToolsHub
import org.zalvotix.admin.model.Server

suspend fun panelLoginBodyResetLogin(
    hub: ServerToolsHub,
    server: Server,
) {
    hub.resetLogin(server)
}
