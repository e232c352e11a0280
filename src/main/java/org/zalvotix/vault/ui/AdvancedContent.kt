/*
 * Renders a short explanation of how shares map onto the server's organisations and collections,
 * then one outlined button. The button only writes true into the joining state it was given and
 * never resets it; reading that flag is left to whoever holds the same MutableState.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.collections.listOf
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.Sharing

/** What the advanced section explains, with the button to join a share from an email link. */
internal class AdvancedContent(
    private val view: ServerView,
    private val vaultModel: VaultModel,
    private val sharing: Sharing,
    private val joining: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        Small(
            s = "Shares are organisations on ${view.name}'s vault, and shared folders are its collections. " +
                "Each person gets a share's key locked to their own key, and only once its " +
                "runner has checked their key words.",
        )
        // Enabled only when the vault model is not busy and sharing is available: busy=false with
        // available=true enables it, and any other pair disables it.
        ButtonRow(
            buttons = listOf(
                Btn(
                    text = "Join with an email link",
                    icon = LpIcons.link,
                    style = PillStyle.OUTLINED,
                    enabled = !vaultModel.busy && sharing.available,
                    onClick = { joining.value = true },
                )
            )
        )
    }
}
