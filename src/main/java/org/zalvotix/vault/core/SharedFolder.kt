package org.zalvotix.vault.core

/** A shared folder: its id, the share it belongs to, its name, and
 * whether it is read-only. */
data class SharedFolder(
    val id: String,
    val shareId: String,
    val name: String,
    val readOnly: Boolean = false
)
