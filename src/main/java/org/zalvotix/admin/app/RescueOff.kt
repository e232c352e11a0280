package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Switch rescue mode off for a server and restart it into its own system.
 *  If the restart fails, rescue mode stays off and the server boots into its
 *  own system on its next restart. */
suspend fun rescueOff(hub: OvhHub, s: Server) {
    val svc = s.provider.serviceName!!
    // Rescue is switched off before the restart so that the restart boots the server into its own
    // system. If this call throws, no restart is attempted.
    hub.provider.rescue(svc, false)
    try {
        hub.provider.restart(svc)
    } catch (e: Exception) {
        // Keep only the part of OVH's message after the first ": ", at most 100 characters.
        val reason = e.message?.substringAfter(": ", "")?.take(100) ?: ""
        throw OvhHub.Said("Rescue mode is off, but OVH would not restart ${s.name} (${reason.ifBlank { "no answer" }}). It boots into its own system the next time it restarts.")
    }
}
