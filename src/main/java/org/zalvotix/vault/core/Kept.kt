/*
 * Lists the states a kept operation can end in, as carried by KeptOutcome.state.
 */
package org.zalvotix.vault.core

enum class Kept {
    PLACED,
    DIFFERENT,
    NEWER_KIND,
    TOO_WEAK,
    LATER,
    FAILED,
}
