package org.zalvotix.admin.app

import org.zalvotix.admin.domains.OvhDnsHost

/** Set the reverse (PTR) name for an IP. */
internal class ReverseSetter(
    private val host: OvhDnsHost,
    private val ip: String,
    private val name: String,
) {
    suspend operator fun invoke() {
        // Whatever setReverse returns is discarded; this call itself yields only Unit.
        host.setReverse(ip, name)
    }
}
