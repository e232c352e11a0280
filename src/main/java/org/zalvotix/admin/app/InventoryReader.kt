/*
 * Calling the object asks the injected host for its domain list and returns it unchanged.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.HostDomain

/** Load the host's domain inventory. */
internal class InventoryReader(private val host: DnsHost) {
    suspend operator fun invoke(): List<HostDomain> = host.domains()
}
