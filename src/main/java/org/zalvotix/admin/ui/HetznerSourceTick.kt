/*
 * Defers a hub tick into a suspend lambda, passing the server, only the source's name, and the on
 * flag.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.HzSource
import org.zalvotix.admin.app.LibreBackupHetznerHub
import org.zalvotix.admin.model.Server

internal fun hetznerSourceTick(
    hub: LibreBackupHetznerHub,
    s: Server,
    ws: HzSource,
    on: Boolean
): suspend () -> String? = {
    hub.tick(s, ws.name, on)
}
