package org.zalvotix.admin.app

import org.zalvotix.admin.domains.OvhDnsHost

/** Reverse (PTR) name currently registered for an IP. */
internal class ReverseSeenLookup(private val host: OvhDnsHost, private val ip: String) {
    /**
     * Same host call as ReverseLookup; a null result passes straight through unchanged.
     */
    suspend operator fun invoke(): String? = host.reverseOf(ip)
}
