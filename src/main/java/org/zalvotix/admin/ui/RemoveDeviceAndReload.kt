package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.model.Server

/**
 * Remove a registered device, reload the list, then clear the per-row busy state.
 */
internal suspend fun removeDeviceAndReload(
    hub: PeopleHub,
    server: Server,
    name: String,
    error: MutableState<String?>,
    busyDevice: MutableState<String?>,
) {
    val error2 = hub.removeDevice(server, name)
    error.value = error2 ?: ""
    // The reload runs whether or not removal succeeded.
    hub.loadDevices(server)
    // Busy is cleared only after the reload, so the row stays busy throughout.
    busyDevice.value = null
}
