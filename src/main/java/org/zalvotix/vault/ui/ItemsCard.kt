/*
 * Builds the item list for one server's vault. It holds the search, kind, favourite and folder
 * filters as state, works out which items they let through, and hands that state to
 * ItemsCardColumn for the filter controls. It then draws one ItemRow per shown item.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import java.util.Locale
import org.zalvotix.vault.core.ItemType

/**
 * The items of server [view]: the search and filters of [ItemsCardColumn], then a row for each
 * item they let through. A new [searchAsk] brings the search field into view and focuses it.
 */
@Composable
fun ItemsCard(model: VaultModel, view: ServerView, searchAsk: Int) {
    // The query, show mode, type and folder are remembered per view.conn.id, so showing another
    // server clears them; the menu and copy state are not keyed and survive that switch.
    val query = remember(view.conn.id) { mutableStateOf("") }
    val show = remember(view.conn.id) { mutableStateOf(Show.ALL) }
    val type = remember(view.conn.id) { mutableStateOf<ItemType?>(null) }
    val menu = remember { mutableStateOf(false) }
    val folder = remember(view.conn.id) { mutableStateOf<String?>(null) }
    val folderMenu = remember { mutableStateOf(false) }
    val copied = remember { mutableStateOf<String?>(null) }
    val copiedId = remember { mutableStateOf<String?>(null) }
    val searchView = remember { BringIntoViewRequester() }
    val searchFocus = remember { FocusRequester() }
    // Reruns for each new searchAsk value; 0 does nothing, and a focus request that throws is
    // ignored.
    LaunchedEffect(searchAsk) {
        if (searchAsk > 0) {
            searchView.bringIntoView()
            runCatching { searchFocus.requestFocus() }
        }
    }

    val all = view.items.filter { alive(it) }
    val folders = view.vault.folders()
    // A failed read of the shares shows no shared folders rather than failing the card.
    val shared = remember(view.items) { runCatching { model.sharing.of(view).sharedRows() }.getOrDefault(emptyList()) }
    // Ids of every item in any shared folder, used to keep those items out of the no-folder view.
    val inShared = shared.flatMapTo(HashSet()) { it.items }
    val ownAll = all.filter { it.orgId.isEmpty() }
    val ownFolders = folders
    // Non-null only when the picked folder is a shared one; membership then comes from that
    // share's item list.
    val sharedPick = shared.firstOrNull { it.folder.id == folder.value }
    val favs = all.count { it.favorite }
    val counts = all.groupingBy { it.kind.type }.eachCount().toList().sortedBy { it.first.ordinal }
    // The query is trimmed and lowercased with Locale.ROOT, so matching does not depend on the
    // device language.
    val q = query.value.trim().lowercase(Locale.ROOT)

    // Favourites mode ignores the type filter; otherwise a null type lets every kind through.
    val shown = all
        .filter { if (show.value == Show.FAVOURITES) it.favorite else type.value == null || it.kind.type == type.value }
        .filter { i ->
            when (val f = folder.value) {
                null -> true
                // A no-folder item is an own item (empty orgId) whose folder id is not among the
                // vault's folders and which sits in no shared folder.
                ItemsCardColumn.NO_FOLDER -> i.orgId.isEmpty() && i.folderId !in folders && i.id !in inShared
                else -> if (sharedPick != null) i.id in sharedPick.items else i.orgId.isEmpty() && i.folderId == f
            }
        }
        .filter { itemMatches(view, it, q) }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { titleOf(view, it) })

    VCard {
        with(
            ItemsCardColumn(
                view, shown, model, searchView, searchFocus, favs, all, counts, ownFolders, shared,
                sharedPick, ownAll, folders, q, query, show, type, menu, folder, inShared, folderMenu, copied, copiedId,
            ),
        ) { Content() }
        val apart = apartOf(view, shown)
        val copy = OwnItemCopyHere(model, copied, copiedId)
        // Only the first shown row gets true for its first-row flag.
        shown.forEachIndexed { i, item -> ItemRow(model, view, item, i == 0, copy, apart[item.id]) }
    }
}
