package org.zalvotix.vault.core

/** The state of one second copy. */
enum class CopyHealth {
    /**
     * These three come from comparing the copy's revision with the main's.
     */
    GOOD, CATCHING_UP, BEHIND,
    /** The copy reports itself stale. */
    STALE,
    /** The backup reports that it failed. */
    FAILING,
    /** The copy reports an older payload refused. */
    OLDER_REFUSED,
    /**
     * UNCHECKED means the copy answered but there was no main revision to compare.
     */
    UNREACHABLE, REFUSED, WRONG_CERTIFICATE, UNCHECKED,
}
