package org.zalvotix.admin.app

/**
 * What a PC scan found: the servers, keys not tied to a server, how many
 * hashed host entries were seen, and whether an SSH config was found.
 */
class PcScanResult(
    val servers: List<FoundServer>,
    val looseKeys: List<FoundKey>,
    val hashedHosts: Int,
    val configFound: Boolean,
)
