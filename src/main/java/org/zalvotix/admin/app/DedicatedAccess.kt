package org.zalvotix.admin.app

/**
 * Whether dedicated access on a server is allowed, still needs rights, or is not known yet.
 */
enum class DedicatedAccess {
    /**
     * Nothing has been learned yet, which is not the same as NEEDS_RIGHTS.
     */
    UNKNOWN,
    ALLOWED,
    NEEDS_RIGHTS,
}
