package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Ask OVH to restart a server. */
suspend fun restartServer(hub: OvhHub, s: Server) {
    // This throws before OVH is called when the server has no service name.
    hub.provider.restart(s.provider.serviceName!!)
}
