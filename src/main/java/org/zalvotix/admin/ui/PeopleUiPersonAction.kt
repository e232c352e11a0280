/*
 * Captures everything onPersonAction needs so it can be used as a no-argument click handler; each
 * invoke forwards the stored scope, both states, hub, server and person unchanged.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

class PeopleUiPersonAction(
    val scope: CoroutineScope,
    val state: MutableState<*>,
    val hub: PeopleHub,
    val server: Server,
    val person: People.Person,
    val secondState: MutableState<*>,
) : () -> Unit {

    override fun invoke() {
        return onPersonAction(scope, state, hub, server, person, secondState)
    }
}
