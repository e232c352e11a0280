@file:JvmName("ItemsKt")

package org.zalvotix.vault.core

/**
 * Of several versions of one item, the one to keep.
 *
 * A local version wins over one that is not local; then the higher revision wins.
 */
fun Iterable<VaultItem>.newest(): VaultItem? =
    maxWithOrNull(compareBy<VaultItem>({ it.isLocal }, { it.revision }))
