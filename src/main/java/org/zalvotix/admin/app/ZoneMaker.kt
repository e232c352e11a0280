package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.ZoneMake

/** Create a domain's DNS zone on the host. */
internal class ZoneMaker(private val host: DnsHost, private val d: String) {
    /**
     * Each call sends a new create request and returns the host's ZoneMake.
     */
    suspend operator fun invoke(): ZoneMake = host.createZone(d)
}
