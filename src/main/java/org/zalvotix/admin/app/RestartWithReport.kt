package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Restart action: any failure is reported on the panel instead of being dropped.
 */
internal suspend fun restartWithReport(
    controller: Controller,
    server: Server,
    panel: RestartPanel,
    force: Boolean,
) {
    try {
        controller.restartFlow(server, panel, force)
    } catch (e: Exception) {
        // Only the exception's class name reaches the panel, not its message.
        controller.fail(panel, "Something went wrong (${e::class.simpleName}).")
    }
}
