package org.zalvotix.admin.app

/** Where a removal stands. */
enum class RemoveOutcome {
    /**
     * Reordering these values changes their ordinal and compareTo results.
     */
    WORKING,
    ASK,
    DONE,
    DONE_LEFT,
}
