package org.zalvotix.admin.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.model.Server

/** Spin the refresh button while that server's list is loading. */
@Composable
internal fun BlocksSheetRefresh(hub: BlocksHub, server: Server) {
    // A server with no entry in busy counts as idle, so the icon stays still.
    Icon(
        LpIcons.refresh,
        "Look again",
        spin(Modifier, hub.busy[server.id] == true),
        tint = Lp.cyan
    )
}
