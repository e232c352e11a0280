/*
 * Rereads one server through the domains hub, passing true as the second argument.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.DomainsHub
import org.zalvotix.admin.model.Server

private suspend fun reloadServer(hub: DomainsHub, server: Server) {
  hub.readServer(server, true)
}
