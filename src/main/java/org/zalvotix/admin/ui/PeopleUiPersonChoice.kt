/*
 * Captures a callback, controller, server, person and hub for onPersonChoice, letting the choice
 * be passed around as a plain no-argument function.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

class PeopleUiPersonChoice(
    val callback: () -> Unit,
    val controller: Controller,
    val server: Server,
    val person: People.Person,
    val hub: PeopleHub,
) : () -> Unit {

    override fun invoke() {
        return onPersonChoice(callback, controller, server, person, hub)
    }
}
