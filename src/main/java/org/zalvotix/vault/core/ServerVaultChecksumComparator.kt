package org.zalvotix.vault.core

/** Orders vault items by id. */
class ServerVaultChecksumComparator : Comparator<VaultItem> {
    override fun compare(a: VaultItem, b: VaultItem) = compareValues(a.id, b.id)
}
