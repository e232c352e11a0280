/*
 * Suspends until the backup access hub's read finishes for the given server.
 */
package org.zalvotix.admin.ui

suspend fun readAccess(hub: org.zalvotix.admin.app.BackupAccessHub, server: org.zalvotix.admin.model.Server) {
    hub.read(server)
}
