/*
 * renders tile i of a fixed list as a HalfTile with a 20 dp icon tinted Lp.cyan, plus the tile's
 * label, value and mark.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class TileItemContent(private val tiles: List<PulseTile>) {
    @Composable operator fun invoke(i: Int) {
        // i must be a valid index, or the list access throws IndexOutOfBoundsException.
        val t = tiles[i]
        HalfTile({
            Icon(t.icon, null, Modifier.size(20.dp), tint = Lp.cyan) },
            t.label, t.value, t.mark)
    }
}
