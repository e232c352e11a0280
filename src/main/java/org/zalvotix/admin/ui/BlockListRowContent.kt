/*
 * Renders one blocked address as three stacked lines in a column: the address with an optional
 * warning tag, the block reason, then a dot-separated line giving the block's source and its start
 * and end text, both worked out against now.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.health.Block
import org.zalvotix.admin.health.Blocks

@Composable
private fun ColumnScope.BlockListRowContent(b: Block, now: Long) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight with fill = false lets a long address shrink into the space beside the tag
        // instead of pushing the tag off the row, while a short address keeps its natural width.
        OneLine(
            b.address,
            MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f, fill = false),
        )
        if (b.mightBeYou) {
            Spacer(Modifier.width(8.dp))
            Tag("Might be you", Lp.amber)
        }
    }
    Text(b.reason, style = MaterialTheme.typography.bodySmall, color = Lp.ink)
    // Joins three parts with a middle dot, so a community block reads "Community list · start ·
    // end", with both timing parts from Blocks using the same now.
    Text(
        listOf(
            if (b.community) "Community list" else "This server's own block",
            Blocks.started(b, now),
            Blocks.ends(b, now),
        ).joinToString(" · "),
        style = MaterialTheme.typography.bodySmall,
        color = Lp.faint,
    )
}
