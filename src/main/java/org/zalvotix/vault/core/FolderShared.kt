package org.zalvotix.vault.core

import kotlin.Pair

/**
 * The outcome of sharing a folder.
 *
 * @param shareId the id the folder is shared under
 * @param moved how many items were moved
 * @param added how many were added
 * @param stayed each item that could not move, with the reason
 * @param emptied whether the folder was emptied
 */
class FolderShared(
    val shareId: String,
    val name: String,
    val moved: Int,
    val added: Int,
    val stayed: List<Pair<VaultItem, String>>,
    val emptied: Boolean,
)
