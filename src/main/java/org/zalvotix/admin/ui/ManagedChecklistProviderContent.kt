package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ProviderInfo

/**
 * The account section of the managed-DNS guide: a short blurb about the provider,
 * the title of its first step, and links to make an account and to the provider's
 * own guide, each opened through the controller.
 */
@Composable
fun ColumnScope.ManagedChecklistProviderContent(
    info: ProviderInfo,
    controller: Controller,
) {
    Brief("${info.name} is a free, non-profit DNS company. You make an account once " +
            "and every domain can use it.", style = MaterialTheme.typography.bodyMedium,
        color = Lp.muted)
    VSpace(8)
    // Only the first step's title is shown; with no steps, neither title nor gap appears.
    info.steps.firstOrNull()?.let {
        Text(it.title, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        VSpace(6)
    }
    // FlowRow wraps the buttons onto a new line when they don't fit, keeping 8dp between them both
    // ways.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each link shows only when its URL is set. Keying remember on controller and url rebuilds
        // the handler only when either changes.
        info.signUpUrl?.let { url ->
            PillButton("Make a free account", LpIcons.external,
                onClick = remember(controller, url) {
                    { controller.openUrl(url, app = true) }
                }, modifier = Modifier, style = PillStyle.TONAL)
        }
        info.guideUrl?.let { url ->
            ActionChip("${info.name}'s own guide", LpIcons.external,
                onClick = remember(controller, url) {
                    { controller.openUrl(url, app = true) }
                })
        }
    }
}
