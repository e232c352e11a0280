/*
 * Groups a server rename: old and new name, new SSH, change groups.
 */
package org.zalvotix.admin.app

class RenamePlan(
    val serverId: String,
    val oldName: String,
    val newName: String,
    val newSsh: String,
    val changes: List<RenameChange>,
)
