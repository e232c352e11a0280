package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.vault.core.SystemNames
import org.zalvotix.vault.core.VaultItem

fun itemMatches(v: ServerView, i: VaultItem, q: String): Boolean {
    // Single spaces join the parts, so a query with a space can match across two neighbouring
    // parts. A missing fact adds only an empty part. Locale.ROOT keeps case folding the same on
    // every device locale.
    val blob = (titleOf(v, i) + " " + SystemNames.typeWord(i) + " "
        + (SystemNames.fact(i) ?: "") + " " + i.username + " "
        + i.sites.joinToString(" ") + " " + i.kind.type.one + " "
        + i.fields.joinToString(" ") { it.name } + " " + i.notes).lowercase(Locale.ROOT)
    // The query is not lowercased here, so callers must pass it already lowercased. An empty query
    // matches every item.
    return blob.contains(q)
}

/** Section header with a count on the right; tappable with a check when [checked] is given. */
@Composable
internal fun GroupTitle(text: String, count: Int, icon: ImageVector? = null,
                        checked: Boolean? = null, onToggle: () -> Unit = {}) {
    // Only checkable headers take taps.
    Row(
        (if (checked != null) Modifier.clickable(onClick = onToggle) else Modifier)
            .fillMaxWidth()
            .padding(start = 2.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),

        ) {
        if (checked != null) RoundCheck(checked)
        if (icon != null) {
            Icon(
                icon, null, modifier = Modifier.size(14.dp),
                tint = Lp.faint
            )
        }
        Text(
            text.uppercase(Locale.ROOT), Modifier.weight(1f),
            color = Lp.faint,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            count.toString(), color = Lp.faint,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

@Composable
internal fun ItemRow(
    m: VaultModel,
    v: ServerView,
    i: VaultItem,
    selected: Boolean,
    copy: (String, VaultItem, String) -> Unit,
    apart: String? = null
) {
    val waiting = v.vault.isWaiting(i.id)
    // The body gets this same state, so it can open the menu.
    val menuOpen = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    ItemMenu(
        m, v, i, menuOpen.value, { menuOpen.value = false },
        confirm.value, { confirm.value = it }, copy, {}
    )
    val selecting = v.selecting
    EntryBox(
        selected,
        Modifier.combinedClickable(
            onClick = {
                if (selecting) m.toggleSelected(v, i.id)
                else m.go(Screen.Item(v.conn.id, i.id))
            },
            onLongClick = { if (!selecting) m.startSelect(v, i.id) }
        )
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            ItemRowBody(i, waiting, apart, copy, selecting, v, m, menuOpen)
        }
    }
}
