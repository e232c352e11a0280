package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.LeftBehind

// Asks the server to wipe what this person left behind; any error message ends up in error.
internal suspend fun wipeLeftBehind(c: Controller, left: Server, lb: LeftBehind, error: MutableState<String>) {
    val e = c.pair.wipeLeft(left, lb.id, lb.username)
    // orEmpty turns a null result into the empty string, so a null clears any earlier message.
    error.value = e.orEmpty()
}
