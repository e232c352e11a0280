package org.zalvotix.admin.app

/** The DNS-based blocklists the address is listed on. */
class ListsPart(
    /** "ok", "listed", or anything else for unknown. "ok" here only ever means "the
     *  probes we ran came back clean" — it is NOT certified delivery or reputation. */
    val state: String,
    val listed: List<String>,
    val checked: List<String>,
) {
    /**
     * Only the exact strings "listed" and "ok" map. Any other spelling or case shows UNKNOWN.
     */
    val look: HostLook
        get() = when (state) {
            "listed" -> HostLook.PROBLEM
            "ok" -> HostLook.GOOD
            else -> HostLook.UNKNOWN
        }
}
