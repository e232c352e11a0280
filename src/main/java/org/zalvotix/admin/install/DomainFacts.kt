package org.zalvotix.admin.install

// Facts found for a domain; failed is set when the lookup failed.
class DomainFacts(
    val domain: String,
    val registrar: String?,
    val dnsCompany: String?,
    val dnsId: String?,
    val failed: Boolean = false,
)
