package org.zalvotix.admin.app

import org.zalvotix.admin.domains.HostZone

/** Read the domain's zone at the source host for the record review. */
internal suspend fun readReviewZone(hub: DomainsHub, src: String, d: String): HostZone =
    hub.host(src)!!.read(d)
