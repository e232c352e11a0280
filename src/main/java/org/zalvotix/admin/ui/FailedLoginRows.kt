/*
 * Lays out up to 30 failed-login entries, each an address with its count, as list rows. A row
 * shows a Blocked tag when the user's manual blocks for the server hold that exact address.
 * Otherwise, if the hub can block there, it offers a button that leaves the failed-logins sheet
 * for the block form, prefilled with the address.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.model.Server

@Composable
internal fun ColumnScope.FailedLoginRows(
    rows: List<Pair<String, Int>>,
    hub: BlocksHub,
    server: Server,
) {
    // Input order is kept; i equal to zero marks the first row for ListRowItem, and the user's
    // blocks are read once per row.
    rows.take(30).forEachIndexed { i, (ip, count) ->
        val blocked = hub.mineFor(server).any { it.address == ip }
        ListRowItem(
            icon = LpIcons.lock,
            tone = Lp.amber,
            first = i == 0,
            trailing = {
                when {
                    blocked -> Tag("Blocked", Lp.green)
                    // When the address is neither blocked nor blockable, the trailing slot stays
                    // empty.
                    hub.canBlock(server) ->
                        PillButton("Block", LpIcons.shield, {
                            // Clearing failedFor closes the failed-logins sheet, just as its own
                            // close does, before the form opens for this address.
                            hub.setFailedFor(null)
                            hub.openForm(server, ip)
                        }, Modifier, style = PillStyle.TONAL)
                }
            },
        ) {
            OneLine(ip, MaterialTheme.typography.bodyLarge)
            // One count reads "1 failed login"; any other, such as 3, reads "3 failed logins".
            Text(
                if (count == 1) "1 failed login" else "$count failed logins",
                style = MaterialTheme.typography.bodySmall,
                color = Lp.faint,
            )
        }
    }
}
