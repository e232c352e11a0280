/*
 * Suspends on hub.check with the given server and returns nothing of its own.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.ServerToolsHub
import org.zalvotix.admin.model.Server

suspend fun precheckBodyCheckSecond(
    hub: ServerToolsHub,
    server: Server,
) {
    hub.check(server)
}
