/*
 * Shows a card of the addresses the user blocked by hand, each row tappable. A tap writes that
 * block into pickMine and resets error, and whoever owns those MutableStates reacts to them. Each
 * row's body comes from BlockRowWithActions, given the same now, hub and server.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.model.Server

@Composable
private fun ColumnScope.BlocksSheetCardContent(
    mine: List<ManualBlock>,
    pickMine: MutableState<ManualBlock?>,
    error: MutableState<String?>,
    now: Long,
    hub: BlocksHub,
    server: Server?,
) {
    // The subtitle follows the count: one block gives "1 address", none gives "0 addresses", five
    // give "5 addresses".
    CardTitle(
        icon = LpIcons.lock,
        title = "Blocked by you",
        sub = if (mine.size == 1) "1 address" else "${mine.size} addresses",
    )
    VSpace(6)
    // Clip comes before clickable so the press ripple stays inside the rounded corners; the click
    // lambda is remembered per block and state pair, so it is rebuilt only when one of them
    // changes.
    mine.forEachIndexed { i, block ->
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    onClick = remember(pickMine, block, error) {
                        {
                            pickMine.value = block
                            // Each pick resets the error to an empty string rather than null.
                            error.value = ""
                        }
                    },
                ),
        ) {
            // Only the first row, index 0, gets showDivider = true.
            ListRowItem(
                icon = LpIcons.lock,
                tint = Lp.cyan,
                showDivider = i == 0,
                {},
            ) { BlockRowWithActions(block, now, hub, server) }
        }
    }
}
