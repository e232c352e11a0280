/*
 * Sends an invite for the given person on the server through the people hub, carrying over their
 * admin flag. It reports the hub's reply through the controller.
 */
package org.zalvotix.admin.ui

import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

internal class PeopleUiAddDeviceChooser(
    private val hub: PeopleHub,
    private val server: Server,
    private val person: People.Person,
    private val controller: Controller,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The person's username is used for both the login and the shown name.
        val message = hub.invite(server, person.username, person.username, admin = person.admin)
        // A null reply means there is nothing to report, so the controller is only called when the
        // hub returns text.
        if (message != null) {
            controller.say(message, true)
        }
    }
}
