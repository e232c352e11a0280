package org.zalvotix.admin.app

import org.zalvotix.admin.domains.RRset

/** What public DNS shows for the domain right now. */
internal suspend fun startMoveSeenRecords(hub: DomainsHub, d: String): List<RRset> =
    hub.publicRecords(d)
