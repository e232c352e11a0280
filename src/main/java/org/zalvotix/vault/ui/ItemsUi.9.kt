package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet

// Folder field of the item form: shows the chosen folder and opens a sheet to pick one or make a new one.
@Composable
fun FolderPick(model: VaultModel, view: ServerView, form: ItemForm) {
    // Only recomputed when the item list or folderTick changes, so a folder change that touches
    // neither stays hidden until one of them does.
    val folders = remember(view.items, view.folderTick) { view.vault.folders() }
    var open by remember { mutableStateOf(false) }
    var making by remember { mutableStateOf(false) }
    EntryBox(
        modifier = Modifier.clickable { open = true },
        accent = false,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                LpIcons.folder,
                contentDescription = null,
                tint = Lp.cyan,
                modifier = Modifier.size(22.dp),
            )
            // Any id missing from the map, including the empty one, reads as "No folder".
            Text(
                folders[form.folderId] ?: "No folder",
                color = Lp.strong,
                modifier = Modifier.weight(1f),
            )
            Icon(LpIcons.chevronDown, contentDescription = null, tint = Lp.cyan)
        }
        if (open) {
            // "No folder" first, then the sorted folders, then "New folder…".
            val options =
                listOf(
                    MenuItem(LpIcons.folder, "No folder", "Keep it with the loose items") {
                        // The empty id is how the form stores "no folder"; the lookup above falls
                        // back to the same label.
                        form.folderId = ""
                    },
                ) +
                    folders.entries
                        .sortedBy { it.key }
                        .map { (id, name) ->
                            MenuItem(LpIcons.folder, name) { form.folderId = id }
                        } +
                    listOf(
                        MenuItem(LpIcons.plus, "New folder…", "Make a folder and put it there") {
                            making = true
                        },
                    )
            OptionsSheet("Folder", null, options, onDismiss = { open = false })
        }
    }
    // Kept outside the box and the `open` check, so the dialog stays up whether or not the sheet
    // is showing.
    if (making) {
        FolderNameDialog("New folder", "Make folder", "", { making = false }) { name ->
            making = false
            // The form gets the new folder's id only in the callback, so it never points at a
            // folder that doesn't exist yet.
            model.createFolder(view, name) { id -> form.folderId = id }
        }
    }
}
