/*
 * Answers command-line requests from the live VaultModel, running most lookups and writes inside
 * m.call and logging activity through m.later. Here a vault exists only when a connector does, and
 * unlocked follows the keyring. agent() packages the opened vaults' items, prompting, the
 * persisted grants and audit for an agent; while locked, items gives null and ask gives DENY, and
 * any exception while listing items also gives null.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

/** CLI bridge backed by the live [VaultModel]. */
class ModelCli(private val m: VaultModel) : CliPort {
    override val hasVault get() = m.hasConnector()
    override val unlocked get() = m.keyring != null
    override fun tick() { m.checkAutoLock() }
    override fun target(vault: String?): String? = m.call { m.cliTarget(vault)?.name }
    override fun openVaults(): List<String> = m.call { m.cliOpenNames() }
    override fun ask(title: String, body: String) = m.askWithTen(title, body)
    override fun store(item: VaultItem, vault: String?, folder: String?) = m.call { m.cliStore(item, vault, folder) }
    override fun audit(line: String) { m.later { m.activity.add(line) } }
    /**
     * A name is in use only when an item with an empty orgId in an opened vault matches it after
     * trimming both, ignoring case; for example " Work " matches "work".
     */
    override fun nameInUse(name: String): Boolean = m.call { m.servers.filter { it.access is Access.Opened }.any { s -> s.items.any { it.orgId.isEmpty() && it.name.trim().equals(name.trim(), ignoreCase = true) } } }
    override fun kindItem(vault: String?, kind: CliKind): VaultItem? = m.call { m.cliKindItem(vault, kind) }
    override fun namedItem(vault: String?, folder: String?, name: String, type: Kind): VaultItem? = m.call { m.cliNamedItem(vault, folder, name, type) }
    override fun replace(old: VaultItem, item: VaultItem, vault: String?) = m.call { m.cliReplace(old, item, vault) }
    override fun storeKind(kind: CliKind, item: VaultItem, vault: String?) = m.call { m.cliStoreKind(kind, item, vault) }
    override fun appId(vault: String?): String? = m.call { m.cliTarget(vault)?.let { m.appIdOf(it) } }

    /** The folder's display name, read from the live vault. */
    override fun folderName(vault: String?, folderId: String): String? = if (folderId.isEmpty()) null else m.call {
        val v = m.cliTarget(vault)?.vault ?: return@call null
        v.folders()?.get(folderId)
    }

    /** What the agent needs, bound to the live model and the persisted grants. */
    fun agent(): AgentAccess = AgentAccess(
        items = { if (m.keyring == null) null else try { m.call { m.servers.filter { it.access is Access.Opened }.flatMap { it.items } } } catch (_: Throwable) { null } },
        ask = { t, b -> if (m.keyring == null) CliAnswer.DENY else m.askWithTen(t, b) },
        grants = m.cliGrants,
        audit = ::audit,
    )
}
