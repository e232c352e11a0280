package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppTile

/**
 * The button to open the app. It is disabled while the tile has no
 * address.
 */
@Composable
private fun MemberCardOpenButton(
    controller: Controller,
    server: Server,
    tile: AppTile,
) = PillButton("Open", LpIcons.ArrowRight,
    { controller.pair.openTile(server, tile) }, Modifier, PillStyle.FILLED, tile.address != null, true)
