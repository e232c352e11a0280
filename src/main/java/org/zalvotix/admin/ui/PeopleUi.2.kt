package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

// — reset-key dialog state —
private fun resetKeyValue(state: MutableState<Boolean>): Boolean = state.value

private fun setResetKey(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// — add someone: type a username, check the apps, done —

@Composable
private fun AddPersonCard(controller: Controller, server: Server, say: (String) -> Unit, done: () -> Unit) {
    // The scope belongs to this card, so a send still running when the card leaves the composition
    // is cancelled with it.
    val scope = rememberCoroutineScope()
    val user = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    // Starts checked, so a new person gets every installed app unless this is unticked.
    val all = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }

    LpCard {
        CardTitle(LpIcons.plus, "Add a person", "One identity, signed in everywhere") { addPersonCardAction(server) }
        VSpace(10)
        LpField("Username", userValue(user), { setUsername(user, it) }, placeholder = "lena", keyboard = Typing.lowerNoSpaces(32))
        VSpace(8)
        // Names longer than 40 characters are cut to their first 40 as typed, not rejected.
        LpField("Name shown (optional)", nameValue(name), { setDisplayName(name, it.take(40)) }, placeholder = "Lena")
        VSpace(8)
        CheckRow(allValue(all), "Give them every app", "They can open all the apps now installed.", { setAll(all, it) })
        VSpace(8)
        val caption = if (busyValue(busy)) "Adding…" else "Add person"
        PillButton(caption, LpIcons.plus, {
            // Set before launching so the button shows "Adding…" and its loading state at once,
            // ahead of the send.
            setBusy(busy, true)
            scope.launch { sendPerson(controller, server, say, done, user, name, all, busy) }
        }, Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = userValue(user).isNotBlank(), loading = busyValue(busy))
    }
}

private fun userValue(state: MutableState<String>): String = state.value

private fun nameValue(state: MutableState<String>): String = state.value

private fun allValue(state: MutableState<Boolean>): Boolean = state.value

private fun setAll(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun busyValue(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
