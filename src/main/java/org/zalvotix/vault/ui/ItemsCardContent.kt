/*
 * Renders a card header row with an icon and a label and, while a menu flag is set, a sheet for
 * choosing which items to show. The caller owns three MutableState holders. Menu choices write the
 * type and show mode, and closing the sheet clears the flag. The row icon reads the same holders,
 * so it follows each choice on recomposition.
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
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.VaultItem

/**
 * Implementing the composable function type lets an instance be passed wherever a ColumnScope
 * content lambda is expected.
 */
class ItemsCardContent(
    private val all: List<VaultItem>,
    private val favs: Int,
    private val counts: List<Pair<ItemType, Int>>,
    private val label: String,
    private val showState: MutableState<Show>,
    private val typeState: MutableState<ItemType?>,
    private val menuState: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The menu lambdas below capture these locals rather than the instance.
        val all = all
        val favs = favs
        val counts = counts
        val label = label
        val showState = showState
        val typeState = typeState
        val menuState = menuState
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Favourites mode wins with a star. Otherwise the chosen type's icon shows, and with
            // no type set, such as ALL with a null type, the list icon shows.
            val icon =
                if (showState.value == Show.FAVOURITES) LpIcons.star else typeState.value?.let {  typeIcon(
                    it
                )
                } ?: LpIcons.list
            Icon(
                icon,
                null,
                Modifier.size(22.dp),
                Lp.cyan
            )
            Text(label, Modifier.weight(1f), Lp.strong)
            Icon(LpIcons.chevronDown, null, tint = Lp.cyan)
        }
        if (menuState.value)
            // Entries run All types, then Favourites only when favs is above zero (listOfNotNull
            // drops the null), then one per counts pair in its given order. With favs 0 and two
            // counted types, the sheet has three entries. Each choice also resets the other
            // holder, so a type choice leaves favourites mode and a mode choice clears the type.
            OptionsSheet(
                "Show",
                "Choose a kind of item",
                listOfNotNull(
                    MenuItem(
                        icon = LpIcons.list, text = "All types",
                        line = plural(
                            all.size,
                            "item"
                        ),
                        go = {
                            typeState.value = null; showState.value = Show.ALL
                        }),
                    if (favs > 0) MenuItem(
                        icon = LpIcons.star,
                        text = "Favourites",
                        line = plural(
                            favs,
                            "item"
                        ),
                        go = {
                            typeState.value = null
                            showState.value = Show.FAVOURITES
                        }) else null
                ) + counts.map { (t, c) ->
                    MenuItem(
                        icon = typeIcon(
                            t
                        ), text = typeTitle(t), line = plural(c, "item"),
                        go = {
                            typeState.value = t; showState.value = Show.ALL
                        })
                }, close = { menuState.value = false })
    }

}
