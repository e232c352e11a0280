package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

// Handed to startMove: applies the server's wanted DNS.
suspend fun applyAfterMove(hub: DomainsHub, server: Server) { hub.c.dnsWanted.apply(server) }
