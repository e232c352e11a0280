/*
 * Draws one server's row in the bulk Storage Box sheet from the row's state and the shared hub's
 * flags and maps. Before a bulk run, an eligible row offers a checkbox and backup options. During
 * or after a run, the checkbox is replaced by a progress or result icon, and a failed or working
 * row lists its steps. Choosing Remove only writes this row into the shared `removing` state for
 * the caller to act on.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.storagebox.StorageBoxNames

// One row of the bulk Storage Box sheet: a checkbox or the bulk progress state, the server name and status,
// the linked backup copy, a remove button, the failure steps and the backup options.
class StorageBoxBulkRowContent(private val row: StorageBoxHub.BulkRow, private val hub: StorageBoxHub, private val moved: Server?, private val why: String?, private val kept: Boolean, private val isBs: Boolean, private val controller: Controller, private val removing: MutableState<StorageBoxHub.BulkRow?>) {
    @Composable
    fun ColumnScope.Content() {
        val working = row.state == StorageBoxHub.BulkState.WORKING
        val moved = this@StorageBoxBulkRowContent.moved
        val why = this@StorageBoxBulkRowContent.why
        val hub = this@StorageBoxBulkRowContent.hub
        val row = this@StorageBoxBulkRowContent.row
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The leading slot has three cases. While a bulk run is going or finished, it shows
            // the row's state icon, with nothing for other states. Otherwise a moved row gets a
            // small gap and any other row gets the checkbox.
            if (hub.bulkRunning || hub.bulkDone) Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                when (row.state) {
                    StorageBoxHub.BulkState.WORKING -> LoadingDot(size = 18.dp)
                    StorageBoxHub.BulkState.DONE -> Icon(LpIcons.checkCircle, null, Modifier.size(22.dp), tint = Lp.green)
                    StorageBoxHub.BulkState.FAILED -> Icon(LpIcons.warn, null, Modifier.size(22.dp), tint = Lp.red)
                    else -> {}
                }
            } else if (moved != null) Spacer(Modifier.width(4.dp))
            else Checkbox(row.ticked && why == null, { row.ticked = it }, enabled = why == null, colors = CheckboxDefaults.colors(checkedColor = Lp.cyan, uncheckedColor = Lp.muted))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                OneLine(row.server.name, MaterialTheme.typography.bodyLarge)
                // The first match wins: note, moved, working, reason, the isBs label, then the
                // folder name. Amber is used only for a reason with no note on an unmoved row. So
                // a row with both a note and a reason shows the note in muted colour, or in red or
                // green once it has FAILED or is DONE.
                Text(text = if (row.note.isNotBlank()) row.note else if (moved != null) "Moved to " + moved.name + (if (kept) ". Its folder is kept" else "") else if (working) "Working…" else if (why != null) why else if (isBs) "LibreBackup" else "Own folder /" + StorageBoxNames.folderFor(row.server.name), color = if (row.state == StorageBoxHub.BulkState.FAILED) Lp.red else if (why != null && row.note.isBlank() && moved == null) Lp.amber else if (row.state == StorageBoxHub.BulkState.DONE) Lp.green else Lp.muted, style = MaterialTheme.typography.bodySmall)
                // The linked line appears only for an unmoved, idle row with no note whose server
                // has an outside copy.
                if (moved == null && hub.outsideCopy(row.server) != null && !working && row.note.isBlank()) {
                    // The suffix is added only when the link's remote side has a last-backup time,
                    // shown relative to the controller's current time.
                    val sub = hub.outsideCopy(row.server) + (hub.links[row.server.id]?.remote?.lastBackupMs?.let { ", last backup " + Fmt.ago(it, controller.p.now()) } ?: "")
                    Text("Linked. " + sub, color = Lp.green, style = MaterialTheme.typography.bodySmall)
                }
                // Remove appears only for kept rows when no bulk run is going and the hub has no
                // busy entry for this server.
                if (kept && !hub.bulkRunning && hub.busy[row.server.id] == null) { VSpace(6); PillButton("Remove", LpIcons.trash, { removing.value = row }, Modifier.fillMaxWidth(), style = PillStyle.DANGER) }
                // Steps show only while working or after a failure. A server with no steps entry
                // lists nothing.
                if (working || row.state == StorageBoxHub.BulkState.FAILED) for (st in hub.steps[row.server.id].orEmpty()) Text("• " + st, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                // The backup options below are hidden for rows with a reason and once a bulk run
                // has started or finished.
                if (why == null && !hub.bulkRunning && !hub.bulkDone) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Backups: copy " + row.server.name + "'s backups here", Modifier.weight(1f), color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                }
                if (why == null && !hub.bulkRunning && !hub.bulkDone) Row(verticalAlignment = Alignment.CenterVertically) {
                    // This checkbox is always unticked and disabled, and its change handler does
                    // nothing.
                    Checkbox(false, {}, enabled = false)
                    Text("Vault backup copy · Coming soon", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
