/*
 * Fills the card shown while the OVH key works: a title with the key's end date and a rights
 * panel, the domains section, and, only when the key ends within 14 days or has ended, a warning
 * and a renew button.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OvhHub

/** Connected: the key's end date and rights, with a renew button when it ends soon. */
@Composable
internal fun ColumnScope.ConnectedKeyCardContent(hub: OvhHub, controller: Controller) {
    // Only the first ten characters of the expiration string are shown, and a missing info or
    // expiration gives the no-end-date text.
    CardTitle(
        LpIcons.checkCircle,
        "Connected to OVH",
        hub.info?.expiration?.let { "Key valid until ${it.take(10)}" }
            ?: "The key has no end date",
        infoContent = { ConnectedRightsContent(hub) },
    )
    VSpace(12)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CompositionLocalProvider(LocalGapsOwned provides true) { DomainsSection() }
    }
    // Warn when the key ends within 14 days.
    val days = hub.info?.expiration?.let { controller.domains.daysUntil(it) }
    // days is null without an expiration, so no warning appears; the bound is inclusive, so 14
    // warns and 15 does not.
    if (days != null && days <= 14) {
        VSpace(12)
        NoteLine(
            when {
                // Negative days mean the end is past, so this case is checked before the exact
                // matches for 0 and 1.
                days < 0 -> "The key has ended."
                days == 0 -> "The key ends today."
                days == 1 -> "The key ends tomorrow."
                else -> "The key ends in $days days."
            },
            Lp.amber,
            LpIcons.warn,
        )
        VSpace(8)
        PillButton(
            "Renew now",
            LpIcons.refresh,
            onClick = { hub.connect() },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.FILLED,
            busy = hub.busy,
        )
    }
}
