package org.zalvotix.admin.app

/** The id of the DNS company the domain moves from. */
internal suspend fun resolveFromId(hub: DomainsHub, d: String, hostId: String): String? =
    hub.unlinkedDnsCompany(d, hostId)
