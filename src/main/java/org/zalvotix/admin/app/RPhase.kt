package org.zalvotix.admin.app

/**
 * Where the rescue box stands.
 */
enum class RPhase {
    /**
     * Declaration order fixes each value's ordinal, and so its compareTo result.
     */
    CONFIRM, RUNNING, NEEDS_VAULT, NEEDS_PANEL, NEEDS_RESCUE_PASSWORD,
    NEEDS_DISK_PASSWORD, DONE, FAILED, BACK
}
