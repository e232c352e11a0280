/*
 * Builds the upper part of the items card inside a column: a heading with a copy chip for every
 * item, a "Select all" button while the view is selecting, a search field, a type filter and, when
 * folders exist, a folder filter, then a note when nothing is shown. The caller owns all filter
 * state (query, show, type, folder, the two menu flags and the copied pair) as MutableState
 * values. This code reads that state and writes it from click handlers, so each change recomposes
 * the card. shown is the list after filtering, while the counts in the heads are worked out from
 * all and ownAll. In the folder state, null means every folder and NO_FOLDER means unfiled items.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.SharedRow
import org.zalvotix.vault.core.VaultItem

/**
 * The column body of the items card.
 */
internal class ItemsCardColumn(
    private val view: ServerView,
    private val shown: List<VaultItem>,
    private val model: VaultModel,
    private val searchView: BringIntoViewRequester,
    private val searchFocus: FocusRequester,
    private val favs: Int,
    private val all: List<VaultItem>,
    private val counts: List<Pair<ItemType, Int>>,
    private val ownFolders: Map<String, String>,
    private val shared: List<SharedRow>,
    private val sharedPick: SharedRow?,
    private val ownAll: List<VaultItem>,
    private val folders: Map<String, String>,
    private val q: String,
    private val query: MutableState<String>,
    private val show: MutableState<Show>,
    private val type: MutableState<ItemType?>,
    private val menu: MutableState<Boolean>,
    private val folder: MutableState<String?>,
    private val inShared: HashSet<String>,
    private val folderMenu: MutableState<Boolean>,
    private val copied: MutableState<String?>,
    private val copiedId: MutableState<String?>,
) {
    /** The column body of the items card. */
    @Composable
    fun ColumnScope.Content() {
        // The chip is built from all, so it covers every item and not only the filtered ones.
        CardHead(LpIcons.search, "Find an item") { ItemsCardChips(all, copied, copiedId).Content() }
        // Multi-select: a "Select all" that picks this view's items.
        if (view.selecting) {
            // An empty view gives false, so the button reads "Select all" but stays disabled. With
            // 3 shown items and 2 of them selected, allSel is false, and a click selects all 3.
            val allSel = shown.isNotEmpty() && shown.all { it.id in view.selected }
            val label = if (allSel) "Select none" else "Select all"
            val icon = if (allSel) LpIcons.x else LpIcons.check
            // The remember keys rebuild the lambda when the shown list or allSel changes, so a
            // click always toggles the current ids in the current direction.
            PillButton(
                label, icon,
                onClick = remember(model, view, shown, allSel) {
                    { model.setSelected(view, shown.map { it.id }, !allSel) }
                },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY, enabled = shown.isNotEmpty(),
            )
        }
        // The clear button appears only while the query holds text.
        LpField(
            "", query.value, { query.value = it },
            Modifier
                .bringIntoViewRequester(searchView)
                .focusRequester(searchFocus),
            placeholder = "Search your items",
            icon = LpIcons.search,
            trailing = if (query.value.isNotEmpty()) ({ ClearSearchButton(query) }) else null,
        )
        // Favourites wins over a picked type. A type missing from counts is shown with 0.
        val typeHead = when {
            show.value == Show.FAVOURITES ->
                "Favourites · $favs"
            type.value != null -> {
                val t = type.value!!
                val n = counts.firstOrNull { it.first == t }?.second ?: 0
                "${typeTitle(t)} · $n"
            }
            else -> "All types · ${all.size}"
        }
        // A click on the box only raises the menu flag; ItemsCardContent draws the head and the
        // type menu in this scope.
        EntryBox(false, Modifier.clickable { menu.value = true }) {
            ItemsCardContent(all, favs, counts, typeHead, show, type, menu)(this)
        }
        // The folder box appears only when there is at least one own or shared folder.
        if (ownFolders.size + shared.size > 0) {
            val totalF = ownFolders.size + shared.size
            // Snap back when the picked folder is no longer offered.
            if (folder.value != null && folder.value != ItemsCardColumn.NO_FOLDER &&
                !ownFolders.containsKey(folder.value) && sharedPick == null
            ) {
                // This write happens during composition and starts a recomposition with the folder
                // filter cleared to "All folders".
                folder.value = null
            }
            // This counts own items whose folderId is not a known folder and whose id is not in a
            // shared folder. For example, an item with a deleted folder's id counts, but a shared
            // item does not.
            val unfiled = ownAll.count { it.folderId !in folders && it.id !in inShared }
            // The checks run in order: all, then unfiled, then a shared pick, then an own folder.
            // An own folder's name falls back to blank, and its count covers own items with that
            // folderId.
            val folderHead = when {
                folder.value == null -> "All folders · $totalF"
                folder.value == ItemsCardColumn.NO_FOLDER ->
                    "No folder · $unfiled"
                sharedPick != null ->
                    "${sharedPick!!.folder.name} · ${inRow(all, sharedPick!!)}"
                else -> "${folders[folder.value] ?: ""} · " +
                    "${ownAll.count { it.folderId == folder.value }}"
            }
            // A click on the box only opens the sheet. The sheet below is drawn while folderMenu
            // stays true.
            EntryBox(false, Modifier.clickable { folderMenu.value = true }) {
                ItemsCardFolderMenu(totalF, ownFolders, shared, unfiled, model, view, sharedPick, folderHead, folderMenu, folder, ownAll, all)
            }
        }
        // The message depends on the first cause that applies: a search, then a chosen folder,
        // then the type filter.
        if (shown.isEmpty()) {
            Note(
                when {
                    // The test uses q, but the message quotes the live query with its spaces
                    // trimmed.
                    q.isNotEmpty() ->
                        "Nothing matches “${query.value.trim()}”. Try another word, or choose All types."
                    folder.value != null ->
                        "Nothing here. Choose All folders to see everything."
                    else ->
                        "Nothing of that kind here. Choose All types to see everything."
                }, LpIcons.search,
            )
        }
    }

    /** The folder filter: the picked folder, and a sheet of every folder with its count. */
    @Composable
    private fun ItemsCardFolderMenu(
        totalF: Int,
        ownFolders: Map<String, String>,
        shared: List<SharedRow>,
        unfiled: Int,
        model: VaultModel,
        view: ServerView,
        sharedPick: SharedRow?,
        folderHead: String,
        folderMenu: MutableState<Boolean>,
        folder: MutableState<String?>,
        ownAll: List<VaultItem>,
        all: List<VaultItem>,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(LpIcons.folder, null, Modifier.size(22.dp), tint = Lp.cyan)
            Text(folderHead, Modifier.weight(1f), color = Lp.strong)
            Icon(LpIcons.chevronDown, null, tint = Lp.cyan)
        }
        // Each entry sets the folder state; a shared entry stores its folder's id. The shared row
        // that is already picked shows "Chosen now" in place of its count. Closing the sheet
        // clears the flag.
        if (folderMenu.value) OptionsSheet(
            "Folder", null,
            items = buildList {
                add(MenuItem(LpIcons.folder, "All folders", plural(totalF, "folder")) { folder.value = null })
                add(MenuItem(LpIcons.folder, "No folder", plural(unfiled, "item")) { folder.value = NO_FOLDER })
                ownFolders.forEach { (id, name) ->
                    add(MenuItem(LpIcons.folder, name, plural(ownAll.count { it.folderId == id }, "item")) { folder.value = id })
                }
                shared.forEach { row ->
                    add(MenuItem(LpIcons.users, row.folder.name,
                        if (row == sharedPick) "Chosen now" else plural(inRow(all, row), "item")) { folder.value = row.folder.id })
                }
            },
            close = { folderMenu.value = false },
        )
    }

    internal companion object {
        /**
         * A sentinel held in the folder state, kept apart from null, which means all folders.
         */
        internal const val NO_FOLDER = "\u0000none"
        /**
         * Counts the items of list whose id is in the row's items. With 5 items and 2 of their ids
         * in row.items, the result is 2.
         */
        private fun inRow(list: List<VaultItem>, row: SharedRow): Int =
            list.count { it.id in row.items }
    }
}
