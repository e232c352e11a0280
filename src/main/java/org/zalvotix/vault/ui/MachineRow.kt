/*
 * Holds one machine's fields for the Machines list and derives allows from the mode string.
 */
package org.zalvotix.vault.ui

/**
 * One row of the Machines list.
 */
class MachineRow(
    val id: String,
    val name: String,
    val mode: String,
    val fingerprint: String,
    val lastSeen: Long,
    val folderId: String,
    val folderName: String?,
    val pinned: Boolean,
    val items: Int,
) {
    /**
     * Only the exact string "allow" gives true; "ask" or any other mode gives false.
     */
    val allows: Boolean get() = mode == "allow"
}
