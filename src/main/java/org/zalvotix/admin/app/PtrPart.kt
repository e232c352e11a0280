package org.zalvotix.admin.app

/**
 * One reverse-DNS result for an address.
 */
class PtrPart(
    val state: String,
    val ipv4: String,
    val name: String,
    val matches: Boolean,
    val detail: String,
) {
    /** Map the short state word to a coloured sign. */
    val look: HostLook
        get() = when (state) {
            "ok" -> HostLook.GOOD
            "warn" -> HostLook.PROBLEM
            else -> HostLook.UNKNOWN
        }
}
