package org.zalvotix.vault.core

/** Result of a sync pass. */
sealed class SyncOutcome {
    /**
     * Each outcome is a single object, so callers can compare by identity.
     */
    object Merged : SyncOutcome()
    object Same : SyncOutcome()        // nothing to do
    object Unreachable : SyncOutcome()
    object NeedsMain : SyncOutcome()
    object Refused : SyncOutcome()
}
