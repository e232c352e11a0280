package org.zalvotix.vault.core

/** Backup location for the sealed connector-vault copy. */
interface ConnectorBackup {
    /**
     * This can return null, so callers must handle the case where no sealed copy is returned.
     */
    fun get(): String?

    /** Returns whether the backup accepted the sealed copy. */
    fun put(sealed: String): Boolean
}
