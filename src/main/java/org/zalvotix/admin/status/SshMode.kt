package org.zalvotix.admin.status

/** State of SSH access to the server. */
enum class SshMode {
    /**
     * Only the SSH state. Snap holds reachability and server status separately.
     */
    NOT_TRIED,
    OK,
    KEY_LOCKED,
    AUTH_FAILED,
    HOSTKEY,
    ERROR,
}
