/*
 * Says whether filling is ready, still being checked, or which requirement is lacking.
 */
package org.zalvotix.vault.ui

enum class FillReadiness {
    CHECKING,
    READY,
    NEEDS_TYPING_PERMISSION,
    NO_SHORTCUT,
    NO_TYPING,
}
