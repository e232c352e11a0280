package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.HostZone

// Reads the domain's zone from the engine's host.
suspend fun loadZoneHost(e: DnsEngine, d: String): HostZone = e.host.read(d)
