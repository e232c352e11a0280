package org.zalvotix.vault.core

/** What came of trying to open the vault. */
sealed class Access {
    /** The vault opened. */
    class Opened(val offline: Boolean, val report: SyncReport?, val viaCopy: String? = null, val copyAt: Long = 0) : Access()
    /** Opening failed for the reason given in [message]. */
    class Problem(val message: String) : Access()
    /** A password is needed. */
    class NeedsPassword(val attempts: Int, val help: String?, val onCopy: String? = null) : Access()
    /** A two-step code is needed. */
    class NeedsCode(val wrong: Boolean = false, val totp: Boolean = true) : Access()
    /** The server does not know the account. */
    object NotInvited : Access()
    /** The server could not be reached. */
    class Unreachable(val hasCopy: Boolean) : Access()
    /**
     * Carries no detail, so one shared instance serves every use.
     */
    object NoPlace : Access()
    /**
     * Carries its text in [message], as Problem does.
     */
    class Fixed(val message: String) : Access()
    /**
     * Like NoPlace, a single shared instance with no fields.
     */
    object WaitingForAccount : Access()
}
