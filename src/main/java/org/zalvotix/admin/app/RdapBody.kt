package org.zalvotix.admin.app

/** Fetch one domain's raw RDAP body. */
internal class RdapBody(private val hub: DomainsHub, private val d: String) {
    /**
     * Each call fetches again through the hub; nothing is cached here.
     */
    suspend operator fun invoke(): String = hub.rdapBody(d)
}
