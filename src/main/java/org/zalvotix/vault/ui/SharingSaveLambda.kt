package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.vault.core.SharedFolder

/**
 * Forwards the entered text and picked items, with the captured share, folder and state, to
 * saveFolderPick.
 */
internal class SharingSaveLambda(
    private val model: SharingModel,
    private val view: ServerView,
    private val s: String,
    private val folder: SharedFolder,
    private val state: MutableState<*>
) : (String, List<String>) -> Any? {
    override fun invoke(text: String, items: List<String>): Any? =
        saveFolderPick(model, view, s, folder, state, text, items)
}
