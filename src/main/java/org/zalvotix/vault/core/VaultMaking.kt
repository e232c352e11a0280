package org.zalvotix.vault.core

/**
 * The question the onboarding gate asks: is there a vault to make, or is there one to read?
 * Returns the reason there is one to read, or null when a vault may be made.
 */
object VaultMaking {
    /**
     * Order matters: an entry or a named account holds first, and a BLOCKED pull holds even when
     * no Keyring is kept.
     */
    fun hold(hasEntry: Boolean, keyringKept: Boolean, accountEmail: String, pull: PullResult?): String? =
        when {
            hasEntry -> "the Keyring has its vault"
            accountEmail.isNotBlank() -> "the server names its vault account"
            pull == PullResult.BLOCKED -> "the Keyring kept there did not open"
            keyringKept && pull == null -> "the Keyring kept there is not read yet"
            keyringKept && pull == PullResult.NOTHING_KEPT ->
                "the server says it keeps a Keyring but gave none"
            else -> null
        }
}
