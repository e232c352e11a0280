package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.ZoneMake

// Creates the domain's zone at the host.
suspend fun makeZone(h: DnsHost, d: String): ZoneMake = h.createZone(d)
