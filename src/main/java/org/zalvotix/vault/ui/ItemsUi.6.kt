package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.SystemNames

@Composable
fun ItemScreen(m: VaultModel, v: ServerView, itemId: String) {
    val item = v.items.firstOrNull { it.id == itemId }
    if (item == null) {
        // The item may no longer exist in the list. Navigation back to the server runs inside an
        // effect rather than during composition, and nothing else is drawn.
        LaunchedEffect(Unit) { m.go(Screen.Server(v.conn.id)) }
        return
    }
    var copied by remember { mutableStateOf<String?>(null) }
    // The copied notice clears itself after a short while.
    LaunchedEffect(copied) { if (copied != null) { delay(2200); copied = null } }
    var confirmDelete by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }

    // Only items with a non-empty orgId look up a shared folder. Any exception in that lookup
    // gives null, so the label falls through to the next choice. The value is recomputed when the
    // item list or id changes.
    val folderName = remember(v.items, item.id) {
        if (item.orgId.isEmpty()) null
        else runCatching { m.sharing.of(v).sharedRows().firstOrNull { item.id in it.items }?.folder?.name }.getOrNull()
    }
    val group = SystemNames.groupOf(item)
    // Label order: system group title, then vault folder, then shared folder name, then "Your
    // items".
    val parent = group?.title ?: v.vault.folders()[item.folderId] ?: folderName ?: "Your items"

    VaultPage(
        parent = parent, title = v.name, titleIcon = kindIcon(item.kind),
        onTitleClick = { openServer(m, v) },
        actions = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                HeaderIconButton(LpIcons.star, if (item.favorite) "Remove from favourites" else "Make it a favourite",
                    onClick = { m.save(v, item.copy(favorite = !item.favorite)) })
                HeaderIconButton(LpIcons.edit, "Edit",
                    onClick = { m.go(Screen.EditItem(v.conn.id, item.id, item.kind)) })
                HeaderIconButton(LpIcons.moreH, "More for this item",
                    onClick = { menuOpen = true })
            }
        },
        maxWidth = 560.dp,
    ) {
        VCard { ItemMain(item, v, m, copied, { open -> confirmDelete = open }) }
        // The second card appears only when ref or was has content.
        if (item.ref.isNotEmpty() || item.was.isNotEmpty()) VCard { ItemRefs(item) }
    }

    ItemMenu(m, v, item, menuOpen, { menuOpen = false }, confirmDelete, { d -> confirmDelete = d },
        onCopy = { what, _, text -> m.platform.copy(text); copied = "Copied the $what" },
        onOpenServer = { openServerFromMenu(m, v) })
}
