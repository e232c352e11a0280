/*
 * Single suspending pass-through of the server to hub.showLogin, with no extra checks.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.ServerToolsHub
import org.zalvotix.admin.model.Server

suspend fun panelLoginBodyShowLoginFourth(hub: ServerToolsHub, server: Server) {
    hub.showLogin(server)
}
