package org.zalvotix.admin.app

/**
 * Everything the first-run screen looks at, in one piece. The current
 * time (`now`) is passed in rather than read.
 */
data class FirstRunFacts(
    /** When this load started. */
    val startedAt: Long,
    /** The current time. */
    val now: Long,
    /** Does this phone expect its server at all? */
    val expectNetwork: Boolean,
    /** Did the phone's own reach to the server answer? */
    val networkUp: Boolean,
    /** The phone's own words for the network failure, if any. */
    val networkProblem: String? = null,
    /** Has the server ever answered? */
    val answered: Boolean,
    /** Has the first look ever finished? */
    val firstLookDone: Boolean,
    /** Is there an admin page to sign into? */
    val signInNeeded: Boolean,
    /** Is there a live sign-in right now? */
    val signedIn: Boolean,
    /** Is signing in waiting on the vault? */
    val signInWaitsOnVault: Boolean = false,
    /** …and what is it waiting for? */
    val signInWhy: String? = null,
    /** Where this server stands in the vault. */
    val vault: VaultHere = VaultHere.NONE,
    /** Does this server report the keyring lifecycle? */
    val keyringOn: Boolean = false,
    /** Has the first keyring build happened? */
    val firstKeyring: Boolean = false,
    /** What this device calls itself. */
    val device: String = "phone",
    /** What this server calls itself. */
    val server: String = "the server",
    /** Length of the grace period, in milliseconds. */
    val graceMs: Long = 4 * 60_000L,
)
