package org.zalvotix.vault.core

/**
 * A display name for the item with the given server ref in a group.
 */
data class Naming(val ref: String, val group: SysGroup, val name: String)
