/*
 * Renders an outlined "Not now" pill that calls the given notNow action, laid out with the
 * modifier the caller passes.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class OfferCardNotNowBlock(private val notNow: () -> Unit) {
    val content: @Composable (Modifier) -> Unit = { m ->
        PillButton(
            "Not now",
            LpIcons.ArrowRight,
            notNow, m, PillStyle.OUTLINED
        )
    }
}
