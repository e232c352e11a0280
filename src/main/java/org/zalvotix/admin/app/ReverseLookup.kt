package org.zalvotix.admin.app

import org.zalvotix.admin.domains.OvhDnsHost

/** Reverse (PTR) name registered for an IP. */
internal class ReverseLookup(private val host: OvhDnsHost, private val ip: String) {
    /**
     * A null from the host passes straight through as no reverse name.
     */
    suspend operator fun invoke(): String? = host.reverseOf(ip)
}
