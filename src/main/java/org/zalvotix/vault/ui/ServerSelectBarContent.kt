package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** [ServerView]'s select bar: its delete and move actions open the
 *  matching sheets. */
internal class ServerSelectBarContent(
    private val model: VaultModel,
    private val view: ServerView,
    private val askDeleteState: MutableState<Boolean>,
    private val moveSelState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The bar only sets these flags to true; ServerScreenContent reads the same states to show
        // the delete ask and the move sheet.
        SelectBar(
            model,
            view,
            { setAskDeleteShown(askDeleteState, true) },
            { setMoveSelShown(moveSelState, true) },
        )
    }
}
