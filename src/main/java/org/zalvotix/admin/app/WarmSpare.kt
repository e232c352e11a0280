package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import org.zalvotix.admin.model.Server

// After a delay, open a spare console for the server unless one is
// already kept.
suspend fun warmSpare(controller: Controller, s: Server) {
    delay(controller.spareDelayMs)
    // Checked after the delay, so a spare kept meanwhile is not opened twice.
    if (controller.spares[s.id] != null) return
    // Only while a console for this server is still open.
    if (controller.panels.any { it.serverId == s.id }) {
        controller.openPanel(s, safe = true)
    }
}
