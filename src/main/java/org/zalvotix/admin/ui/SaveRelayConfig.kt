/*
 * Sends the four relay settings to the hub as raw text and shows the outcome in the hub's message.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState

suspend fun saveRelayConfig(
    hub: org.zalvotix.admin.app.RelayHub,
    server: org.zalvotix.admin.model.Server,
    host: MutableState<String>,
    maxServers: MutableState<String>,
    maxDevices: MutableState<String>,
    rate: MutableState<String>,
) {
    val err = hub.saveConfig(server, host.value, maxServers.value, maxDevices.value, rate.value)
    // A null result from saveConfig means success, and any returned text is itself the error
    // shown.
    hub.message = err ?: "Saved. The relay restarted with them."
    hub.messageBad = err != null
}
