package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.RRset

/** What an engine host sees for one zone, or null when it cannot be read. */
internal fun zoneRrsets(engine: DnsEngine, zoneName: String): List<RRset>? =
    engine.host.read(zoneName)?.rrsets
