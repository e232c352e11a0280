package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.RelayHub
import org.zalvotix.admin.model.Server

/** Create a relay code from the current label/validity, reporting any error. */
internal suspend fun makeCodeAction(hub: RelayHub, server: Server, label: MutableState<String>, valid: MutableState<String>) {
    // Single quotes are stripped before trimming; the validity text is sent unchanged.
    val err = hub.makeCode(server, label.value.filter { it != '\'' }.trim(), valid.value)
    if (err != null) {
        hub.message = err; hub.messageBad = true
    } else {
        // On success the label is cleared, but validity is kept.
        hub.message = ""; label.value = ""
    }
}
