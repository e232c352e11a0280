/*
 * Builds the content lambda for a storage-box card. It lays out a row with the box's name and a
 * muted detail line on the left, and a pill button on the right that asks the hub to use this box
 * for the server's backups. The bsHere and otherBs flags choose the button label. The click runs
 * through storageBoxCardRun with the given scope and error state. The button is disabled while
 * hub.blocker(server) returns non-null.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.storagebox.StorageBox

fun storageBoxCardColumnContent(
    bsHere: Boolean,
    otherBs: Boolean,
    scope: CoroutineScope,
    errorState: MutableState<String>,
    hub: StorageBoxHub,
    server: Server,
    box: StorageBox,
): @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the text column take the remaining width, which pushes the
                // button to the right edge.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    // A blank name falls back to the username, then to "Storage box"; for example,
                    // a name of " " with a null username shows "Storage box".
                    OneLine(box.name.ifBlank { box.username ?: "Storage box" }, MaterialTheme.typography.bodyLarge)
                    // Null parts are dropped, so a box with only location "fsn" shows just "FSN".
                    // Total bytes are formatted by BackupServerRead.size.
                    Text(
                        listOfNotNull(
                            box.username, box.location?.uppercase(), box.totalBytes?.let(BackupServerRead::size),
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall, color = Lp.muted,
                    )
                }
                Spacer(Modifier.width(8.dp))
                PillButton(
                    when {
                        // bsHere is checked first, so it decides the label when both flags are
                        // true.
                        bsHere -> "Use storage box"
                        otherBs -> "Back up straight to the box"
                        else -> "Use for backups"
                    },
                    LpIcons.Download,
                    onClick = { storageBoxCardRun(scope, errorState) { hub.useForBackups(server, box.id) } },
                    modifier = Modifier,
                    style = PillStyle.POSITIVE,
                    enabled = hub.blocker(server) == null,
                )
            }
        }
