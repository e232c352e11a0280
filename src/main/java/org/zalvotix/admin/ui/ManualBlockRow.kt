/*
 * Renders one manual block inside a column: a row holding the address, a fixed cyan tag and
 * possibly a state tag taken from the hub, followed by the reason and the end-time text. The
 * caller passes now, which goes to Blocks.endsText together with the block's until.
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
import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.health.BlockState
import org.zalvotix.admin.health.Blocks
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.model.Server

@Composable
internal fun ColumnScope.ManualBlockRow(
    block: ManualBlock,
    now: Long,
    hub: BlocksHub,
    server: Server
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight with fill = false lets a long address shrink to leave room for the tags, without
        // stretching a short one.
        OneLine(
            block.address,
            MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f, fill = false)
        )
        Spacer(Modifier.width(8.dp))
        Tag("Blocked by you", Lp.cyan)
        val state = hub.state(server, block)
        // UNKNOWN shows no second tag or spacer; DONE is green, any other state amber.
        if (state != BlockState.UNKNOWN) {
            Spacer(Modifier.width(6.dp))
            Tag(state.word, if (state == BlockState.DONE) Lp.green else Lp.amber)
        }
    }
    // A blank or whitespace-only reason shows the fallback text.
    Text(
        block.reason.ifBlank { "No reason given" },
        color = Lp.ink,
        style = MaterialTheme.typography.bodySmall
    )
    Text(
        Blocks.endsText(block.until, now, "Until you unblock it"),
        color = Lp.faint,
        style = MaterialTheme.typography.bodySmall
    )
}
