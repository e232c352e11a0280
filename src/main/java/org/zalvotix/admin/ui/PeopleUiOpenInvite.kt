/*
 * Captures the scope, hub, server, open invite and controller for onOpenInvite so it can be passed
 * as a no-argument handler; it holds no mutable state of its own.
 */
package org.zalvotix.admin.ui

import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

class PeopleUiOpenInvite(
    val scope: CoroutineScope,
    val hub: PeopleHub,
    val server: Server,
    val invite: People.OpenInvite,
    val controller: Controller,
) : () -> Unit {

    override fun invoke() {
        return onOpenInvite(scope, hub, server, invite, controller)
    }
}
