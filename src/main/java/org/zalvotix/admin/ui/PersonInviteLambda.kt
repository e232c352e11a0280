package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

/** Invites [person] under their own username; the hub's reply goes to the error state, and the busy mark clears either way. */
internal class PersonInviteLambda(
    private val hub: PeopleHub,
    private val server: Server,
    private val person: People.Person,
    private val errorState: MutableState<String?>,
    private val invitingState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            val message = hub.invite(server, person.username, person.username, admin = person.admin)
            // A null reply from the hub is stored as an empty string, not null.
            errorState.value = message.orEmpty()
        } finally {
            // This runs even if the invite throws or is cancelled, so the busy mark never sticks.
            invitingState.value = null
        }
    }
}
