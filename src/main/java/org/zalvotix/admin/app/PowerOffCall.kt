/*
 * Powers a server off through the provider, using its service name, which must be set.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

internal suspend fun powerOffCall(hub: OvhHub, s: Server) {
    val sid = s.provider.serviceName!!
    hub.provider.powerOff(sid)
}
