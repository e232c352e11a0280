/*
 * Draws a row with the current item kind's icon, its title and a chevron, and, while menu is true,
 * a sheet listing each kind in Kind.ADDABLE. Both states belong to the caller. Picking an entry
 * writes that kind into kind, and closing the sheet sets menu to false. Nothing here sets menu to
 * true, so opening the sheet is up to the caller.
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
import org.zalvotix.vault.core.Kind

internal class EditItemEntryContent(
    private val kind: MutableState<Kind>, private val menu: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment =
                Alignment.CenterVertically
        ) {
            Icon(kindIcon(kind.value), null, Modifier.size(22.dp), tint = Lp.cyan)
            // A weight of 1f gives the title all the leftover width, which pushes the chevron to
            // the row's far end.
            Text(kind.value.title, Modifier.weight(1f), color = Lp.strong)
            Icon(LpIcons.chevronDown, null, tint = Lp.cyan)
        }
        // Only the entry equal to the current kind gets the "Chosen now" text; every other entry
        // gets null.
        if (menu.value) OptionsSheet("Kind of item", null,
            items = Kind.ADDABLE.map { k ->
                MenuItem(
                    kindIcon(k),
                    k.title,
                    if (k == kind.value) "Chosen now" else null
                ) {
                    // This only changes kind; menu is not cleared here.
                    kind.value = k
                }
            }, close = { menu.value = false })
    }
}
