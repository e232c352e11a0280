/*
 * Wraps the advanced text and join button in Advanced, passing its four inputs straight through.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.vault.core.Sharing

/** The card holding the advanced section. */
internal class AdvancedCardContent(
    private val view: ServerView,
    private val vaultModel: VaultModel,
    private val sharing: Sharing,
    private val joining: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        Advanced {
            // A new AdvancedContent is built on each composition and invoked at once.
            AdvancedContent(view, vaultModel, sharing, joining)()
        }
    }
}
