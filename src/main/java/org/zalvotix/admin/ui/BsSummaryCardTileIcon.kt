package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One Summary pulse tile's icon: the tile's icon at 20.dp in cyan.
 */
internal class BsSummaryCardTileIcon(private val tile: PulseTile) {
    @Composable
    fun Content() {
        // The null content description leaves the icon unread by accessibility services.
        Icon(tile.icon, null, Modifier.size(20.dp), Lp.cyan)
    }
}
