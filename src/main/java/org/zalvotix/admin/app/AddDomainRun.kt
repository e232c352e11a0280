package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

// Adds a domain's DNS for the server: a manual check, a move to another host,
// or a direct apply with progress ticks, reporting the error or the note.
suspend fun addDomainRun(
    manual: Boolean,
    hub: DomainsHub,
    server: Server,
    move: Boolean,
    d: String,
    dns: String,
) {
    // Manual mode only checks the wanted DNS and applies nothing.
    if (manual) { hub.manualFor[server.id] = true; hub.c.dnsWanted.check(server) }
    else if (move) hub.startMove(d, dns) { applyAfterMove(hub, server) }
    else {
        hub.refresh(true)
        hub.startTicks(d)
        val e = hub.c.dnsWanted.apply(server, hub.tickHandler(d))
        // A null result from apply means success, and the ticks close before the error or note is
        // shown.
        hub.endTicks(d, e == null)
        if (e != null) hub.c.say(e, true)
        else hub.c.dnsWanted.note?.let { hub.c.say(it) }
    }
}
