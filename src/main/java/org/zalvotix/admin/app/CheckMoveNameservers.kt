package org.zalvotix.admin.app

// Looks up the domain's current nameservers.
suspend fun checkMoveNameservers(hub: DomainsHub, d: String): List<String> = hub.lookup.nameservers(d)
