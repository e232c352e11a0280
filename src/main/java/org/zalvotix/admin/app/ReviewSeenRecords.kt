package org.zalvotix.admin.app

import org.zalvotix.admin.domains.RRset

/** What public DNS shows, for the record review. */
internal suspend fun reviewSeenRecords(hub: DomainsHub, d: String): List<RRset> =
    hub.publicRecords(d)
