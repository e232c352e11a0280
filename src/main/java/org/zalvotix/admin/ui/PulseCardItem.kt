/*
 * Renders one tile of a pulse card by its position in the shown list, turning each PulseTile into
 * either a clear-disk tile or a half tile whose tap handler is chosen from the tile's id.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class PulseCardItem(
    private val shown: List<PulseTile>,
    private val onDisk: (() -> Unit)?,
    private val onUptime: (() -> Unit)?,
    private val onUpdates: (() -> Unit)?,
    private val onBackup: (() -> Unit)?,
) : @Composable (Int) -> Unit {
    @Composable
    override operator fun invoke(index: Int) {
        val tile = shown[index]
        // The cleardisk tile requires onDisk to be non-null, since a null callback throws here.
        if (tile.id == "cleardisk") {
            ClearDiskTile(onDisk!!)
        } else {
            // Unknown ids, and updates tiles not marked INFO, get a null onOpen.
            HalfTile(
                lead = { Icon(tile.icon, null, Modifier.size(20.dp), tint = Lp.cyan) },
                top = tile.label,
                bottom = tile.value,
                mark = tile.mark,
                onOpen = when (tile.id) {
                    "disk" -> onDisk
                    "uptime" -> onUptime
                    // Updates only react to taps while they are informational
                    "updates" -> if (tile.mark == TileMark.INFO) onUpdates else null
                    "backup" -> onBackup
                    else -> null
                },
            )
        }
    }
}
