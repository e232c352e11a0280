package org.zalvotix.vault.ui

/**
 * Sealed, so a when over it needs only Done, Locked and Busy.
 */
sealed class BrowserSave {
    /** Saved; [message] says what happened. */
    class Done(val message: String) : BrowserSave()

    /** The vault is locked. */
    object Locked : BrowserSave()

    /** Busy; nothing was saved. */
    object Busy : BrowserSave()
}
