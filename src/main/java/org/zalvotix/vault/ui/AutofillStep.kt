package org.zalvotix.vault.ui

/**
 * The autofill nudge shown on the unlocked vault. One step at a time so it
 * neither nags nor clutters the main screen.
 */
enum class AutofillStep {
    /** Nothing to show. */
    NONE,
    /** Not yet decided: offer "set up autofill?" with Yes / No. */
    ASK,
    /** Offer setting up autofill in the browser. */
    BROWSER,
    /** Confirm the autofill setup is complete. */
    ALL_SET,
}
