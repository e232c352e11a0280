/*
 * Restarts a health row's service, then tells the user the outcome.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.HealthRow
import org.zalvotix.admin.model.Server

class HealthRowViewRestartJob(
    private val controller: Controller,
    private val server: Server,
    private val row: HealthRow,
) {
    suspend fun run() {
        val err = controller.health.restart(server, row.id)
        // A null err yields the "<title> restarted." notice, and any other value is shown as an
        // error.
        controller.say(err ?: "${row.title} restarted.", error = err != null)
    }
}
