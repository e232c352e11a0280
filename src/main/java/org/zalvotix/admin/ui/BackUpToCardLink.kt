/*
 * Renders a card body that links server s to backup server b. It shows a row with the backup icon
 * and b's name, a small gap, then a full-width tonal button. Pressing the button passes both
 * servers to the hub's open method. The class keeps no state of its own beyond the three
 * references it is built with.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.BackupLinkHub
import org.zalvotix.admin.model.Server

internal class BackUpToCardLink(
    private val link: BackupLinkHub,
    private val s: Server,
    private val b: Server
) {
    @Composable
    fun Content(columnScope: ColumnScope) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppIconImage("backupsink", 32.dp)
            // The 12dp gap is added only when the icon lookup finds an image, so a missing icon
            // leaves the name at the start of the row.
            if (AppIcons.of("backupsink") != null) {
                Spacer(Modifier.width(12.dp))
            }
            // Weight 1f gives the name the rest of the row's width.
            OneLine(
                text = b.name,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f)
            )
        }

        VSpace(8)

        // The click lambda is remembered, keyed on link, s and b, so it stays the same until one
        // of them changes.
        PillButton(
            label = "Back up to the LibreBackup",
            icon = LpIcons.Download,
            onClick = remember(link, s, b) { { link.open(s, b) } },
            modifier = Modifier.fillMaxWidth(),
            PillStyle.TONAL
        )
    }
}
