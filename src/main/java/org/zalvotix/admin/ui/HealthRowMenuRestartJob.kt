/*
 * Restarts the service behind a health row and shows either the returned error text or a "<title>
 * restarted." notice.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.HealthRow
import org.zalvotix.admin.model.Server

class HealthRowMenuRestartJob(
    private val controller: Controller,
    private val server: Server,
    private val row: HealthRow,
) {
    suspend fun run() {
        val err = controller.health.restart(server, row.id)
        // The error flag follows err, so only a non-null result is shown as an error.
        controller.say(err ?: "${row.title} restarted.", error = err != null)
    }
}
