/*
 * Draws one row in a list of servers that a move can go to: an icon, the name, a status line, then
 * either a picked mark or a Pick button. The row reads free space from the hub's map by server id
 * and writes the hub's target when Pick is pressed, so the caller must pass selected from that
 * same hub state for the mark to follow the choice.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.app.ServerMoveHub
import org.zalvotix.admin.app.bytesWords
import org.zalvotix.admin.model.Server

/** One server the move can go to: its name, its free room or why it can't take the move, and Pick. */
@Composable internal fun ColumnScope.entryDetail(
    server: Server, selected: Boolean, hub: ServerMoveHub, busy: Boolean, ok: Boolean?
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ServerIcon(server, 36.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column all leftover width, so the trailing mark or button keeps
        // its size.
        Column(Modifier.weight(1f)) {
            Text(breakable(server.name), style = MaterialTheme.typography.bodyLarge.copy(
                color = Lp.strong, fontWeight = FontWeight.SemiBold),
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Order matters: busy outranks ok == false, which outranks known free space. A null
            // ok counts as unknown and never shows "Too small".
            Text(
                when { busy -> "Already runs apps"; ok == false -> "Too small"
                       // The !! holds because this branch runs only after the same lookup returned
                       // non-null.
                       hub.free[server.id] != null -> "${bytesWords(hub.free[server.id]!!)} free"
                       else -> server.host },
                style = MaterialTheme.typography.bodySmall,
                color = if (busy || ok == false) Lp.amber else Lp.faint)
        }
        Spacer(Modifier.width(8.dp))
        // Pressing Pick sets the hub's target to an existing-server choice with this id; busy is
        // passed to the button negated.
        if (selected) Icon(LpIcons.checkCircle, "Picked", Modifier.size(24.dp), tint = Lp.green)
        else PillButton("Pick", LpIcons.check, { hub.target = MoveTarget.Existing(server.id) },
            Modifier, PillStyle.PRIMARY, !busy, true)
    }
}
