package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.model.Server

/** Run a per-device op (disconnect / replace) then reload the list and clear the busy flag. */
internal suspend fun runAndReload(block: suspend () -> String?, hub: PeopleHub, server: Server, error: MutableState<String?>, busyDevice: MutableState<String?>) {
    // A null from the block means success and is stored as empty text, not null.
    error.value = block() ?: ""
    hub.loadDevices(server)
    busyDevice.value = null
}
