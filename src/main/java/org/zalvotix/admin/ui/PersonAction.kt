/*
 * Wraps a call to runPersonAction and the arguments it needs, so that action for one person on one
 * server can be handed around as a plain no-argument function value.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

class PersonAction(
    val scope: CoroutineScope,
    val error: MutableState<String>,
    val hub: PeopleHub,
    val server: Server,
    val person: People.Person,
    val errorState: MutableState<String>,
) : () -> Any? {
    /**
     * Each call passes the same stored values again, so invoking this twice runs the action twice.
     */
    override fun invoke(): Any? =
        runPersonAction(scope, error, hub, server, person, errorState)
}
