package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsHost

// Asks the new host for the domain's nameservers.
suspend fun continueMoveNameservers(host: DnsHost, d: String): List<String> = host.nameservers(d)
