package org.zalvotix.admin.vpn

/**
 * An app asking to be routed, and what is known about it.
 */
data class Candidate(
    val key: String,
    /** The certificate fingerprint. */
    val fingerprint: String,
    /** The app's own name. */
    val name: String,
    /** What was actually seen, in one line. */
    val detail: String,
)
