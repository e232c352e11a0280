package org.zalvotix.vault.core

// --- two-factor prompt -------------------------------------------------------

// Signals that the server wants a second factor. `totp` is true when provider 0 is
// offered or no providers are listed.
class TwoFactorRequired(val providers: List<Int>) :
    Exception("two-step code needed") {
    /**
     * An empty provider list also counts as TOTP-capable.
     */
    val totp: Boolean get() = providers.isEmpty() || 0 in providers
}
