package org.zalvotix.vault.core

/**
 * What saving a change from the card came to. Each case maps to one message on the screen.
 */
sealed class Saved {
    /** The change was saved. */
    class Done(val item: VaultItem) : Saved()

    /** The change is on the phone and not yet saved at the server. */
    class Waiting(val item: VaultItem) : Saved()

    /** The server's version was kept instead of the change.
     *
     *  [keptAs] is the name the server's copy was kept under, or null when none was kept. */
    class ServerWon(val name: String, val keptAs: String? = null) : Saved()

    /** This phone cannot change anything at this server. */
    class ReadOnly(val name: String) : Saved()
}
