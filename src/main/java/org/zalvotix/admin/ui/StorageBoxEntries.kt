/*
 * Shows up to four fact rows about a server's storage-box sub-account: its name, its folder, when
 * it last got a backup and how full the box is.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.BoxLink
import org.zalvotix.admin.app.BoxRemote
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.storagebox.SubAccount

/** The facts about the sub-account: its name, its folder, the last backup and the box's usage. */
@Composable private fun ColumnScope.StorageBoxEntries(
    sub: SubAccount, link: BoxLink?, setUp: Boolean, server: Server, remote: BoxRemote?,
    bsHere: Boolean, c: Controller,
) {
    BoxFact(LpIcons.User, "Sub-account ${sub.username}")
    // A blank home shows as "/", and " on <name>" is added only when the linked box has a
    // non-blank name.
    BoxFact(LpIcons.Folder, "Folder ${sub.home.ifBlank { "/" }}${link?.box?.name?.takeIf { it.isNotBlank() }?.let { " on $it" } ?: ""}")
    // when it last got a copy
    val last = if (!setUp) "No backups sent from ${server.name} yet"
        else when (val t = remote?.lastBackupMs) {
            // A null time means the remote has recorded no backup yet, and bsHere switches the
            // wording from "backup" to "copy".
            null -> if (bsHere) "No copy yet" else "No backup yet"
            else -> "${if (bsHere) "Last copy " else "Last backup "}${Fmt.ago(t, c.p.now())}"
        }
    BoxFact(LpIcons.Clock, last)
    val box = link?.box
    // The usage row appears only when the used bytes are known, and the total is appended only if
    // present, as in "Box in use: X of Y".
    if (box != null && box.usedBytes != null)
        BoxFact(LpIcons.Drive, "Box in use: ${BackupServerRead.size(box.usedBytes!!)}${box.totalBytes?.let { " of ${BackupServerRead.size(it)}" } ?: ""}")
}
