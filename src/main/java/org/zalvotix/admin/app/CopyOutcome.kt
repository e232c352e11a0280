/*
 * Lists end states a copy can reach, including rollback and stop outcomes.
 */
package org.zalvotix.admin.app

enum class CopyOutcome {
    NONE, DONE, DONE_LEFTOVER, ROLLED_BACK, ROLLBACK_FAILED, STOPPED;
}
