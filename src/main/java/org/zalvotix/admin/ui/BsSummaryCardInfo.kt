/*
 * Draws the Summary card's two header actions as siblings in whatever layout calls it; as an
 * operator invoke, an instance is called like a function. Pressing Check hands the server to
 * hub.refresh, and hub.busy, keyed by server id, decides whether Check can be pressed.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layoutId
import org.zalvotix.admin.app.BackupServerHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * The Summary card's header actions: the Check button, laid out as "lp-info"
 * and enabled only when the server is not busy and reachable over SSH, then
 * the card's InfoButton.
 */
internal class BsSummaryCardInfo(
    private val server: Server,
    private val hub: BackupServerHub,
    private val controller: Controller,
) {
    @Composable
    operator fun invoke() {
        // Only this Box carries the "lp-info" id for the enclosing layout to find; the InfoButton
        // below is untagged.
        Box(
            modifier = Modifier.layoutId("lp-info"),
            contentAlignment = Alignment.TopStart,
        ) {
            // A missing busy entry counts as idle, because only true disables; with SSH available,
            // absent or false both enable Check.
            PillButton(
                "Check",
                LpIcons.refresh,
                { hub.refresh(server) },
                Modifier,
                PillStyle.PRIMARY,
                hub.busy[server.id] != true && controller.hasSsh(server),
                true,
            )
        }
        // The help text names this server throughout.
        InfoButton(
            "Backups here",
            "The servers that send their backups to ${server.name} are its " +
                "sources. The card is green when each has a recent backup, and " +
                "turns amber or red naming the one to look at. Restore drills are " +
                "test restores ${server.name} runs by itself to prove a backup can " +
                "be read back. Check asks ${server.name} again now.",
        )
    }
}
