/*
 * Builds the AlphaVPS window page from the controller's alphavps state. A header offers cancel
 * through both its back action and its Close pill, a status note follows, and the hosted view
 * fills the space left below.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller

/**
 * Page hosting the embedded AlphaVPS view: a header with a close action, a status line (the pending
 * question or the current busy step), and the view filling the rest.
 */
@Composable
fun AlphaVpsWindowPage(c: Controller) {
    val h = c.alphavps
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Page {
            Header(
                h.provider.name,
                "A private window",
                { h.cancel() },
                LpIcons.Cloud,
                actions = {
                    PillButton("Close", LpIcons.X, { h.cancel() }, style = PillStyle.TONAL)
                },
            )
            Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Copied into a local so the null check below can smart-cast it, which a property
                // on another object cannot do.
                val ask = h.ask
                // A pending question takes priority over the busy step.
                if (ask != null) {
                    NoteLine(ask, Lp.Amber, LpIcons.InfoCircle)
                } else {
                    // A busy value of "Creating server" shows "Creating server…", and null shows
                    // "Working…".
                    NoteLine("${h.busy ?: "Working"}…", Lp.Cyan, LpIcons.Clock)
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.TopStart) {
                // Nothing is drawn while view is null.
                h.view?.Content(Modifier.fillMaxSize(), c.settings.uiScale)
            }
        }
    }
}
