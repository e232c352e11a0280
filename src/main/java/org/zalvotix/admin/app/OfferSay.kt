package org.zalvotix.admin.app

import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.model.Server

/**
 * Same wording as autoRestartSay; keep the two messages matching.
 */
suspend fun HealthHub.offerSay(server: Server, thing: String) {
    val error = restart(server, thing)
    // A non-null result is the failure text and is shown as an error.
    controller.say(error ?: "${HealthView.pretty(thing)} restarted on ${server.name}.", error != null)
}
