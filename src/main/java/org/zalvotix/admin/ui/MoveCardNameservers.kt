package org.zalvotix.admin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState

/** Shows the new name servers to copy, or a note while they are not given
 *  yet. */
@Composable
fun MoveCardNameservers(
    m: DnsMoveState,
    name: String,
    clip: ClipboardManager,
    controller: Controller,
) {
    // An empty list means the name servers are not given yet, so the note stands in for an empty
    // panel.
    if (m.nameservers.isEmpty()) {
        Text(
            "$name has not given them yet. Check again in a moment.",
            color = Lp.Amber,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        // Reached only with at least one name server.
        InsetPanel { MoveCardNameserverRows(m, clip, controller) }
    }
}
