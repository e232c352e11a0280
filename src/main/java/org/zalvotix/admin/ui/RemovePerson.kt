package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

// Asks the hub to remove the person; a returned message becomes the error text, otherwise the error is cleared.
internal suspend fun removePerson(hub: PeopleHub, server: Server, person: People.Person, errorDelegate: MutableState<String>) {
    val s = hub.remove(server, person.username)
    // A null reply means success, so the error text is cleared to empty.
    errorDelegate.value = s ?: ""
}
