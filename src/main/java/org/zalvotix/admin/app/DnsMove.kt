package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsCompany

/** Did the domain switch to the desired company?

    True when every live nameserver is one of the expected ones. With no
    expected set, the company detected from the live nameservers is the
    check. */
object DnsMove {
    fun switched(live: List<String>, expected: List<String>, companyName: String): Boolean {
        if (live.isEmpty()) return false
        val liveSet = live.map { it.lowercase().trim(*charArrayOf()) }
        val expectedSet = expected.map { it.lowercase().trim(*charArrayOf()) }
        return if (expectedSet.isNotEmpty()) {
            liveSet.all { it in expectedSet }
        } else {
            org.zalvotix.admin.domains.DnsCompany.of(live) == companyName
        }
    }
}
