package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

/** The card showing your own key words, which others check before adding you to a share. */
internal class KeyWordsCardContent(
    private val words: List<String>,
) {

    /**
     * Only built once the words are known, so the list is never null here.
     */
    @Composable
    operator fun invoke() {
        CardTitle(
            icon = LpIcons.key,
            title = "Your key words",
            subtitle = "When someone adds you to a share, they check these words with you. Read them out when they ask.",
        )
        Words(list = words)
    }
}
