package org.zalvotix.admin.provider

/**
 * The outcome of checking a key against a provider. [verified] is on by
 * default.
 */
class CheckResult(
    val ok: Boolean,
    val message: String,
    val verified: Boolean = true,
    /** The check failed for want of a connection. Off by default. */
    val offline: Boolean = false,
)
