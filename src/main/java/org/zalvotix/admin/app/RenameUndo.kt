/*
 * Holds a server's pre-rename values; nullable ones may be absent, and oldInstallName defaults to
 * null.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

class RenameUndo(
    val serverId: String,
    val oldName: String,
    val newName: String,
    val oldServer: Server,
    val fileBefore: String?,
    val backupDir: String?,
    val oldHostname: String?,
    val oldInstallName: String? = null,
)
