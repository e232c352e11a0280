package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.Block
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.model.Server

/**
 * Body of the blocks sheet for one server: notes, the block button, the mode picker,
 * our own blocks and the blocks CrowdSec reported.
 */
@Composable
internal fun ColumnScope.sheetContent(
    hub: BlocksHub,
    server: Server,
    mine: List<ManualBlock>,
    controller: Controller,
    list: List<Block>?,
    error: MutableState<String>,
    pickMine: MutableState<ManualBlock?>,
    now: Long,
    pick: MutableState<Block?>,
    allow: MutableState<Boolean>,
) {
        // The hub error is held back while our own blocks are listed and the CrowdSec list is
        // still null.
        val healthError = hub.errors[server.id].takeIf { mine.isEmpty() || list != null }
        if (healthError != null) NoteLine(healthError, Lp.amber,  icon = LpIcons.Warn)

        // The hub's last result for this server.
        hub.result[server.id]?.let { NoteLine(it, Lp.green,  icon = LpIcons.CheckCircle) }

        // Error from the last action taken in this sheet.
        if (error.value.isNotBlank()) NoteLine(error.value, Lp.amber,  icon = LpIcons.Warn)

        // What this server blocks with, plus when it comes back, if known.
        hub.blocksWith(server)?.let { ivp ->
            NoteLine(
                text = "$ivp" + (hub.comesBack(server)?.let { " · $it" } ?: ""),
                color = Lp.cyan,

                icon = LpIcons.InfoCircle,
            )
        }

        // Only offered where the hub says this server can block.
        if (hub.canBlock(server)) {
            PillButton(
                label = "Block an address",
                icon = LpIcons.Shield,
                onClick = { hub.openForm(server) },
                style = PillStyle.FILLED,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        if (mine.isNotEmpty()) {
            PickerRow(
                "Keep them in place",
                "Keep blocks in place",
                modeOptions,
                hub.mode(server),
                onPick = { hub.setMode(server, it) },
            )

            // Our own blocks, listed one by one.
            LpCard { mineBlocksContent(mine, pickMine, error, now, hub, server) }
        } else {
            // With no blocks of our own, the server's sudo note, if caps has one, shows instead of
            // the mode picker.
            controller.caps.of(server)?.sudoNote?.let { NoteLine(it, Lp.amber,  icon = LpIcons.Warn) }
        }

        // A null list means CrowdSec results have not arrived; "Looking…" shows only while the hub
        // is busy with no error, and the return skips everything below.
        val caught = list ?: run {
            if (hub.errors[server.id] == null && hub.busy[server.id] == true) {
                Fact("Looking…", LpIcons.Clock)
            }
            return
        }

        // An empty list ends the sheet here, so the card below is never drawn empty.
        if (caught.isEmpty()) {
            // With blocks of our own listed above, "Nothing is blocked" would be untrue.
            if (mine.isEmpty()) {
                Fact("Nothing is blocked right now.", LpIcons.Check)
            }
            return
        }

        LpCard {
            // Only title the CrowdSec list when our own blocks are shown beside it.
            if (mine.isNotEmpty()) {
                // Singular or plural by count: one block reads "1 address", three read "3
                // addresses".
                CardTitle(
                    icon = LpIcons.Shield,
                    label = "CrowdSec",
                    value = if (caught.size == 1) "1 address" else "${caught.size} addresses",
                )
                VSpace(6)
            }
            caught.forEachIndexed { i, block ->
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable {
                            // A tap picks this block, resets allow to false and clears the last
                            // action's error so it is not shown against the new pick.
                            pick.value = block
                            allow.value = false
                            error.value = ""
                        },
                ) {
                    // Only the first row gets true; its own click is a no-op because the Column
                    // above handles the tap.
                    ListRowItem(
                        LpIcons.Shield,
                        if (block.mightBeYou) Lp.amber else Lp.cyan,
                        i == 0,
                        {},
                    ) { BlocksCalendar.blockRow(block, now) }
                }
            }
        }
}
