package org.zalvotix.admin.app

/**
 * The three kinds of place a backup is kept.
 */
object RestoreKinds {
    const val BACKUP_SERVER = "bserver"
    const val STORAGE_BOX = "storagebox"
    const val SFTP = "sftp"

    /** What a kind is called to the person. */
    fun title(kind: String): String = when (kind) {
        STORAGE_BOX -> "Hetzner Storage Box"
        BACKUP_SERVER -> "A Backup Server"
        else -> "Any SFTP server"
    }

    /** Which kind a location is, from its type and host. */
    fun of(type: String, host: String): String = when {
        // Checked before the type, so a storage box host counts as one whatever type it has.
        host.endsWith("your-storagebox.de") -> STORAGE_BOX
        // Types are matched exactly, case included.
        type in setOf("bserver", "rest", "connect") -> BACKUP_SERVER
        else -> SFTP
    }

    /**
     * Whether a value holds only the allowed characters, at most 500 of them.
     */
    fun safe(v: String): Boolean = Regex("^[A-Za-z0-9._/@:?=&%+~ -]{0,500}$").matches(v)
}
