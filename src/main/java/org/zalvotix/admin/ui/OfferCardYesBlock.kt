/*
 * Renders a filled pill labelled with the offer's yes text that runs the given yes action, sized
 * by the caller's modifier.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.LinkOffer

internal class OfferCardYesBlock(
    private val offer: LinkOffer,
    private val yes: () -> Unit
) {
    val content: @Composable (Modifier) -> Unit = { m ->
        PillButton(
            offer.yes,
            LpIcons.Check,
            yes,
            m, PillStyle.FILLED
        )
    }
}
