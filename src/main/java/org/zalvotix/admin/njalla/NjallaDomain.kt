package org.zalvotix.admin.njalla

/** A domain with its status and expiry. */
class NjallaDomain(
    val name: String,
    val status: String,
    val expiry: String?,
)
