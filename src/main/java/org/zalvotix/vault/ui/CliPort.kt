package org.zalvotix.vault.ui

import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

/** The vault surface the CLI needs. */
interface CliPort {
    /** True once any vault is set up. */
    val hasVault: Boolean

    /** Is the vault in memory right now? */
    val unlocked: Boolean

    /** The name of the vault that [vault] picks, or null when none fits. */
    fun target(vault: String? = null): String?

    /** Names of the open vaults. */
    fun openVaults(): List<String>

    /** App id of [vault], or null. */
    fun appId(vault: String?): String? = null

    /** Add an item into [vault], optionally filed into [folder]. */
    fun store(item: VaultItem, vault: String? = null, folder: String? = null): CliStored?

    /** Replace [old] with [item] in [vault]. */
    fun replace(old: VaultItem, item: VaultItem, vault: String?): CliStored? = null

    /** True if [name] is already in use. */
    fun nameInUse(name: String): Boolean

    /**
     * A no-op by default, like audit. The other optional members default to null, so a port that
     * overrides none of them finds nothing and stores no kinds.
     */
    fun tick() {}

    /** Name of a vault folder, or null if it does not exist. */
    fun folderName(vault: String?, folderId: String): String? = null

    /** The item of [kind] in [vault], or null. */
    fun kindItem(vault: String?, kind: CliKind): VaultItem? = null

    /** Store [item] and tag it as [kind], in [vault]. */
    fun storeKind(kind: CliKind, item: VaultItem, vault: String?): CliStored? = null

    /** The item a vault stores by [name], or null. */
    fun namedItem(vault: String?, folder: String?, name: String, type: Kind): VaultItem? = null

    /** File a request for the phone and say what happened. */
    fun ask(title: String, body: String): CliAnswer

    /** Write one audit line. */
    fun audit(@Suppress("UNUSED_PARAMETER") line: String) {}
}
