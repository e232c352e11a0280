/*
 * Stores, reads and deletes text keyed by server id. A read may return null.
 */
package org.zalvotix.vault.core

interface CopyStore {
    fun read(serverId: String): String?
    fun write(serverId: String, text: String)
    fun delete(serverId: String)
}
