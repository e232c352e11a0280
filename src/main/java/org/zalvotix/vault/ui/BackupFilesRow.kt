/*
 * Shows the current save choice in a row and, while the caller's menu flag is true, an options
 * sheet listing every choice. Both values are MutableState owned by the caller: tapping a sheet
 * item writes that choice into picked, and dismissing the sheet sets menu back to false. Each
 * write recomposes this row and the caller.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet

/** Row showing what will be saved, with a sheet to pick another choice while the menu is open. */
@Composable
internal fun ColumnScope.BackupFilesRow(choices: List<SaveChoice>, picked: MutableState<SaveChoice>, menu: MutableState<Boolean>) {
    Row(Modifier, Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
        Icon(LpIcons.file, null, Modifier.size(22.dp), Lp.cyan)
        // weight(1f) lets the title fill the leftover width, which pushes the chevron to the row's
        // end.
        Text("Save: " + picked.value.title, Modifier.weight(1f), Lp.strong)
        Icon(LpIcons.chevronDown, null, tint = Lp.cyan)
    }

    // The sheet is composed only while the flag is true, so clearing it in the dismiss callback
    // removes the sheet.
    if (menu.value) {
        // The item whose choice equals picked.value gets the "Chosen now" subtitle; the others get
        // none.
        OptionsSheet("What to save", null, choices.map { choice ->
            MenuItem(LpIcons.file, choice.title, if (choice == picked.value) "Chosen now" else null) { picked.value = choice }
        }) { menu.value = false }
    }
}
