package org.zalvotix.admin.vpn

/**
 * Status of a plain WireGuard change on one instance.
 */
sealed class PlainWgStatus {
    /** The change is still in progress. */
    object Pending : PlainWgStatus()
    /** The change was confirmed. */
    object Confirmed : PlainWgStatus()
    /** The change was reverted. */
    object Reverted : PlainWgStatus()
    /** The change failed; [why] holds the reason. */
    class Failed(val why: String) : PlainWgStatus()
    /** No status is known. */
    object Unknown : PlainWgStatus()
}
