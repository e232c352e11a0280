package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.util.Locale
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSheet
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

@Composable
fun DeleteSelectedAsk(m: VaultModel, v: ServerView, close: () -> Unit) {
    // Selected entries that the ZalvoTix app made; these are kept unless the user opts in.
    val made = v.items.count { v.selected.contains(it.id) && it.kind.isServerItem }
    // Everything selected that isn't counted as made, including ids not found in v.items.
    val others = v.selected.size - made
    var withMade by remember { mutableStateOf(false) }
    // Example: 5 selected with 2 made by ZalvoTix counts 3 with the switch off and 5 with it
    // on.
    val n = (if (withMade) made else 0) + others
    val title = "Delete " + plural(n, "entry", "entries") + "?"
    // With nothing made by ZalvoTix there is no choice to offer, so a plain confirm is shown.
    if (made == 0) {
        ConfirmDialog(title, "This can't be undone.", "Delete", {
            close()
            m.deleteSelected(v, false)
        }, close)
    } else {
        LpSheet(title, v.name, close, icon = LpIcons.Trash) {
            val kept = if (!withMade) {
                " $made made by ZalvoTix ${if (made == 1) "is" else "are"} kept."
            } else {
                ""
            }
            Note("This can't be undone.$kept", LpIcons.Alert, Lp.Red, true)
            Row1(
                LpIcons.Key, Lp.Cyan,
                "Also delete entries ZalvoTix made",
                "The ZalvoTix app will no longer find them.",
                false, { withMade = !withMade },
            ) {
                Switch(checked = withMade, onCheckedChange = { withMade = it })
            }
            // When every selected entry was made by ZalvoTix and the switch is off, n is 0 and
            // the button is disabled.
            PillButton(
                "Delete $n", LpIcons.Trash, {
                    close()
                    m.deleteSelected(v, withMade)
                },
                Modifier.fillMaxWidth(), PillStyle.DANGER, n > 0,
            )
            PillButton("Cancel", LpIcons.X, close, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
    }
}

@Composable
fun MoveSelectedSheet(m: VaultModel, v: ServerView, close: () -> Unit, newFolder: () -> Unit) {
    // Recomputed only when the items or folderTick change.
    val folders: Map<String, String> = remember(v.items, v.folderTick) { v.vault.folders() }
    val title = "Move " + plural(v.selected.size, "entry", "entries")
    // Order is "No folder" (empty id), then folders sorted case-insensitively by name, then "New
    // folder".
    OptionsSheet(
        title, "Choose a folder",
        listOf(
            MenuItem(
                LpIcons.Folder, "No folder", "Keep them with the loose entries",
                onClick = { m.moveSelected(v, "") },
            ),
        ) + folders.entries
            .sortedBy { it.value.lowercase(Locale.ROOT) }
            .map { (id, name) ->
                MenuItem(LpIcons.Folder, name, onClick = { m.moveSelected(v, id) })
            } + listOf(
            MenuItem(
                LpIcons.Plus, "New folder\u2026", "Make a folder and put them there",
                onClick = { newFolder() },
            ),
        ),
        close = close,
    )
}
