package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.vault.core.DirectoryAnswer
import org.zalvotix.vault.core.KeptAnswer

/**
 * The whole surface the vault screens reach the ZalvoTix app through. Every member but
 * [servers] defaults to what a missing app answers (`no-link`, null or false).
 */
interface ZalvoTixLink {
    /**
     * This is the one member without a default, so every implementation must list its servers.
     */
    fun servers(): List<VaultLinkServer>?

    /** Where [serverId] is; null when nothing answers. */
    fun where(serverId: String): WhereReply? = null

    /** The app's answer to a vault copy [action] on [serverId]; null when nothing answers. */
    fun vaultCopy(serverId: String, action: String): VaultLinkReply? = null

    /** The keyring exchange with [serverId]. */
    fun keyring(serverId: String, op: String, text: String = "", replaces: String = ""): KeptAnswer =
        KeptAnswer(ok = false, error = "no-link")
    /**
     * Looks up [find] and [emails] on [serverId]; with no app, nothing is found.
     */
    fun people(serverId: String, find: String, emails: List<String>): DirectoryAnswer =
        DirectoryAnswer(reached = false)

    /** Open the ZalvoTix app on this device. Whether it opened is all the caller sees back. */
    fun openApp(): Boolean = false

    /** Register [signup] on [serverId]; the answer's error text. */
    fun register(serverId: String, signup: String): String? = "no-link"

    /** Ask [serverId] to reset the password; the answer's error text. */
    fun askReset(serverId: String): String? = "no-link"

    /** Report this vault's own public key; the answer's error text. */
    fun reportOwnKey(publicLine: String): String? = "no-link"

    /** Allow a device's public key, under [label], on [serverId]; the answer's error text. */
    fun allowDeviceKey(serverId: String, publicLine: String, label: String): String? = "no-link"

    /** A [method] request on [path] of [serverId]'s machines, carrying [body]. */
    fun machines(serverId: String, method: String, path: String = "", body: String = ""): MachinesAnswer =
        MachinesAnswer(ok = false, error = "no-link")

    /** The backup offer, built from [backupLink]. */
    fun backupOffer(): BackupOffer {
        // Overriding [backupLink] alone is enough to change what this returns: the pair's first
        // half is the link, the second the name.
        val pair = backupLink()
        return BackupOffer(pair.first, pair.second)
    }

    /** The raw `(link, name)` pair behind [backupOffer]. */
    fun backupLink(): Pair<String?, String> = null to "no-link"

    /**
     * Unlike every other default here, this one is true even when no app answers.
     */
    val autoVaults: Boolean get() = true
}
