package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.oneapp.AppTile

/** The tile's icon in a cyan badge. */
@Composable
internal fun MemberCardTileIcon(tile: AppTile) =
    IconBadge(tileIcon(tile.icon, tile.app), Lp.Cyan, size = 36.dp)
