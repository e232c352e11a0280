package org.zalvotix.admin.app

import org.zalvotix.admin.domains.HostZone

/**
 * What the zone at [src] holds, read the moment it is needed. A host that cannot be
 * read throws here.
 */
internal fun DomainsHub.readZone(src: String, domainName: String): HostZone = host(src)!!.read(domainName)
