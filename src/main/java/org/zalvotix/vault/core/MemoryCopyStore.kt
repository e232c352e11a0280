package org.zalvotix.vault.core

/**
 * In-memory copy store, keyed by server id.
 */
class MemoryCopyStore : CopyStore {
    val files = HashMap<String, String>()

    /**
     * Returns null when nothing is stored for that id.
     */
    override fun read(serverId: String): String? = files[serverId]
    override fun write(serverId: String, text: String) { files[serverId] = text }
    /**
     * Removing an id that is not present does nothing.
     */
    override fun delete(serverId: String) { files.remove(serverId) }
}
