package org.zalvotix.admin.unlock

/**
 * The steps of one unlock modal, grouped by working and canSubmit.
 */
enum class UnlockPhase {
    CONNECTING,
    CHECKING,
    STARTING,
    ONLINE,
    /** Waiting for a password. */
    ASK,
    WRONG,
    /** Host key not yet known. */
    NEW_KEY,
    /** Host key on record no longer matches. */
    CHANGED_KEY,
    FAILED,
}
