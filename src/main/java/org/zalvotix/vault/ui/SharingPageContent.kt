/*
 * Stacks up to three cards in a fixed order: shares, then your key words when known, then
 * advanced, sharing making and joining with them.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.vault.core.Share
import org.zalvotix.vault.core.Sharing

/** The body of the sharing page; the key words card only shows once the words are known. */
internal class SharingPageContent(
    private val words: List<String>?,
    private val view: ServerView,
    private val sharingModel: SharingModel,
    private val sharing: Sharing,
    private val shares: List<Share>,
    private val vaultModel: VaultModel,
    private val making: MutableState<Boolean>,
    private val joining: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        VCard { SharesCardContent(view, sharingModel, sharing, shares, vaultModel, making)() }

        // A null list hides this card, but an empty list still shows it with no words.
        if (words != null) {
            VCard { KeyWordsCardContent(words)() }
        }

        VCard { AdvancedCardContent(view, vaultModel, sharing, joining)() }
    }
}
