/*
 * Runs hub.check for the server from a suspending context and returns when it finishes.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.ServerToolsHub
import org.zalvotix.admin.model.Server

suspend fun precheckBodyCheckSixth(
    hub: ServerToolsHub,
    server: Server,
) {
    hub.check(server)
}
