package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsHost

/** The nameservers of a domain, as reported by the host. */
internal class NameserverLookup(private val host: DnsHost, private val d: String) {
    /**
     * Returns the host's list as given, without reordering or removing duplicates.
     */
    suspend operator fun invoke(): List<String> = host.nameservers(d)
}
