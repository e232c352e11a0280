package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.oneapp.DashboardAt

/** The lone dashboard card's badge: the dashboard's own icon in cyan. */
internal class LoneDashboardIcon(private val at: DashboardAt) {
    /**
     * The badge is always cyan and 56dp, whatever the dashboard's state.
     */
    @Composable
    operator fun invoke() = IconBadge(dashboardIcon(at.dash.icon), Lp.cyan, size = 56.dp)
}
