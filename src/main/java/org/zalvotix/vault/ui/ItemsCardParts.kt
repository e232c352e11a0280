/*
 * Builds parts of the vault item cards in Compose: clipboard helpers, a confirmation chip, a
 * folder section that lists its items, and a card header. The copy helpers and the chip share two
 * MutableState values. copied holds the confirmation text, and here holds the id of the item that
 * was copied. itemsCardCopyHere writes both, and itemsCardChip reads them back to decide what each
 * card shows. FolderRows renders either a selectable group or a collapsible folder header with its
 * item rows.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.vault.core.SysGroup
import org.zalvotix.vault.core.VaultItem

// Copies a value to the clipboard and reports which field was copied.
private fun itemsCardCopy(
    model: VaultModel,
    copied: MutableState<String?>,
    what: String,
    item: VaultItem,
    value: String
) {
    model.platform.copy(value)
    // The text stays in copied until other code changes it, so every chip that matches here keeps
    // showing it.
    copied.value = "Copied the $what"
}

// Copies a value and remembers the item it came from, so only that card shows the confirmation.
internal fun itemsCardCopyHere(
    model: VaultModel,
    copied: MutableState<String?>,
    here: MutableState<String?>,
    what: String,
    item: VaultItem,
    value: String
) {
    itemsCardCopy(model, copied, what, item, value)
    // itemsCardChip compares this id against each card's hereCards set.
    here.value = item.id
}

@Composable
internal fun itemsCardChip(
    copied: MutableState<String?>,
    here: MutableState<String?>,
    hereCards: Set<String>,
    label: String
) {
    // For example, with here = "a1", hereCards = {"a1"} and copied = "Copied the password", the
    // chip shows that text with a check icon. If copied is null, it shows label with the key icon.
    val copiedHere = copied.value != null && hereCards.contains(here.value)
    // The condition on the line above guarantees copied.value is non-null here.
    val copiedNow = if (copiedHere) copied.value!! else label
    val icon = if (copiedHere) LpIcons.check else LpIcons.key
    MetaChip(copiedNow, icon, Lp.green)
}

private fun openFolders(model: VaultModel, view: ServerView) {
    model.go(Screen.Folders(view.conn.id))
}

@Composable
private fun FolderRows(
    model: VaultModel,
    view: ServerView,
    title: String,
    subtitle: String,
    items: List<VaultItem>,
    first: Boolean,
    showAll: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpen: (String, VaultItem, String) -> Unit,
    onMore: (() -> Unit)? = null
) {
    val folderOf = apartOf(view, items)
    // While selecting with every row shown, the folder becomes a group title that toggles all its items.
    if (showAll && view.selecting) {
        // An empty folder counts as not all selected.
        val allSelected = items.isNotEmpty() && items.all { view.selected.contains(it.id) }
        GroupTitle(title, items.size, LpIcons.folder, allSelected, {
            val ids = items.map { it.id }
            // Selection is recomputed at click time. If every item is already selected, the click
            // deselects them all; otherwise it selects them all.
            val everySelected = items.all { view.selected.contains(it.id) }
            model.setSelected(view, ids, !everySelected)
        })
        for (item in items) {
            ItemRow(model, view, item, false, onOpen, folderOf[item.id])
        }
        // Returning here skips the collapsible folder header entirely.
        return
    }
    // showAll keeps the folder open whatever expanded says.
    val open = showAll || expanded
    EntryBox(first, Modifier.clickable(onClick = onToggle)) {
        IconBadge(LpIcons.folder, Lp.cyan, 40.dp)
        WholeWords(title, MaterialTheme.typography.titleMedium, Lp.strong, 2)
        Text(subtitle, style = MaterialTheme.typography.bodySmall)
        if (onMore != null) {
            IconButton(onClick = onMore) {
                Icon(LpIcons.gear, contentDescription = "More")
            }
        }
        Icon(
            LpIcons.chevron, contentDescription = null,
            modifier = Modifier.rotate(if (open) 90f else 0f)
        )
    }
    if (open) {
        // Only the first row gets the first flag, which it uses for its own layout.
        items.forEachIndexed { index, item ->
            ItemRow(model, view, item, index == 0, onOpen, folderOf[item.id])
        }
    }
}

/**
 * The when is exhaustive, so every new SysGroup value needs a branch here before the code
 * compiles.
 */
private fun groupIcon(g: SysGroup): ImageVector = when (g) {
    SysGroup.ACCESS -> LpIcons.shield
    SysGroup.HOSTING -> LpIcons.cloud
    SysGroup.BACKUPS -> LpIcons.drive
    SysGroup.BACKUP_PASSWORDS -> LpIcons.lock
    SysGroup.STORAGE -> LpIcons.server
    SysGroup.VPN -> LpIcons.globe
    SysGroup.SETTINGS -> LpIcons.gear
}

@Composable
fun CardHead(icon: ImageVector, title: String, right: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        IconBadge(icon, Lp.cyan, 40.dp)
        // weight(1f) gives the title the leftover width, keeping right() at the row's end; long
        // titles wrap to at most three lines.
        WholeWords(
            title, MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            Lp.strong, maxLines = 3, modifier = Modifier.weight(1f)
        )
        right()
    }
}
