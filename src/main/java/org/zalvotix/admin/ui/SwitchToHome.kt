/*
 * Passes the home-network address typed into the caller's state to the hub's switch for this
 * server.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState

suspend fun switchToHome(
    hub: org.zalvotix.admin.app.BackupAccessHub,
    server: org.zalvotix.admin.model.Server,
    lan: MutableState<String>,
) {
    hub.switchToHome(server, lan.value)
}
