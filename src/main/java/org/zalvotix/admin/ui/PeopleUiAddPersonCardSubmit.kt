/*
 * Submits the add-person form by passing the username, trimmed display name and app choice to the
 * people hub. It then reports the reply through say and clears the busy flag and fields.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

internal class PeopleUiAddPersonCardSubmit(
    private val controller: Controller,
    private val server: Server,
    private val say: (String) -> Unit,
    private val done: () -> Unit,
    private val user: MutableState<String>,
    private val name: MutableState<String>,
    private val all: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val peopleHub = controller.peopleHub
        // "all" gives the new person every app, an empty value gives none yet.
        val apps = if (all.value) "all" else ""
        // Only the display name is trimmed; the username goes to the hub exactly as typed.
        var message = peopleHub.add(server, user.value, name.value.trim(), apps)
        if (message == null) {
            message = ""
        }
        say(message)
        busy.value = false
        user.value = ""
        name.value = ""
        // A null or blank reply counts as success and closes the card through done; any other text
        // keeps it open, with the fields already cleared.
        if (message.isBlank()) {
            done()
        }
    }
}
