package org.zalvotix.admin.app

import org.zalvotix.admin.domains.HostZone

/** Read the domain's zone at the source host. */
internal suspend fun readMoveZone(hub: DomainsHub, src: String, d: String): HostZone =
    hub.host(src)!!.read(d)
