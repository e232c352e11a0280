package org.zalvotix.admin.app

/**
 * Where the screen is, which sets what it says and whether it is still working.
 */
enum class RestartPhase {
    /** Asking whether now is safe. */
    CHECKING,
    /** Something else is already running for this server. */
    BUSY,
    /** Waiting for the vault. */
    WAITING_VAULT,
    /** Sending the restart. */
    SENDING,
    /** Going down. */
    GOING_DOWN,
    /** Back up and waiting for its disk password. */
    WAITING_UNLOCK,
    /**
     * Counted as working by RestartPanel.
     */
    STARTING,
    /** Back online. */
    ONLINE,
    /**
     * Not counted as working, like BUSY and ONLINE.
     */
    FAILED,
}
