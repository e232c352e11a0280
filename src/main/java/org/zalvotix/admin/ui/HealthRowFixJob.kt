/*
 * Applies one attention action to one health row of a server and reports any returned error
 * message through the controller.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.AttentionAction
import org.zalvotix.admin.health.HealthRow
import org.zalvotix.admin.model.Server

class HealthRowFixJob(
    private val controller: Controller,
    private val server: Server,
    private val row: HealthRow,
    private val action: AttentionAction,
) {
    suspend fun run() {
        // A null result means success, and then nothing is said.
        controller.health.resolve(server, row.id, action)
            ?.let { err -> controller.say(err, error = true) }
    }
}
