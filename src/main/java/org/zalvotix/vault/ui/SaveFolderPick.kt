/*
 * Turns the folder dialog's save callback, which gets a name and a list of member ids, into one
 * save call. The share, the folder and the dialog state are fixed when the callback is built.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.vault.core.SharedFolder

internal class SaveFolderPick(
    private val model: SharingModel,
    private val view: ServerView,
    private val s: String,
    private val folder: SharedFolder,
    private val state: MutableState<SharedFolder?>
) : (String, List<String>) -> Unit {
    override fun invoke(text: String, items: List<String>) =
        saveFolderPick(model, view, s, folder, state, text, items)
}

/** Saves the folder's new [name] and the members who reach it, and closes the folder's dialog. */
internal fun saveFolderPick(
    model: SharingModel,
    view: ServerView,
    shareId: String,
    folder: SharedFolder,
    state: MutableState<SharedFolder?>,
    name: String,
    memberIds: List<String>,
) {
    // The dialog state is cleared before the model call, so the dialog closes even if setFolder
    // fails.
    state.value = null
    model.setFolder(view, shareId, folder.id, name, memberIds)
}
