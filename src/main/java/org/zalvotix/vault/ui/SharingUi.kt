package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCheckbox
import org.zalvotix.admin.ui.LpIcons

@Composable
internal fun Words(list: List<String>) {
    // Two spaces between words keep them visibly separate in monospace, e.g. "alpha  bravo".
    Text(
        text = list.joinToString("  "),
        color = Lp.strong, fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(vertical = 6.dp)
    )
}

@Composable
internal fun Advanced(c: @Composable ColumnScope.() -> Unit) {
    // Each Advanced call keeps its own flag and starts collapsed.
    var adv by remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
            .clickable { adv = !adv }.padding(vertical = 6.dp)
    ) {
        Text(
            "Advanced", color = Lp.muted,
            style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f)
        )
        Icon(
            if (adv) LpIcons.chevronUp else LpIcons.chevronDown, null,
            tint = Lp.muted, modifier = Modifier.size(18.dp)
        )
    }
    // Collapsed content is not composed at all, so any state remembered inside c resets each time
    // the section is closed.
    if (adv) Column(verticalArrangement = Arrangement.spacedBy(4.dp), content = c)
}

@Composable
internal fun Small(s: String) {
    Text(s, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun Ticks(items: List<Pair<String, String>>, selected: SnapshotStateList<String>) {
    // The caller owns selected; changing it here recomposes every reader of that list.
    for ((key, label) in items) Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
            .clickable { if (key in selected) selected.remove(key) else selected.add(key) }
            .padding(vertical = 2.dp)
    ) {
        // Both the row and the checkbox toggle the same list; adding only when unchecked and
        // removing when checked keeps each key in selected at most once.
        LpCheckbox(key in selected, onCheckedChange = {
            if (it) selected.add(key) else selected.remove(key)
        })
        Spacer(Modifier.width(8.dp))
        Text(label, color = Lp.ink)
    }
}
