package org.zalvotix.admin.app

import org.zalvotix.admin.domains.ZoneMake

// Places the zone order at the new host; any failure becomes Unavailable.
suspend fun confirmOrderResult(go: () -> ZoneMake, hub: DomainsHub, m: DnsMoveState): ZoneMake = runCatching { go() }.getOrElse { ZoneMake.Unavailable("${hub.nameOf(m.hostId)} would not take the order.", null) }
