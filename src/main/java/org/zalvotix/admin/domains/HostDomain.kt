package org.zalvotix.admin.domains

/** A domain on the account: name and status. */
class HostDomain(
    val name: String, val registered: Boolean, val hostsDns: Boolean,
    // registration facts -- null when the host does not know
    val expires: String? = null, val autoRenew: Boolean? = null, val dnssec: Boolean? = null,
    val ds: List<String> = emptyList(),
    /** Contact-privacy state. null = unknown. */
    val privacy: Boolean? = null,
)
