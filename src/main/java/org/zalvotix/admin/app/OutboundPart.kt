package org.zalvotix.admin.app

/**
 * Whether an outbound mail path is known to work from the server, known to be refused, or not
 * known. [state] is the plain lowercase string ("ok", "blocked", or anything else for unknown).
 */
class OutboundPart(val state: String, val detail: String) {
    /**
     * The match is exact and case-sensitive, so "OK" or an empty state reads as UNKNOWN.
     */
    val look: HostLook
        get() = when (state) {
            "ok" -> HostLook.GOOD
            "blocked" -> HostLook.PROBLEM
            else -> HostLook.UNKNOWN
        }
}
