package org.zalvotix.admin.oneapp

// The server's description of the ssh account it grants: port, user, host keys, disk unlock
// details and status. Port and user are optional.
class RedeemedSsh(val port: Int?, val user: String?,
    val hostKeys: List<String> = emptyList(), val failed: String? = null,
    val diskUnlock: Boolean? = null, val keyInUnlock: Boolean? = null,
    val unlockPending: Boolean = false, val status: String? = null, val why: String? = null)
