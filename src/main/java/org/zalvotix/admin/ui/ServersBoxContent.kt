/*
 * Lays out the header row above the server list: the logo, an optional title, and a group of
 * header boxes for updates, dashboards, notifications and settings. Content reads the width
 * available from BoxWithConstraintsScope to pick a compact or full layout. Every element is
 * recomputed from controller state on recomposition, and each box's onClick switches the
 * controller to a Screen. The notifications and settings boxes show a CountBadge only for a
 * positive count and pass a null badge otherwise.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen

internal class ServersBoxContent(private val controller: Controller) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Below 400 dp, for example 360 dp, the layout is compact. The title is dropped, and a
        // weighted spacer pushes the buttons to the right edge. At 400 dp or more, the title is
        // kept.
        val compact = maxWidth < 400.dp
        Row(
            Modifier.fillMaxWidth().padding(start = Dim.page, top = 8.dp, end = Dim.page),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Logo(size = 44, glow = 12f)

            if (compact) {
                Spacer(Modifier.weight(1f))
            } else {
                Spacer(Modifier.width(12.dp))
                // The title takes the remaining weight and is held to one line, so the button
                // group keeps its place. It reads Welcome only for an admin who has no servers
                // yet.
                Text(
                    if (controller.servers.isEmpty() && !controller.memberMode) "Welcome" else "Servers",
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Admins only, and only once there is at least one server.
                if (!controller.memberMode && controller.servers.isNotEmpty()) {
                    UpdatesButton(controller)
                }
                // Your dashboards is hidden when there's at most one dashboard.
                val dashboards = controller.pair.allDashboards()
                if (dashboards.size > 1) {
                    HeaderBox("Your dashboards", onClick = { controller.setScreen(Screen.Dashboards) }) {
                        OverviewIcon(Lp.blue, size = 20.dp)
                    }
                }
                BellButton(controller)
                // A positive count adds the wording from needWords to the box's label and shows an
                // amber badge. A count of zero leaves the plain Settings label with no badge.
                val needs = NeedsCount.settings(controller)
                HeaderBox(
                    if (needs > 0) "Settings, ${NeedsCount.needWords(needs)}" else "Settings",
                    onClick = { controller.setScreen(Screen.Settings) },
                    badge = if (needs > 0) {
                        { m -> CountBadge(needs, Lp.amber, m) }
                    } else {
                        null
                    },
                ) {
                    SettingsIcon(Lp.muted, size = 20.dp)
                }
            }
        }
    }
}

/** The dashboards mark in a header box. */
@Composable
private fun OverviewIcon(tint: Color, size: Dp) {
    Icon(LpIcons.grid, null, Modifier.size(size), tint)
}

/** The settings mark in a header box. */
@Composable
private fun SettingsIcon(tint: Color, size: Dp) {
    Icon(LpIcons.gear, null, Modifier.size(size), tint)
}

/** The bell: opens the notifications, with a badge counting the unread ones. */
@Composable
private fun BellButton(controller: Controller) {
    // With 3 unread, the label reads "Notifications, 3 unread" and a cyan badge shows 3. With 0
    // unread, neither appears.
    val unread = controller.notices.unread()
    HeaderBox(
        if (unread > 0) "Notifications, $unread unread" else "Notifications",
        onClick = { controller.setScreen(Screen.Notices) },
        badge = if (unread > 0) {
            { m -> CountBadge(unread, Lp.cyan, m) }
        } else {
            null
        },
    ) {
        // The bellOff icon is chosen while notices are paused, independent of whether the unread
        // badge is shown.
        Icon(if (controller.notices.paused) LpIcons.bellOff else LpIcons.bell, null, Modifier.size(20.dp), Lp.muted)
    }
}
