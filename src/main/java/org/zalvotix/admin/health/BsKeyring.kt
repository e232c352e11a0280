package org.zalvotix.admin.health

/** Whether the vault key is kept with the backups. */
data class BsKeyring(
    /** true = the key is kept with the backups; false = held on devices only. */
    val kept: Boolean,
    /** When this was last chosen. */
    val at: String?,
)
