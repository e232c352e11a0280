package org.zalvotix.admin.hetzner

/**
 * An action Hetzner reports on, with its status and the error it gave, if any.
 */
data class HetznerAction(
    /** The Hetzner action id, in the form Hetzner reports it. */
    val id: Long,
    val status: String,
    /** What went wrong, when Hetzner reports an error. */
    val error: String?,
)
