/*
 * Suspends on hub.showLogin for the given server and returns once it completes.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.ServerToolsHub
import org.zalvotix.admin.model.Server

suspend fun panelLoginBodyShowLoginThird(hub: ServerToolsHub, server: Server) {
    hub.showLogin(server)
}
