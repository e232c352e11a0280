/*
 * Defers the hub's test of one server into a suspend lambda the caller invokes later.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.LibreBackupHetznerHub
import org.zalvotix.admin.model.Server

internal fun hetznerBoxTest(hub: LibreBackupHetznerHub, s: Server): suspend () -> String? = {
    hub.test(s)
}
