package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.model.Server

/**
 * Disconnect an authenticator app-device, reload the list, then clear the per-row busy state.
 */
internal suspend fun removeAppDeviceAndReload(
    hub: PeopleHub,
    server: Server,
    row: DevRow,
    error: MutableState<String?>,
    busyDevice: MutableState<String?>,
) {
    // A missing app id is sent as an empty string; the call is not skipped.
    val appId = row.appId ?: ""
    val error2 = hub.removeAppDevice(server, appId)
    error.value = error2 ?: ""
    // The list reloads even if removal failed, and the row stays busy until the reload finishes.
    hub.loadDevices(server)
    busyDevice.value = null
}
