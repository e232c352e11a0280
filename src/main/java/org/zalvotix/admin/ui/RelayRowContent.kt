/*
 * Lays out two compact pills for one relay server row: a pause/resume toggle that launches
 * toggleServerAction in the given scope, and a Remove pill that only stores the server in the
 * shared remove state.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.RelayHub
import org.zalvotix.admin.app.RelayServer
import org.zalvotix.admin.model.Server

/** Pause/resume and remove actions for a relay server row. */
@Composable
fun RelayRowContent(
    server: Server,
    scope: CoroutineScope,
    remove: MutableState<RelayServer?>,
    hub: RelayHub,
    r: RelayServer,
    busy: Boolean,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Any state other than exactly "paused" counts as running, so the toggle then offers
        // Pause.
        val paused = r.state == "paused"
        PillButton(
            if (paused) "Resume" else "Pause",
            if (paused) LpIcons.refresh else LpIcons.pause,
            { scope.launch { toggleServerAction(hub, server, r) } },
            Modifier,
            style = PillStyle.TONAL,
            compact = true,
            loading = busy,
        )
        // Remove is disabled while busy, whereas the toggle passes busy as loading rather than
        // enabled.
        PillButton("Remove", LpIcons.trash, { remove.value = r }, Modifier,
            style = PillStyle.TONAL, enabled = !busy, compact = true)
    }
}
