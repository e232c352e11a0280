/*
 * Suspends until the backup access hub reopens access for the given server.
 */
package org.zalvotix.admin.ui

suspend fun reopenAccess(hub: org.zalvotix.admin.app.BackupAccessHub, server: org.zalvotix.admin.model.Server) {
    hub.reopen(server)
}
