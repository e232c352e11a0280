/*
 * Draws the body of one device-key card: a header row with a key icon, the key's title and its
 * short id, then two action buttons. The card changes nothing itself. Its buttons only write into
 * the three MutableState holders the caller owns, and the caller reacts when naming or removing is
 * set to this row.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.DeviceRow

@Composable
internal fun ColumnScope.DeviceCardContent(
    row: DeviceRow,
    naming: MutableState<DeviceRow?>,
    nameText: MutableState<String>,
    removing: MutableState<DeviceRow?>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically) {
        Icon(LpIcons.key, null, Modifier.size(22.dp), tint = Lp.amber)
        Column(Modifier.weight(1f)) {
            // An empty comment falls back to the id, so both lines then read the same, e.g. "Key
            // ab12".
            Text(if (row.comment.isEmpty()) "Key ${row.shortId}" else row.comment,
                style = MaterialTheme.typography.bodyLarge, color = Lp.strong)
            Text("Key ${row.shortId}",
                style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
    }
    Spacer(Modifier.height(8.dp))
    // Naming also clears nameText, so the name field starts empty instead of holding text from an
    // earlier row.
    ButtonRow(
        listOf(
            Btn("Name it", icon = LpIcons.edit) { naming.value = row; nameText.value = "" },
            Btn("Remove", icon = LpIcons.trash, style = PillStyle.DANGER) { removing.value = row },
        )
    )
}
