package org.zalvotix.vault.core

/**
 * One saved server: its addresses, its login, and the items it gave back last time.
 */
class SavedServer(
    val name: String,
    val addresses: List<String>,
    val email: String,
    /** Null when no password is saved. */
    val password: String?,
    val items: List<VaultItem>,
    /** Folder id to folder name. */
    val folders: Map<String, String> = emptyMap(),
) {
    /**
     * One folder name per item, aligned to `items`, looked up by each item's folder id.
     * "" where the id has no known folder.
     */
    fun folderNames(): List<String> = items.map { folders[it.folderId] ?: "" }
}
