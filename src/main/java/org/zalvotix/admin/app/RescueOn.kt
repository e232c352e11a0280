package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Put a server into OVH's rescue mode and restart it there. If the restart
 *  fails, try to switch rescue mode off again and report whether that worked. */
suspend fun rescueOn(hub: OvhHub, s: Server) {
    // This throws before OVH is called when the server has no service name.
    val svc = s.provider.serviceName!!
    // Rescue is switched on before the restart because the restart is what moves the server into
    // rescue mode.
    hub.provider.rescue(svc, true)
    try {
        hub.provider.restart(svc)
    } catch (e: Exception) {
        // runCatching keeps a second failure from hiding the restart error. Only its success
        // decides which message the user sees.
        val removed = runCatching { hub.provider.rescue(svc, false) }.isSuccess
        // Keep only the part of OVH's message after the first ": ", at most 100 characters.
        val reason = e.message?.substringAfter(": ", "")?.take(100) ?: ""
        val state = if (removed) "Rescue mode was switched off again, so nothing changed."
            else "Rescue mode is STILL ON: the next time ${s.name} restarts it boots into the temporary system. Switch it off here or in OVH's panel."
        throw OvhHub.Said("OVH would not restart ${s.name} (${reason.ifBlank { "no answer" }}). $state")
    }
}
