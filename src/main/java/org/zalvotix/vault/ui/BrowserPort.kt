package org.zalvotix.vault.ui

import org.zalvotix.vault.core.VaultItem

/**
 * What the browser side needs from the vault.
 */
interface BrowserPort {
    /** The saved logins. */
    fun logins(): List<VaultItem>

    /**
     * Looks at [l] before it is saved and returns what to say about it.
     */
    fun check(l: NewLogin): String

    /**
     * Groups of sites that count as one; [SiteGroups.DEFAULT] unless overridden.
     */
    val groups: List<Set<String>> get() = SiteGroups.DEFAULT

    /**
     * Adds [site] to the saved login [loginId]. Answers [BrowserSave.Locked]
     * unless overridden.
     */
    fun addSite(
        loginId: String,
        site: String,
    ): BrowserSave = BrowserSave.Locked

    /** Saves [l]. */
    fun save(l: NewLogin): BrowserSave

    /**
     * Like logins, check, save, wantsUnlock, unlocked and hasVault, tick has no default. The other
     * members default to SiteGroups.DEFAULT, Locked, not loading, one vault and no auditing.
     */
    fun tick()

    /** Whether the vault is still loading. */
    val loading: Boolean get() = false

    /** Asks for the unlock flow to be shown. */
    fun wantsUnlock()

    /** How many vaults a save could go to. */
    val readyVaults: Int get() = 1

    /** Whether the vault is unlocked. */
    val unlocked: Boolean

    /** Whether there is a vault at all. */
    val hasVault: Boolean

    /** Records [line] for auditing; ignored unless overridden. */
    fun audit(line: String) {}
}
