/*
 * Holds one domain's mail settings, with postmaster defaulting to postmaster at that domain and
 * TTL to 3600.
 */
package org.zalvotix.admin.domains

class MailSpec(
    val domain: String,
    val mailHost: String,
    val ipv4: String?,
    val ipv6: String? = null,
    val dkim: List<DkimKey> = emptyList(),
    val stsId: String = "",
    val ttl: Int = 3600,
    val postmaster: String = "postmaster@$domain",
)
