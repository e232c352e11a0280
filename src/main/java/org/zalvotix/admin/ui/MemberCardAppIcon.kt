package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppTile

/**
 * The app's own logo; the tile's icon badge is passed along as the
 * fallback content.
 */
@Composable
private fun MemberCardAppIcon(server: Server, tile: AppTile) =
    ServerAppIcon(server.id, tile.app, size = 42.dp) { MemberCardTileIcon(tile) }
