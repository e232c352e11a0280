package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.oneapp.DashboardLink

/** The icon badge on one dashboard link row, per its icon name. */
@Composable
private fun DashboardRowIcon(link: DashboardLink) =
    IconBadge(dashboardIcon(link.icon), Lp.Cyan, size = 36.dp)
