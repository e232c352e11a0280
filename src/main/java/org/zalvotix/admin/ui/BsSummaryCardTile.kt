package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

/**
 * One Summary pulse tile: reads the tile at the given index and shows it as
 * a HalfTile with its icon, label, value and mark.
 */
internal class BsSummaryCardTile(private val sum: BsSummary) {
    @Composable
    fun Content(index: Int) {
        // index must lie within sum.tiles, because an out-of-range index throws during
        // composition.
        val tile = sum.tiles[index]
        HalfTile(
            { BsSummaryCardTileIcon(tile).Content() },
            tile.label,
            tile.value,
            tile.mark,
        )
    }
}
