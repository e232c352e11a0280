/*
 * Awaits hub.repair for the given server, with no argument checks or result handling.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.ServerToolsHub
import org.zalvotix.admin.model.Server

suspend fun panelRepairBodyRepairSecond(hub: ServerToolsHub, server: Server) {
    hub.repair(server)
}
