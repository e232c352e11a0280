/*
 * The server goes unchanged to hub.repair, and this suspend call awaits it.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.ServerToolsHub
import org.zalvotix.admin.model.Server

suspend fun panelRepairBodyRepairFirst(
    hub: ServerToolsHub,
    server: Server,
) {
    hub.repair(server)
}
