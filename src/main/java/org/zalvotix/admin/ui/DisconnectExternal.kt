/*
 * Asks the hub to disconnect the paired external server from this server, passing only the
 * source's name.
 */
package org.zalvotix.admin.ui

import kotlin.Pair

suspend fun disconnectExternal(hub: org.zalvotix.admin.app.BackupAccessHub, server: org.zalvotix.admin.model.Server, ext: Pair<org.zalvotix.admin.model.Server, org.zalvotix.admin.health.BsSource>) {
    hub.disconnect(server, ext.first, ext.second.name)
}
