package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultChange
import org.zalvotix.admin.vpn.VaultRecord
import org.zalvotix.admin.vpn.VaultServer
import org.zalvotix.vault.core.VaultItem

/**
 * What the vault calls on the vault-control device to answer a host control intent.
 */
interface ControlPort {
    /** Create the first keyring from a password and a code; the default answers "unknown". */
    fun firstKeyring(password: String, code: String): String? = "unknown"

    /**
     * Unlike ready and rev, this has no default, so every implementation must supply it.
     */
    val unlocked: Boolean

    /** A keyring is present — the vault exists (vs not yet created). */
    val hasVault: Boolean

    /** The product version tag. */
    val version: String

    /** Whether the port is ready; true by default. */
    val ready: Boolean get() = true

    /** The local store's rev level, or null when unavailable. */
    val rev: String? get() = null

    /** Ask the vault to unlock. */
    fun wantsUnlock(what: String)

    /** Advance the store's clocks. */
    fun tick()

    /** The known servers. */
    fun servers(): List<VaultServer>

    /** Whether a server with this `serverId` is among [servers]. */
    fun knows(serverId: String): Boolean = servers().any { it.id == serverId }

    /** One secret of a server, named by its `kind`. */
    fun secret(serverId: String, kind: String): String?

    /** Whether the server's secret is held; true by default. */
    fun sure(serverId: String): Boolean = true

    /** Whether all secrets are held; true by default. */
    fun sureAll(): Boolean = true

    /** Of the given ids, those that are held. */
    fun held(ids: List<String>): List<String>

    /** This store's logins; empty by default. */
    fun logins(): List<VaultItem> = emptyList()

    /** Ask the gate for a (kind, subject) intent. */
    fun gate(kind: String, subject: String, task: String): Gate

    /** The server's change records, or null when unavailable. */
    fun changes(serverId: String): List<VaultChange>? = null

    /** Forget a server's vault entirely; reports whether it succeeded. */
    fun forget(serverId: String): Boolean

    /** The key of an account. */
    fun accountKey(account: String): String?

    /** The login key of a server. */
    fun loginKey(serverId: String): String?

    /** Save the records of a server under `account`. */
    fun save(serverId: String, account: String, records: List<VaultRecord>): String?

    /** Create or correct a login; null by default. */
    fun saveLogin(
        loginId: String,
        name: String,
        username: String,
        site: String,
        password: String,
    ): String? = null

    /** [saveLogin] with a TOTP seed: a null seed falls back to the plain
     *  [saveLogin]; otherwise the default answers null. */
    fun saveLogin(
        loginId: String,
        name: String,
        username: String,
        site: String,
        password: String,
        totp: String?,
    ): String? = if (totp == null) saveLogin(loginId, name, username, site, password) else null

    /** Record an audit line; does nothing by default. */
    fun audit(line: String) {}

    /** The current time in seconds since the epoch. */
    fun nowSeconds(): Long = System.currentTimeMillis() / 1000

    /** The site groups; [SiteGroups.DEFAULT] by default. */
    val siteGroups: List<Set<String>> get() = SiteGroups.DEFAULT
}
