/*
 * Saves a note for the named entry through the people hub, reading the text state's value only
 * when the coroutine runs, and hands the reply to said.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

internal class PeopleUiDeviceNoteDialog(
    private val said: (String) -> Unit,
    private val controller: Controller,
    private val server: Server,
    private val name: String,
    private val text: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val peopleHub = controller.peopleHub
        val str2 = peopleHub.setNote(server, name, text.value)
        // A null reply is passed on as an empty string.
        said(str2 ?: "")
    }
}
