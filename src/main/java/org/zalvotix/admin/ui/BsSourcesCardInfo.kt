package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * The Sources card's header actions: the Open-sources web link, shown only
 * when a link is available, then the card's InfoButton.
 */
internal class BsSourcesCardInfo(
    private val controller: Controller,
    private val server: Server,
) {
    @Composable
    fun Content() {
        // Nothing is drawn when backupServer gives null. The InfoButton still follows, so the
        // header always has the info action.
        WebLinks.backupServer(controller, server, "/sources")?.let { href ->
            WebLinkArrow("Open sources in LibreBackup", href)
        }
        // The help text names server.name, so it changes with the server shown.
        InfoButton(
            "Sources",
            "Servers that send their backups to ${server.name}. Tap one to " +
                "see its last backup, its space, its schedule and its last restore " +
                "drill, and to back it up now, run a restore drill, or pause it. " +
                "Add a source connects one more: one of your own servers, or one you " +
                "can't sign in to.",
        )
    }
}
