/*
 * Lists the folders of one server's vault, ordered by name without regard to case, each with its
 * item count, and lets the user share, rename, delete or create folders. Three remembered holders
 * (menu, rename, delete) keep the id of the folder being acted on, and a flag (create) marks a
 * pending new folder. Setting one of them draws its sheet or dialog after the page. Each confirm
 * or dismiss clears that state before any model call. FolderNameDialog supplies the name field for
 * both create and rename and hands back a trimmed, non-empty name.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

/** Browse folders, sorted by name, with options to share, rename and delete each one and to make a new one. */
@Composable fun FoldersScreen(m: VaultModel, v: ServerView) {
    /* A vault read, so it is remembered against the items it summarises. */
    val folderNames = remember(v.items, v.folderTick) { v.vault.folders() }
    // Lowercasing only the compare key means "beta" and "Alpha" sort as Alpha, beta, while the
    // original spelling is still shown.
    val folders = folderNames.entries.sortedWith(compareBy { it.value.lowercase() })
    // A null holder means its sheet or dialog is closed, and a non-null value is the folder id it
    // acts on.
    val menu = remember { mutableStateOf<String?>(null) }
    val rename = remember { mutableStateOf<String?>(null) }
    val delete = remember { mutableStateOf<String?>(null) }
    val create = remember { mutableStateOf(false) }

    VaultPage("Folders", v.name, LpIcons.folder, back = { m.go(Screen.Server(v.conn.id)) }) {
        VCard {
            CardTitle(LpIcons.folder, "Folders", "Group your logins, cards and notes. Folders are kept on the server, so every device sees them.")
            m.notice?.let { Note(it, LpIcons.infoCircle, Lp.amber) }
            if (folders.isEmpty()) Note("No folders yet. Make one with New folder.", LpIcons.folder)
            folders.forEachIndexed { i, entry ->
                val (id, name) = entry
                // Counts items whose folderId matches, recomputed on each recomposition.
                val count = v.items.count { it.folderId == id }
                Row1(LpIcons.folder, Lp.cyan, name, plural(count, "item"), first = i == 0,
                    onClick = { m.openFolder = id; m.go(Screen.Server(v.conn.id)) },
                    trailing = { SmallIconButton(LpIcons.moreH, "Options for $name") { menu.value = id } })
            }
            // Disabled while the model is busy, and tapping it clears any old notice before
            // opening the create dialog.
            ButtonRow(listOf(Btn("New folder", LpIcons.plus, PillStyle.POSITIVE, enabled = !m.busy) {
                m.notice = null; create.value = true
            }))
        }
    }

    menu.value?.let { id ->
        val name = folderNames[id].orEmpty()
        val count = v.items.count { it.folderId == id }
        OptionsSheet(name, plural(count, "item"), items = listOf(
            MenuItem(LpIcons.users, "Share this folder…", "Move its items into a shared folder",
                enabled = v.items.any { it.folderId == id } && !m.busy) { m.sharing.askShareFolder(v, id) },
            MenuItem(LpIcons.edit, "Rename") { rename.value = id },
            MenuItem(LpIcons.trash, "Delete", "Its items are kept, in no folder", true) { delete.value = id },
        ), close = { menu.value = null })
    }

    rename.value?.let { id ->
        FolderNameDialog("Rename folder", "Rename", folderNames[id].orEmpty(),
            onDismiss = { rename.value = null },
            confirm = { name -> rename.value = null; m.renameFolder(v, id, name) })
    }

    delete.value?.let { id ->
        val name = folderNames[id].orEmpty()
        val count = v.items.count { it.folderId == id }
        // A count of 1 gets the singular wording, so 0 reads "Its 0 items are kept".
        val who = if (count == 1) "Its 1 item is kept, in no folder." else "Its $count items are kept, in no folder."
        ConfirmDialog("Delete $name?", who, "Delete",
            onConfirm = { delete.value = null; m.deleteFolder(v, id) },
            onDismiss = { delete.value = null })
    }

    if (create.value) {
        FolderNameDialog("New folder", "Make folder", "",
            onDismiss = { create.value = false },
            confirm = { name -> create.value = false; m.createFolder(v, name) })
    }
}

/** A small name-the-folder dialog shared by creating and renaming. */
@Composable fun FolderNameDialog(title: String, action: String, start: String, onDismiss: () -> Unit, confirm: (String) -> Unit) {
    // remember has no key, so start is read only when the dialog first enters composition. Each
    // opening composes it afresh, though, because it sits under let or if.
    val name = remember { mutableStateOf(start) }
    // A name of only spaces trims to empty, so ok is false, the button is outlined and a tap does
    // nothing.
    val ok = name.value.trim().isNotEmpty()
    LpDialog(title = title, onDismiss = onDismiss, titleIcon = LpIcons.folder,
        actions = {
            PillButton(action, LpIcons.check, { if (ok) confirm(name.value.trim()) },
                style = if (ok) PillStyle.POSITIVE else PillStyle.OUTLINED)
        }) {
        LpField("Folder name", name.value, onChange = { name.value = it }, placeholder = "For example Work")
    }
}
