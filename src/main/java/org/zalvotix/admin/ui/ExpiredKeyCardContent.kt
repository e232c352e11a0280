/*
 * Shows the card used when OVH rejects the saved key: a title giving the reasons and one
 * full-width button to connect again.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.OvhHub

/** When the saved key has expired: offer to simply connect again. */
@Composable
internal fun ColumnScope.ExpiredKeyCardContent(hub: OvhHub) {
    CardTitle(
        LpIcons.alert,
        "OVH no longer accepts the key",
        "It ran out, or was deleted",
    )
    VSpace(12)
    // Reuses hub.connect(), the same call as the renew button, and shows hub.busy while it runs.
    PillButton(
        "Connect again",
        LpIcons.link,
        onClick = { hub.connect() },
        modifier = Modifier.fillMaxWidth(),
        style = PillStyle.FILLED,
        busy = hub.busy,
    )
}
